/*
 * Bridges the game activity to a games service, an app store, an ad network, a licence check and
 * analytics, and passes each result to the abstract callbacks. API_Init must run first, because
 * the games service and the ad network stay null until it builds them. The activity's lifecycle
 * calls and back presses go on to the ad network, and API_OnActivityResult turns sign-in and
 * games-screen results into sign-in or sign-out callbacks. Achievement unlocks and score
 * submissions keep an index and a state that the engine reads back through the Get* methods: the
 * state is kPending while a request is open and is then set by the service's listener. IAPInit
 * rebuilds the product list from the store before any purchase or consume call.
 */
package com.aldelor.app.API_Interface_Implementation_Package;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.aldelor.app.LeaderboardUploadStatus.LeaderboardUploadStatus;
import com.aldelor.app.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import stubs.ads.AdNetwork;
import stubs.billing.Store;
import stubs.games.GameServices;
import stubs.licensing.LicenceServer;

/**
 * Platform layer under Main: games service, app store, ad network, licence check and analytics.
 * Main implements the abstract callbacks, which hand each result on to the engine.
 */
public abstract class API_Interface_Implementation extends FragmentActivity
{
	/**
	 * Both lie below FacebookManager.ms_kRequestCode, so Main keeps their results away from
	 * FacebookManager.
	 */
	private static final int ms_kSignInRequestCode = 9001;
	/**
	 * Request code for the achievements and leaderboard screens. When one of them closes, only a
	 * signed-out result is acted on.
	 */
	private static final int ms_kGamesScreenRequestCode = 9002;

	/**
	 * Logging is off until enableDebugLog turns it on, and m_sDebugTag is the tag for every Log.d
	 * call in this class.
	 */
	private boolean m_bDebugLog = false;
	private String m_sDebugTag = "";

	/**
	 * Null until API_Init runs, so any call that uses one of these before then throws a
	 * NullPointerException.
	 */
	private GameServices m_GameServices = null;
	private AdNetwork m_AdNetwork = null;
	/**
	 * Built with the activity, unlike the two services above, so IAPInit does not depend on
	 * API_Init.
	 */
	private final Store m_Store = new Store();

	/**
	 * Upload and achievement index/state pairs read by the engine: -1 and kFailure before any
	 * request, set to the caller's index and kPending when one is sent, then set again by the
	 * listener.
	 */
	private int m_nUploadIndex = -1;
	private LeaderboardUploadStatus m_UploadState = LeaderboardUploadStatus.kFailure;
	private int m_nAchievementIndex = -1;
	private LeaderboardUploadStatus m_AchievementState = LeaderboardUploadStatus.kFailure;

	public abstract void TerminateApp();
	public abstract void LaunchW3(Context _Context);
	public abstract void IAPAddItem(String sSku, String sType, String sPrice, String sTitle, String sDescription, boolean bPurchased, String sPurchaseToken);
	public abstract void IAPEditItem(String sSku, boolean bPurchased, String sPurchaseToken);
	public abstract void IAPPurchaseComplete_CB(boolean bSuccess, String sToken);
	public abstract void IAPPostInit();
	public abstract void IAPSetBindingStatus(boolean bStatus);
	public abstract ArrayList<String> IAPCreateProductList();
	public abstract void IAPReset();
	public abstract void SignInSucceeded_CB();
	public abstract void SignOutSucceeded_CB();
	public abstract void UpdateServiceAvailability_CB(boolean bService);
	public abstract void SetAchievementSubmitted(String sID);

	public void enableDebugLog(boolean bEnabled, String sTag)
	{
		m_bDebugLog = bEnabled;
		m_sDebugTag = sTag;
	}

	/**
	 * Order matters: both services are built before the availability check on the last line uses
	 * m_GameServices. The analytics key comes from a string resource.
	 */
	public void API_Init()
	{
		m_GameServices = new GameServices();
		m_AdNetwork = new AdNetwork(this);

		new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));

		UpdateServiceAvailability_CB(m_GameServices.IsAvailable());
	}

	public void API_StartLicenseCheck()
	{
		new LicenceServer().CheckAccess(new LicenceServer.Callback()
		{
			@Override
			public void Allow()
			{
				LaunchW3(API_Interface_Implementation.this);
			}

			@Override
			public void DontAllow()
			{
				if (m_bDebugLog) Log.d(m_sDebugTag, "Licence refused");

				// Because the dialog cannot be cancelled, back does not dismiss it, and its single
				// button is the only way out, which ends the app.
				new AlertDialog.Builder(API_Interface_Implementation.this)
					.setTitle(R.string.licence_title)
					.setMessage(R.string.licence_message)
					.setCancelable(false)
					.setPositiveButton(R.string.licence_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							TerminateApp();
						}
					})
					.show();
			}
		});
	}

	/**
	 * The main expansion file lies in the folder Main copies the fonts to, named after the
	 * version code, e.g. main.7.<package>.obb.
	 */
	public String API_GetExpansionPath()
	{
		// Stays 0 if the package lookup fails. Version code 0 for package p gives main.0.p.obb.
		int nVersionCode = 0;
		try
		{
			nVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
			if (m_bDebugLog) Log.d(m_sDebugTag, "Get version code exception: " + e.toString());
		}

		// The path is built whether or not the file exists. For version code 7 and package
		// com.aldelor.app it ends in /Android/obb/com.aldelor.app/main.7.com.aldelor.app.obb.
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName() + "/main." + nVersionCode + "." + getPackageName() + ".obb";
	}

	/**
	 * These five lifecycle hooks only forward to the ad network. API_OnBackpress returns the
	 * network's answer to whether it handled the back press.
	 */
	public void API_OnStart()
	{
		m_AdNetwork.OnStart();
	}

	public void API_OnResume()
	{
		m_AdNetwork.OnResume();
	}

	public void API_OnPause()
	{
		m_AdNetwork.OnPause();
	}

	public void API_OnStop()
	{
		m_AdNetwork.OnStop();
	}

	public boolean API_OnBackpress()
	{
		return m_AdNetwork.OnBackPressed();
	}

	/**
	 * Results from SignInToService and from the games screens arrive here. Any other request code,
	 * and any other games-screen result, is ignored.
	 */
	public void API_OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (m_bDebugLog) Log.d(m_sDebugTag, "Activity result " + requestCode + ", " + resultCode);

		if (requestCode == ms_kSignInRequestCode)
		{
			// SignIn decides success from resultCode and data. A failed sign-in is reported as a
			// sign-out, so the engine sees the player as signed out.
			if (m_GameServices.SignIn(resultCode, data))
			{
				SignInSucceeded_CB();
			}
			else
			{
				SignOutSucceeded_CB();
			}
		}
		else if (requestCode == ms_kGamesScreenRequestCode && resultCode == GameServices.RESULT_SIGNED_OUT)
		{
			SignOutOfService();
		}
	}

	public boolean IsServiceAvailable()
	{
		return m_GameServices.IsAvailable();
	}

	public boolean IsSignedInToService()
	{
		return m_GameServices.IsSignedIn();
	}

	public String GetCurrentAccountID()
	{
		return m_GameServices.GetPlayerID();
	}

	public String GetCurrentAccountUsername()
	{
		return m_GameServices.GetPlayerName();
	}

	public String GetCurrentAccountEmail()
	{
		return m_GameServices.GetPlayerEmail();
	}

	public void SignInToService()
	{
		// The answer comes back later through API_OnActivityResult with ms_kSignInRequestCode.
		startActivityForResult(m_GameServices.GetSignInIntent(), ms_kSignInRequestCode);
	}

	public void SignOutOfService()
	{
		// The engine is told of the sign-out right away, in the same call.
		m_GameServices.SignOut();
		SignOutSucceeded_CB();
	}

	/**
	 * Returns false, sending nothing, while signed out. The state stays kPending until the
	 * service answers.
	 */
	public boolean UnlockAchievement(final String sID, int nIndex)
	{
		if (!m_GameServices.IsSignedIn())
		{
			return false;
		}

		// Set before the request goes out, so a poll straight afterwards reads kPending for this
		// index.
		m_nAchievementIndex = nIndex;
		m_AchievementState = LeaderboardUploadStatus.kPending;

		m_GameServices.UnlockAchievement(sID, new GameServices.Listener()
		{
			@Override
			public void OnResult(boolean bSuccess)
			{
				// The listener may answer after this method has returned true.
				// SetAchievementSubmitted receives the ID only on success.
				if (bSuccess)
				{
					m_AchievementState = LeaderboardUploadStatus.kSuccess;
					SetAchievementSubmitted(sID);
				}
				else
				{
					m_AchievementState = LeaderboardUploadStatus.kFailure;
				}
			}
		});

		return true;
	}

	public int GetCurrentAchievementIndex()
	{
		return m_nAchievementIndex;
	}

	public int GetCurrentAchievementState()
	{
		// The engine gets the enum's int code, not the enum.
		return m_AchievementState.getCode();
	}

	public void ResetAllAchievements()
	{
		m_GameServices.ResetAchievements();
	}

	public void ShowAchievementsScreen()
	{
		// While signed out the screen is not opened and no activity result follows.
		if (m_GameServices.IsSignedIn())
		{
			startActivityForResult(m_GameServices.GetAchievementsIntent(), ms_kGamesScreenRequestCode);
		}
	}

	public void SubmitScoreToLeaderboard(String sID, int nScore, int nIndex)
	{
		// The request is sent whatever the sign-in state. The state stays kPending until the
		// listener sets kSuccess or kFailure.
		m_nUploadIndex = nIndex;
		m_UploadState = LeaderboardUploadStatus.kPending;

		m_GameServices.SubmitScore(sID, nScore, new GameServices.Listener()
		{
			@Override
			public void OnResult(boolean bSuccess)
			{
				m_UploadState = bSuccess ? LeaderboardUploadStatus.kSuccess : LeaderboardUploadStatus.kFailure;
			}
		});
	}

	public int GetCurrentUploadIndex()
	{
		return m_nUploadIndex;
	}

	public int GetCurrentUploadState()
	{
		return m_UploadState.getCode();
	}

	public void ShowLeaderboardViaID(String sID)
	{
		if (m_GameServices.IsSignedIn())
		{
			startActivityForResult(m_GameServices.GetLeaderboardIntent(sID), ms_kGamesScreenRequestCode);
		}
	}

	public void ShowLeaderboardsSelect()
	{
		if (m_GameServices.IsSignedIn())
		{
			startActivityForResult(m_GameServices.GetAllLeaderboardsIntent(), ms_kGamesScreenRequestCode);
		}
	}

	/**
	 * Only the engine's products that the store knows are added, each with the store's details.
	 */
	public void IAPInit()
	{
		// The product list is cleared first, so a repeated IAPInit does not add items twice.
		IAPReset();

		boolean bConnected = m_Store.Connect();
		// The binding status is reported in both cases. If the store does not connect, no items
		// are added and IAPPostInit is not called.
		IAPSetBindingStatus(bConnected);

		if (bConnected)
		{
			for (String sSku : IAPCreateProductList())
			{
				// Null means the store does not know this SKU, so it is skipped. Otherwise the
				// array holds, by position, the type, price, title and description passed to
				// IAPAddItem.
				String[] details = m_Store.GetDetails(sSku);
				if (details != null)
				{
					String sToken = m_Store.GetOwnedToken(sSku);
					// A non-null owned token marks the item as purchased. An item that is not
					// owned gets "" as its token.
					IAPAddItem(sSku, details[0], details[1], details[2], details[3], sToken != null, sToken != null ? sToken : "");
				}
			}

			IAPPostInit();
		}
	}

	public void IAPPurchaseItem(String sSku)
	{
		// Purchase returns the new token, or null on failure. On success the completion callback
		// runs before the item is marked purchased.
		String sToken = m_Store.Purchase(sSku);
		if (m_bDebugLog) Log.d(m_sDebugTag, "Purchase " + sSku + " -> " + sToken);

		if (sToken != null)
		{
			IAPPurchaseComplete_CB(true, sToken);
			IAPEditItem(sSku, true, sToken);
		}
		else
		{
			IAPPurchaseComplete_CB(false, "");
		}
	}

	public void IAPConsumeItem(String sSku, String sToken)
	{
		// The item is marked unpurchased only if the store confirms the consume. The token is
		// passed back unchanged.
		if (m_Store.Consume(sToken))
		{
			IAPEditItem(sSku, false, sToken);
		}
	}

	public boolean DisplayMoreApps()
	{
		return m_AdNetwork.ShowMoreApps();
	}

	public boolean IsMoreAppsCached()
	{
		return m_AdNetwork.IsMoreAppsCached();
	}

	public void DisplayInterstitial(int nLocation)
	{
		m_AdNetwork.ShowInterstitial(nLocation);
	}
}
