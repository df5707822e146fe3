/*
 * Drives FacebookManager through the Facebook SDK against a local HTTPS server whose port comes
 * from GraphServer.start, with per-permission grants set through GraphServer.setPermission.
 * connect() seeds the token cache and waits for an engine line, and answer() plays a dialog page's
 * reply by handing its redirect to the page's WebViewClient. Checks go either through the engine
 * log or through the requests the server recorded, in the form "METHOD path {params}". Because the
 * SDK holds static state, closeSession clears it after each test so the next launch starts fresh.
 */
package com.aldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.facebook.GraphServer;

/**
 * FacebookManager through the Facebook SDK, over HTTPS, to the stand-in of Facebook's servers.
 * The tests begin behind Facebook's pages: a token the player got earlier is in the SDK's
 * cache, and a page's answer is its redirect, handed to the dialog's WebViewClient.
 */
public class FacebookTest extends GameTest
{
	/**
	 * A shared instance, so each test reaches the same manager.
	 */
	private FacebookManager fb = FacebookManager.getInstance();
	private String picture;

	@Before
	public void graph() throws Exception
	{
		int port = GraphServer.start();
		Settings.setFacebookDomain("localhost:" + port);
		picture = "https://graph.localhost:" + port + "/";
		shadowOf(main.getApplication()).grantPermissions("android.permission.INTERNET");
	}

	@After
	public void closeSession()
	{
		// The SDK keeps its active session and context across tests: closed here, with its callbacks
		Session.setActiveSession(null);
		// Idling lets the closed session's callbacks run before the static context is dropped, so
		// the next test's session binds to its own activity.
		idle();
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
	}

	/** Idles the main looper until the condition holds, 5 s at most; returns the condition. */
	private static boolean await(BooleanSupplier condition) throws Exception
	{
		// 250 tries of 20 ms give the 5 second limit. The condition is checked once more at the
		// end, so a late success still counts.
		for(int i = 0; i < 250 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			idle();
		}
		return condition.getAsBoolean();
	}

	private static void await(String call) throws Exception
	{
		// The call string is the assertion message, so a failure names the line that never came.
		assertTrue(call, await(() -> said(call)));
	}

	/** Caches the player's token with the login's permissions and these, connects, awaits the call. */
	private void connect(String call, String... permissions) throws Exception
	{
		// The three login permissions are always cached, and the extras are added in front of
		// them.
		List<String> granted = new ArrayList<String>(Arrays.asList(permissions));
		granted.addAll(Arrays.asList("public_profile", "email", "user_friends"));
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "PLAYER-TOKEN");
		// Long.MAX_VALUE keeps the cached token from ever expiring during a test.
		TokenCachingStrategy.putExpirationMilliseconds(token, Long.MAX_VALUE);
		TokenCachingStrategy.putPermissions(token, granted);
		new SharedPreferencesTokenCachingStrategy(main).save(token);
		// The log is cleared before connecting, so the awaited line can only come from this
		// connect.
		clearEngine();
		fb.connect();
		await(call);
	}

	/** The page the latest dialog shows (checked for each part) answers with this redirect. */
	private static void answer(String redirect, String... parts)
	{
		idle();
		// The dialog keeps its WebView private, so it is reached by reflection. Each part must
		// occur in the last URL it loaded.
		WebView page = ReflectionHelpers.callInstanceMethod(ShadowDialog.getLatestDialog(), "getWebView");
		for(String part : parts)
		{
			assertTrue(part, shadowOf(page).getLastLoadedUrl().contains(part));
		}
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
		idle();
	}

	@Test
	public void loginAndLogout() throws Exception
	{
		connect("nativeConfirmFacebookLogin()");
		// The friend with id 202 must never reach the engine, while the other two are added with
		// false as their last argument.
		assertTrue(said("nativeSetUserDetails(ada@example.com, Ada Lovelace, 100, Ada L)"));
		assertTrue(said("nativeAddFriend(201, Bob Stone, Bob S, " + picture + "201/picture, false)"));
		assertTrue(said("nativeAddFriend(203, Dee Fox, Dee F, " + picture + "203/picture, false)"));
		assertFalse(engine().toString().contains("202"));
		fb.disconnect();
		await("nativeConfirmFacebookLogout()");
		// disconnect also clears the cached token.
		assertFalse(TokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(main).load()));

		// With email declined the details line carries a different address, and with
		// public_profile declined the login fails and no details line with the earlier address is
		// sent.
		GraphServer.setPermission("email", "declined");
		connect("nativeSetUserDetails(player_100@players.example, Ada Lovelace, 100, Ada L)");
		GraphServer.setPermission("public_profile", "declined");
		connect("nativeFacebookLoginFailed()");
		assertFalse(said("nativeSetUserDetails(ada@example.com, Ada Lovelace, 100, Ada L)"));
	}

	private ListView picker() throws Exception
	{
		await(() -> main.findViewById(com.facebook.android.R.id.com_facebook_picker_done_button) != null);
		return main.findViewById(24500765).findViewById(com.facebook.android.R.id.com_facebook_picker_list_view);
	}

	@Test
	public void selectFriends() throws Exception
	{
		connect("nativeConfirmFacebookLogin()");
		shadowOf(main).setCurrentFocus(main.findViewById(229446304));
		fb.selectFriends(false);
		ListView list = picker();
		// The list must fill with more than one row. Clicking row 1 and then Done selects one
		// friend, while Done with nothing picked cancels.
		assertTrue(await(() -> list.getCount() > 1));
		list.performItemClick(null, 1, 0);
		main.findViewById(com.facebook.android.R.id.com_facebook_picker_done_button).performClick();
		await("nativeFriendSelected(Bob Stone, 201)");
		idle();
		fb.selectFriends(false);
		picker();
		main.findViewById(com.facebook.android.R.id.com_facebook_picker_done_button).performClick();
		await("nativeCancelFriendSelection()");

		// Without user_friends the manager starts LoginActivity for a result, with a request code
		// at or above FacebookManager.ms_kRequestCode, so Main sends that result to
		// FacebookManager.
		GraphServer.setPermission("user_friends", "declined");
		fb.selectFriends(false);
		assertTrue(await(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertTrue(login.requestCode >= FacebookManager.ms_kRequestCode);
	}

	@Test
	public void dialogs() throws Exception
	{
		connect("nativeConfirmFacebookLogin()");
		fb.sendAppRequest("Hi", "201", "http://game.example");
		// The page URL must carry the message, recipient and link, and a success redirect with a
		// request id closes the dialog.
		answer("fbconnect://success?request=7", "/dialog/apprequests?", "message=Hi", "to=201", "link=http");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		fb.InviteFriends("Come", "Join", "203");
		answer("fbconnect://success?request=8", "/dialog/apprequests?", "title=Come", "message=Join", "to=203");
		// An invite succeeds only if the redirect carries a request id, and a bare success
		// redirect counts as a failure.
		await("nativeInviteSuccess()");
		fb.InviteFriends("Come", "Join", "203");
		answer("fbconnect://success");
		await("nativeInviteFailure()");

		fb.postToWall("Title", "Text", "http://pic", "http://link");
		answer("fbconnect://success?post_id=9", "/dialog/feed?", "name=Title", "description=Text", "picture=http", "link=http");
		// A post succeeds only with a post_id. A bare success or an error code both fail, and the
		// log is cleared before the error case so its failure line is seen on its own.
		await("nativePostSuccess()");
		fb.postToWall("Title", "Text", "http://pic", "http://link");
		answer("fbconnect://success");
		await("nativePostFailure()");
		clearEngine();
		fb.postToWall("Title", "Text", "http://pic", "http://link");
		answer("fbconnect://success?error_code=4201&error_message=Canceled");
		await("nativePostFailure()");
	}

	@Test
	public void graphAction() throws Exception
	{
		GraphServer.setPermission("publish_actions", "granted");
		connect("nativeConfirmFacebookLogin()", "publish_actions");
		fb.graphAction("me", new String[]{"fields"}, new String[]{"name"}, "GET");
		fb.graphAction("me/scores", new String[]{"score", "extra"}, new String[]{"10"}, "POST");
		// The "extra" key has no value and is not sent, so the recorded POST holds only score=10.
		// containsAll does not care which request arrived first.
		assertTrue(await(() -> GraphServer.requests().containsAll(Arrays.asList("POST me/scores {score=10}", "GET me {fields=name}"))));

		// Without publish_actions: queued, and asked for (the player first refuses, which logs out)
		GraphServer.setPermission("publish_actions", "declined");
		connect("nativeConfirmFacebookLogin()");
		fb.graphAction("me/scores", new String[]{"score"}, new String[]{"20"}, "POST");
		IntentForResult refused = shadowOf(main).getNextStartedActivityForResult();
		// Cancelling the permission request logs the player out, which the engine hears as a
		// failed login.
		main.onActivityResult(refused.requestCode, Activity.RESULT_CANCELED, null);
		await("nativeFacebookLoginFailed()");
		connect("nativeConfirmFacebookLogin()");
		fb.graphAction("me/scores", new String[]{"score"}, new String[]{"30"}, "POST");
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		// Each new permission request uses a request code one above the one before.
		assertEquals(refused.requestCode + 1, login.requestCode);
		// Without publish_actions the POST is held back rather than sent.
		assertFalse(GraphServer.requests().toString().contains("score=30"));

		GraphServer.setPermission("publish_actions", "granted");
		// The login page runs as its own activity, given main as its calling package. Its result
		// is passed to main by hand, which releases the queued POST.
		ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class, login.intent);
		shadowOf(page.get()).setCallingPackage(main.getPackageName());
		page.setup();
		answer("fbconnect://success?access_token=PLAYER-TOKEN&expires_in=3600", "scope=publish_actions");
		assertTrue(await(() -> page.get().isFinishing()));
		main.onActivityResult(login.requestCode, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
		assertTrue(await(() -> GraphServer.requests().contains("POST me/scores {score=30}")));
	}

	@Test
	public void invitableFriends() throws Exception
	{
		connect("nativeConfirmFacebookLogin()");
		fb.RetrieveInvitableFriends("1,2", 5);
		await("nativeRetrieveInvitableFriendsDone()");
		List<String> ids = new ArrayList<String>();
		for(String call : engine())
		{
			if(call.endsWith(", true)"))
			{
				ids.add(call.substring("nativeAddFriend(".length(), call.indexOf(',')));
			}
		}
		// Given ids 1 and 2 and a limit of 5, the friends added with true are exactly 3 through 7,
		// in that order.
		assertEquals(Arrays.asList("3", "4", "5", "6", "7"), ids);
		assertTrue(said("nativeAddFriend(3, Cal Three, Cal T, " + picture + "3/picture, true)"));

		// After the token is revoked the done line never comes within 5 seconds, but the request
		// still went out with the fields and limit=5.
		GraphServer.revokeToken();
		clearEngine();
		fb.RetrieveInvitableFriends("", 5);
		assertFalse(await(() -> said("nativeRetrieveInvitableFriendsDone()")));
		assertTrue(GraphServer.requests().contains("GET me/invitable_friends {fields=id, first_name, last_name, name, picture, limit=5}"));
	}

	@Test
	public void activityResultReachesTheSession() throws Exception
	{
		fb.connect();
		idle();
		// Connecting with no cached token starts the login activity at once.
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		// A result one below the login's request code does not end the login. Only the exact code
		// reaches the session and fails it.
		main.onActivityResult(login.requestCode - 1, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(said("nativeFacebookLoginFailed()"));
		main.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		await("nativeFacebookLoginFailed()");
	}
}
