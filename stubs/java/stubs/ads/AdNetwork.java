package stubs.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Stands in for the ad network's SDK (more-apps page and interstitials), in memory. An ad is a
 * plain dialog over the activity, shown only between resume and pause. The more-apps page is
 * cached on start and used up when shown. Back on the ad's own window closes it.
 */
public class AdNetwork
{
	private final Activity m_Activity;
	private boolean m_bResumed = false;
	private boolean m_bMoreAppsCached = false;
	private AlertDialog m_Ad = null;

	public AdNetwork(Activity activity)
	{
		m_Activity = activity;
	}

	public void OnStart()
	{
		m_bMoreAppsCached = true;
	}

	public void OnResume()
	{
		m_bResumed = true;
	}

	public void OnPause()
	{
		m_bResumed = false;
	}

	public void OnStop()
	{
		Close();
	}

	/**
	 * True when Back closed a showing ad.
	 */
	public boolean OnBackPressed()
	{
		return Close();
	}

	public boolean IsMoreAppsCached()
	{
		return m_bMoreAppsCached;
	}

	public boolean ShowMoreApps()
	{
		if (!m_bMoreAppsCached || !Show("More apps"))
		{
			return false;
		}

		m_bMoreAppsCached = false;
		return true;
	}

	public boolean ShowInterstitial(int nLocation)
	{
		return Show("Interstitial " + nLocation);
	}

	private boolean Show(String sAd)
	{
		if (!m_bResumed || m_Ad != null)
		{
			return false;
		}

		m_Ad = new AlertDialog.Builder(m_Activity).setMessage(sAd).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int nKeyCode, KeyEvent event)
			{
				return nKeyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && Close();
			}
		}).show();
		return true;
	}

	private boolean Close()
	{
		if (m_Ad == null)
		{
			return false;
		}

		m_Ad.dismiss();
		m_Ad = null;
		return true;
	}
}
