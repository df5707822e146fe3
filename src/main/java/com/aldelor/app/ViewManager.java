package com.aldelor.app;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.aldelor.app.Logging.W3_Log;

/**
 * Platform view tracking, one shared instance like FacebookManager. It keeps the activity between
 * initialize and deinitialize, and gets the results of the platform screens the game opened
 * (request codes below FacebookManager.ms_kRequestCode).
 */
class ViewManager
{
	private FragmentActivity m_activity = null;
	private static ViewManager ms_instance = null;

	private ViewManager()
	{
	}

	public void initialize(FragmentActivity activity)
	{
		m_activity = activity;
	}

	public void deinitialize()
	{
		m_activity = null;
	}

	public static ViewManager getInstance()
	{
		if(ms_instance == null)
		{
			ms_instance = new ViewManager();
		}

		return ms_instance;
	}

	/**
	 * The screen has closed, so the popup flag set before it opened (e.g. by Main.SignIn) is
	 * cleared.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		W3_Log.Log("[ViewManager] onActivityResult " + requestCode + ", result " + resultCode);
		GERenderer.m_PopUpVisible = false;
	}
}
