/*
 * Tests Main's platform services (sign-in, achievements, leaderboards, purchases, analytics, ads,
 * the expansion path and activity results) through Main and the renderer. Screens opened for a
 * result are taken in start order with screen(), and answer() feeds a result back under that
 * screen's request code. signIn() completes sign-in for player p1 named Ann. Store.SetPaidForTest
 * is static, so the purchases test sets it back to false.
 */
package com.aldelor.app;

import static com.flurry.android.FlurryEventRecordStatus.kFlurryEventRecorded;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.games.GameServices.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import com.facebook.Session;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubs.billing.Store;

/** Platform services through the API layer and its stand-ins. */
public class ServicesTest extends GameTest
{
	/**
	 * Removes and returns the oldest activity started for a result, or null if none was started.
	 */
	private IntentForResult screen()
	{
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/**
	 * Answers the oldest pending screen with its own request code and returns that screen's intent
	 * action.
	 */
	private String answer(int nResult, Intent data)
	{
		IntentForResult r = screen();
		main.onActivityResult(r.requestCode, nResult, data);
		return r.intent.getAction();
	}

	private void signIn()
	{
		main.SignIn();
		answer(Activity.RESULT_OK, new Intent().putExtra(EXTRA_ID, "p1").putExtra(EXTRA_NAME, "Ann").putExtra(EXTRA_EMAIL, "ann@x.org"));
	}

	private static GERenderer r()
	{
		return Main.m_GLView.m_Renderer;
	}

	@Test
	public void analytics()
	{
		// The renderer's analytics calls must leave FlurryAgent still recording events.
		r().Flurry_LogEvent("level", "", "", false);
		r().Flurry_LogEvent("shop", "item", "sword", true);
		r().Flurry_EndTimedEvent("shop");
		assertEquals(kFlurryEventRecorded, FlurryAgent.logEvent("level", false));
		assertEquals(kFlurryEventRecorded, FlurryAgent.logEvent("shop", Collections.singletonMap("item", "sword"), true));
	}

	@Test
	public void signInAndOut()
	{
		clearEngine();
		main.UpdateServiceAvailability();
		assertEquals(asList("nativeIsAvailable(true)"), engine());
		// Sign-in raises the pop-up flag. Cancelling the screen reports a sign-out; completing it
		// reports success and sets the id, name and e-mail.
		main.SignIn();
		assertTrue(GERenderer.m_PopUpVisible);
		assertEquals(ACTION_SIGN_IN, answer(Activity.RESULT_CANCELED, null));
		assertTrue(said("nativeSignOutSucceeded()"));
		signIn();
		assertTrue(said("nativeSignInSucceeded()"));
		assertEquals("p1 Ann ann@x.org", main.GetCurrentUserID() + " " + main.GetCurrentUserName() + " " + main.GetCurrentEmail());
		// While signed in, SignIn starts no screen, and SignOut clears the id and e-mail.
		main.SignIn();
		assertNull(screen());
		main.SignOut();
		assertNull(main.GetCurrentUserID());
		assertNull(main.GetCurrentEmail());
	}

	@Test
	public void achievements()
	{
		// Unlocking fails while signed out. Once signed in it succeeds, records index 3, and holds
		// status 2 until the looper runs; then the status is 0 and the engine is told.
		assertFalse(r().unlockAchievement("a1", 3));
		signIn();
		idle();
		assertTrue(r().unlockAchievement("a1", 3));
		assertEquals(3, r().getCurrentAchievementIndex());
		assertEquals(2, r().getSubmittedAchievementStatus());
		assertFalse(said("nativeSetAchievementSubmitted(a1)"));
		idle();
		assertEquals(0, r().getSubmittedAchievementStatus());
		assertTrue(said("nativeSetAchievementSubmitted(a1)"));
		// Function codes as observed: 3 opens achievements with the unlocked ids, 2 opens all
		// leaderboards, and 4 and 5 open nothing. After 5, code 3 shows an empty unlocked list.
		r().ExecuteVoidFunction(3);
		assertEquals(asList("a1"), screen().intent.getStringArrayListExtra(EXTRA_UNLOCKED));
		r().ExecuteVoidFunction(4);
		r().ExecuteVoidFunction(2);
		assertEquals(ACTION_ALL_LEADERBOARDS, screen().intent.getAction());
		r().ExecuteVoidFunction(5);
		r().ExecuteVoidFunction(3);
		assertEquals(asList(), screen().intent.getStringArrayListExtra(EXTRA_UNLOCKED));
		main.ShowAchievements();
		// A signed-out result from the achievements screen signs the player out, and code 1 then
		// opens sign-in.
		answer(RESULT_SIGNED_OUT, null);
		assertFalse(main.IsSignedInToService());
		r().ExecuteVoidFunction(1);
		assertEquals(ACTION_SIGN_IN, screen().intent.getAction());
	}

	@Test
	public void leaderboards()
	{
		// A score submitted while signed out still records its index (2) after the looper runs,
		// with status 1. Signed in, the status is 2 until the looper runs, then 0 with index 4.
		assertEquals(-1, r().getSubmittedScoreIndex());
		r().submitScore("lb", 500, 2);
		idle();
		assertEquals(2, r().getSubmittedScoreIndex());
		assertEquals(1, r().getSubmittedScoreStatus());
		signIn();
		r().submitScore("lb", 700, 4);
		assertEquals(2, r().getSubmittedScoreStatus());
		idle();
		assertEquals(4, r().getSubmittedScoreIndex());
		assertEquals(0, r().getSubmittedScoreStatus());
		r().ShowLeaderboard("lb");
		// The leaderboard screen carries the last submitted score, 700, as a Long.
		assertEquals(700L, screen().intent.getSerializableExtra(EXTRA_SCORE));
		main.ShowAllLeaderboards();
		assertEquals(ACTION_ALL_LEADERBOARDS, screen().intent.getAction());
	}

	@Test
	public void purchases()
	{
		clearEngine();
		// Init reports the list in this order: restart, binding, list creation, one entry per
		// product (not owned, with an empty token), then post-initialise.
		main.IAP_Init();
		String sItem = "nativeIAPAddItem(coins.small, inapp, $0.99, Small coin bag, 100 coins, ";
		assertEquals(asList("nativeIAPRestart()", "nativeIAPSetBindingStatus(true)", "nativeIAPCreateProductList()", sItem + "false, )",
			"nativeIAPAddItem(coins.large, inapp, $4.99, Large coin chest, 1000 coins, false, )", "nativeIAPPostInitialise()"), engine());
		clearEngine();
		// An unpaid purchase completes false with an empty token. With the store marked paid, the
		// purchase completes true with a token, and the item is marked owned with that token.
		main.IAP_PurchaseItem("coins.small");
		Store.SetPaidForTest(true);
		main.IAP_PurchaseItem("coins.small");
		Store.SetPaidForTest(false);
		// The token is cut from the second call: everything up to the last ", " and the ")" is
		// removed, so "nativeIAPPurchaseCompleted(true, T)" gives "T".
		String sToken = engine().get(1).replaceAll(".*, |\\)", "");
		assertEquals(asList("nativeIAPPurchaseCompleted(false, )", "nativeIAPPurchaseCompleted(true, " + sToken + ")",
			"nativeIAPEditItem(coins.small, true, " + sToken + ")"), engine());
		// A second init lists the item as owned with its token, and consuming it marks it not
		// owned.
		main.IAP_Init();
		assertTrue(said(sItem + "true, " + sToken + ")"));
		main.IAP_ConsumeItem("coins.small", sToken);
		assertTrue(said("nativeIAPEditItem(coins.small, false, " + sToken + ")"));
	}

	@Test
	public void ads()
	{
		// Showing more-apps uses up the cache, so a second show after back dismisses the dialog
		// returns false. Back on the dialog does not finish the activity.
		assertTrue(main.IsChartboostMoreAppsCached());
		assertTrue(main.ShowChartboostMoreApps());
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		assertFalse(main.IsChartboostMoreAppsCached());
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(ad.isShowing());
		assertFalse(main.isFinishing());
		assertFalse(main.ShowChartboostMoreApps());
		// An interstitial asked for while paused shows no new dialog; after resume it shows.
		controller.pause();
		main.DisplayChartboostInterstitial(2);
		assertSame(ad, ShadowDialog.getLatestDialog());
		controller.resume();
		main.DisplayChartboostInterstitial(2);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The first back closes the showing interstitial; only the second back finishes the
		// activity.
		main.onBackPressed();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void expansionPath()
	{
		// The main expansion file path is the package's obb directory plus main.7.<package>.obb.
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/com.aldelor.app/main.7.com.aldelor.app.obb", main.GetExpansionPathMain());
	}

	@Test
	public void activityResults()
	{
		// Sign-in is left pending while a Facebook session, opened with request code 64700, is
		// cancelled. That result goes to the session (closed, login failed) and leaves the pop-up
		// flag and the sign-in pending. Only the cancel under sign-in's own request code clears
		// the flag and reports the sign-out.
		main.SignIn();
		IntentForResult signIn = screen();
		Session s = new Session.Builder(main).setApplicationId("1").build();
		Session.setActiveSession(s);
		s.openForRead(new Session.OpenRequest(main).setRequestCode(64700));
		main.onActivityResult(64700, Activity.RESULT_CANCELED, null);
		Session.setActiveSession(null);
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, s.getState());
		assertTrue(GERenderer.m_PopUpVisible);
		assertFalse(said("nativeSignOutSucceeded()"));
		main.onActivityResult(signIn.requestCode, Activity.RESULT_CANCELED, null);
		assertFalse(GERenderer.m_PopUpVisible);
		assertTrue(said("nativeSignOutSucceeded()"));
	}
}
