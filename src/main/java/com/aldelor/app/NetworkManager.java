package com.aldelor.app;

import android.support.v4.app.FragmentActivity;

/**
 * Network tracking, one shared instance like FacebookManager. It keeps the activity between
 * initialize and deinitialize.
 */
class NetworkManager
{
	private FragmentActivity m_activity = null;
	private static NetworkManager ms_instance = null;

	private NetworkManager()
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

	public static NetworkManager getInstance()
	{
		if(ms_instance == null)
		{
			ms_instance = new NetworkManager();
		}

		return ms_instance;
	}
}
