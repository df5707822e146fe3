/*
 * Connects a native game layer to the Facebook Android SDK. It logs the user in, fetches profile
 * and friend lists, opens a friend picker, shows request and feed dialogs, and runs Graph API
 * calls, reporting outcomes back through native methods. One shared instance holds the hosting
 * activity, the logged-in user ID and a queue of graph writes waiting on publish permission. Login
 * runs as a chain: connect builds and opens a session, the status callback checks the granted
 * permissions, requests user details, then the friend list, and only then confirms the login
 * natively. initialize must run first, and the activity must forward its results to
 * onActivityResult so login and permission requests can finish.
 */
package com.aldelor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.WebDialog;
import com.aldelor.app.Logging.W3_Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FacebookManager
{
	/**
	 * Hosting activity, set by initialize and cleared by deinitialize. Most methods use it to post
	 * to the UI thread, build sessions and dialogs, or reach the fragment manager, so initialize
	 * must come before them.
	 */
	private FragmentActivity m_activity = null;
	/**
	 * Graph ID of the logged-in user, filled from the "id" field of the user-details response
	 * during login. openFriendPicker does nothing while it is null.
	 */
	private String m_userID = null;
	/**
	 * Graph writes deferred until publish permission is granted. graphAction appends to it, the
	 * session callback replays and clears it on OPENED_TOKEN_UPDATED, and both request-code
	 * searches read the codes held here.
	 */
	private Vector<RequestInformation> m_requests = new Vector<RequestInformation>(0);
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static FacebookManager ms_instance = null;
	
	/**
	 * Base request code for login and permission requests. onActivityResult forwards only results
	 * whose code is at or above it, which also covers the higher codes picked when queued requests
	 * already hold this one.
	 */
	public static int ms_kRequestCode = 64700;
	
	/**
	 * Static copy of the last selectFriends flag, so the permission callback, which has no
	 * parameter for it, can reopen the picker in the same mode.
	 */
	private static boolean m_MultiSelect = false;
	
	/**
	 * Private so that getInstance is the only way to get an instance.
	 */
	private FacebookManager()
	{
	}
	
	/**
	 * Snapshot of one graphAction call (path, parameter names and values, HTTP method name) plus
	 * the request code of the publish-permission request it waits on.
	 */
	private class RequestInformation 
	{
		public String m_path = null; 
		public String[] m_tags = null;
		public String[] m_values = null;
		public String m_method = null;
		public int m_code = 0;
		
		/**
		 * Keeps the caller's arrays by reference, so later changes to them show up when the
		 * request is replayed.
		 */
		public RequestInformation(String path, String[] tags, String[] values, String method, int code)
		{
			m_path = path;
			m_tags = tags;
			m_values = values;
			m_method = method;
			m_code = code;
		}
	};
	
	/**
	 * Must run before any method that touches the UI or the session, since they all read
	 * m_activity.
	 */
	public void initialize(FragmentActivity activity)
	{
		m_activity = activity;
	}
	
	/**
	 * After this call m_activity is null, and every method that posts to the UI thread or builds a
	 * dialog reads it again.
	 */
	public void deinitialize()
	{
		m_activity = null;
	}
	
	/**
	 * Creates the instance on the first call; every later call returns the same object.
	 */
	public static FacebookManager getInstance()
	{
		if(ms_instance == null)
		{
			ms_instance = new FacebookManager();
		}
		
		return ms_instance;
	}
	
	/**
	 * The activity must call this from its own onActivityResult; the session needs the result to
	 * finish a login or permission request opened with one of this class's request codes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		W3_Log.Log("[FacebookManager] onActivityResult");
		
		// Without an active session there is nothing to complete, so the result is dropped.
		Session session = Session.getActiveSession();
		if(session != null)
		{
			// Codes below the base belong to other activity flows and are ignored here; the base
			// and every offset above it go to the session.
			if(requestCode >= ms_kRequestCode)
			{
				session.onActivityResult(m_activity, requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * Drives login after connect. Failures disconnect and report; an opened session starts the
	 * permissions, user details and friends chain; a cached token reopens the session; a closed
	 * session reports logout. After a token update it also replays the queued graph writes.
	 */
	private Session.StatusCallback m_sessionStatusCallback = new Session.StatusCallback()
	{
		@Override
		public void call(final Session session, final SessionState state, final Exception exception)
		{
			// An outright login failure or any exception ends the flow here; disconnect clears the
			// token so the next connect starts fresh.
			if(exception != null || state.equals(SessionState.CLOSED_LOGIN_FAILED))
			{
				if(exception != null)
				{
					W3_Log.Log("[FacebookManager] session exception: " + exception.toString());
				}
				disconnect();
				nativeFacebookLoginFailed();
				return;
			}
			
			// Both a first open and a token update after a new-permissions request land here, so
			// the whole check-and-fetch chain runs again after every permission grant.
			if(state.equals(SessionState.OPENED) || state.equals(SessionState.OPENED_TOKEN_UPDATED))
			{
				W3_Log.Log("[FacebookManager] permission request");
				
				// Check we have requested permissions (if some were denied we will see them as missing)
				Request request = new Request(
						session,
						"me/permissions",
						null,
						HttpMethod.GET,
						new Request.Callback()
						{
							@Override
							public void onCompleted(Response response)
							{
								W3_Log.Log("[FacebookManager] callback on permissions request");

								// Only public_profile decides success; a declined email or
								// user_friends permission is just logged and login goes on without
								// it.
								boolean accessGranted = false;
								
								GraphObject graphObject = response.getGraphObject();
								FacebookRequestError error = response.getError();

								if(error != null)
								{
									W3_Log.Log(error.toString());
									disconnect();
									nativeFacebookLoginFailed();
								}
								else if(graphObject != null)
								{
									// Get the array of permissions
									JSONArray arrayObj = (JSONArray)graphObject.getProperty("data");
									int arraySize = arrayObj.length();
									
									// Loop through the permissions - this will detect which, if any, are not granted
									for(int i=0;i<arraySize;++i)
									{
										// Each entry carries a permission name and a status. An
										// entry lacking either key makes getString throw
										// JSONException, so it is logged and skipped, leaving
										// accessGranted as it was.
										JSONObject permissionObj;
										try
										{
											permissionObj = arrayObj.getJSONObject(i);
											W3_Log.Log("[FacebookManager] permissions= " + permissionObj.toString());
											
											// Split the permission and status (granted/declined)
											String permission = permissionObj.getString("permission");
											String status = permissionObj.getString("status");
											
											if(permission.equals("public_profile"))
											{
												if(status.equals("granted"))
													accessGranted = true;
												else
													W3_Log.Log("[FacebookManager] Public Profile permission DENIED");
											}
											else if(permission.equals("email") && !status.equals("granted"))
											{
												W3_Log.Log("[FacebookManager] Email permission DENIED");
											}
											else if(permission.equals("user_friends") && !status.equals("granted"))
											{
												W3_Log.Log("[FacebookManager] Friends permission DENIED");
											}
										}
										catch (JSONException e)
										{
											W3_Log.Log("[FacebookManager] could not get JSONObject from data. ArrayIndex: " + i);
										}
									}
									
									// If the public_profile permission is good we can carry on with login process
									if(accessGranted)
									{
										// The fields parameter becomes
										// "id,name,email,first_name,last_name", so one call
										// returns every value the login needs.
										String idAttr = "id";
										String nameAttr = "name";
										String emailAttr = "email";
										String firstNameAttr = "first_name";
										String lastNameAttr = "last_name";
										
										String fieldsAttr = "fields";
										String graphPath = "me";
										
										// create the list of fields we want to get
										String fields = TextUtils.join(",", new String[]{idAttr, nameAttr, emailAttr, firstNameAttr, lastNameAttr});
										
										Bundle params = new Bundle();
										params.putString(fieldsAttr, fields);
										
										W3_Log.Log("[FacebookManager] user detail request");
										Request request = new Request(
												session,
												graphPath,
												params,
												null,
												new Request.Callback()
												{
													@Override
													public void onCompleted(Response response)
													{
														W3_Log.Log("[FacebookManager] callback on user details request");
														
														GraphObject graphObject = response.getGraphObject();
														FacebookRequestError error = response.getError();
														if(graphObject != null)
														{
															Object userEmailObject = graphObject.getProperty("email");
															Object userNameObject = graphObject.getProperty("name");
															
															Object userFirstNameObject = graphObject.getProperty("first_name");
															Object userLastNameObject = graphObject.getProperty("last_name");
															// The display name is the first name plus the
															// last-name initial, for example "Ana" and "Lopez"
															// give "Ana L". An empty last name keeps the full
															// name, and a first name with no last name is used
															// alone.
															String formattedName = userNameObject.toString();
															if(userFirstNameObject != null && userLastNameObject != null)
															{
																String lastNameString = userLastNameObject.toString();
																if(lastNameString.length() > 0)
																{
																	formattedName = userFirstNameObject.toString() + " " + (lastNameString.substring(0, 1));
																}
															}
															else if(userFirstNameObject != null)
															{
																formattedName = userFirstNameObject.toString();
															}
															
															// Stored here so that openFriendPicker can hand the
															// user ID to the picker later.
															m_userID = graphObject.getProperty("id").toString();
															
															W3_Log.Log("[FacebookManager] UserID:" + m_userID);
															
															// If user has not granted email permission we can generate a dummy email based on the user ID
															if(userEmailObject == null)
															{
																W3_Log.Log("[FacebookManager] Email in user details is null this means email permissions were revoked." );
																userEmailObject = "player_" + m_userID + "@players.example";
																W3_Log.Log("[FacebookManager] Dummy Email generated from [player + userID]: " + userEmailObject);
															}
															
															// Double check we have all the necessary data for login. Then setup the user profile with Moai game code.
															if(m_userID != null && userEmailObject != null && userNameObject != null && formattedName != null)
															{
																// User details reach the native layer first; the
																// friend fetch follows, and login is confirmed only
																// after it completes.
																nativeSetUserDetails(userEmailObject.toString(), userNameObject.toString(), m_userID, formattedName);
																
																Bundle params = new Bundle();
																// Friends are requested with picture data so that
																// each entry can carry its image URL.
																params.putString("fields", "id, first_name, last_name, name, picture");
																Request request = new Request(
																		session,
																		"me/friends",
																		params,
																		HttpMethod.GET,
																		new Request.Callback()
																		{
																			@Override
																			public void onCompleted(Response response)
																			{
																				W3_Log.Log("[FacebookManager] callback on friend request (Get friends after login)");
																				W3_Log.Log(response.toString());
																				
																				GraphObject graphObject = response.getGraphObject();
																				FacebookRequestError error = response.getError();
																				// Errors on the friend fetch are only logged;
																				// nativeConfirmFacebookLogin still runs below, so
																				// login succeeds even with no friends added.
																				if(error != null)
																				{
																					W3_Log.Log(error.toString());
																				}
																				else if(graphObject != null)
																				{
																					JSONArray arrayObj = (JSONArray)graphObject.getProperty("data");
																					int arraySize = arrayObj.length();
																					for(int i=0;i<arraySize;++i)
																					{
																						JSONObject friendObj;
																						try
																						{
																							friendObj = arrayObj.getJSONObject(i);
																							String idAttr = friendObj.getString("id");
																							String nameAttr = friendObj.getString("name");
																							// getString and getJSONObject throw JSONException on
																							// a missing key, so a friend lacking a name part or
																							// picture URL is skipped, not added with blanks.
																							String fnameAttr = friendObj.getString("first_name");
																							String lnameAttr = friendObj.getString("last_name");
																							JSONObject pictureObj = friendObj.getJSONObject("picture");
																							JSONObject pictureDataObj = pictureObj.getJSONObject("data");
																							String imageUrlAttr = pictureDataObj.getString("url");
																							
																							String formattedName = nameAttr;
																							if(fnameAttr != null && lnameAttr != null)
																							{
																								if(lnameAttr.length() > 0)
																								{
																									formattedName = fnameAttr + " " + (lnameAttr.substring(0, 1));
																								}
																							}
																							else if(fnameAttr != null)
																							{
																								formattedName = fnameAttr;
																							}
																							
																							if(imageUrlAttr == null)
																								imageUrlAttr = "";
																							
																							// false marks entries from me/friends; the
																							// invitable-friend fetch passes true instead.
																							nativeAddFriend(idAttr, nameAttr, formattedName, imageUrlAttr, false);
																						}
																						catch (JSONException e)
																						{
																							W3_Log.Log("[FacebookManager] could not get JSONObject from data. ArrayIndex: " + i);
																						}
																					}
																				}
																				
																				// Login is confirmed after the friend loop whether
																				// that fetch succeeded, failed or returned nothing.
																				nativeConfirmFacebookLogin();
																			}
																		});
																
																Request.executeBatchAsync(request);
															}
															else
															{
																// Reached when the user ID, email, name or formatted
																// name is missing; any error on the user-details
																// response is logged before the failure is reported.
																if(error != null)
																{
																	W3_Log.Log(error.toString());
																}
																nativeFacebookLoginFailed();
															}
														}
														else
														{
															// No graph object in the user-details response means
															// failure; unlike the permissions step, the session
															// is not disconnected here.
															if(error != null)
															{
																W3_Log.Log(error.toString());
															}
															nativeFacebookLoginFailed();
														}
													}
												});
										
										Request.executeBatchAsync(request);
									}
									else
									{
										// A declined or absent public_profile ends login and
										// clears the token.
										disconnect();
										nativeFacebookLoginFailed();
									}
								}
								else
								{
									// A response with neither an error nor a graph object is
									// treated as a failed login.
									disconnect();
									nativeFacebookLoginFailed();
								}
							}	
						});
				
				// The permission check is sent asynchronously; the queue replay below does not
				// wait for its result.
				Request.executeBatchAsync(request);

				// Once the token has been updated, replay the graph requests that were queued
				// while waiting for the new permissions
				if(state.equals(SessionState.OPENED_TOKEN_UPDATED))
				{
					// Run queued graph requests
					Iterator<RequestInformation> it = m_requests.iterator();
					// Every queued write goes through runGraphRequest, which checks only that the
					// session is open, not that publish_actions was granted; the whole queue is
					// then cleared.
					while(it.hasNext())
					{
						RequestInformation request_info = it.next();
						
						runGraphRequest(request_info.m_path, request_info.m_tags, request_info.m_values, request_info.m_method);
					}
					
					// Clear the list
					m_requests.clear();
				}
			}
			else if(state.equals(SessionState.CREATED) || state.equals(SessionState.OPENING))
			{
				// Nothing to do on these states
			}
			else if(state.equals(SessionState.CREATED_TOKEN_LOADED))
			{
				// A session created from a cached token is opened for read at once instead of
				// waiting for connect.
				W3_Log.Log("[FacebookManager] CREATED_TOKEN_LOADED: ");
				session.openForRead(null);
			}
			else if(state.equals(SessionState.CLOSED))
			{
				// A normal close is reported as a logout; CLOSED_LOGIN_FAILED was already handled
				// at the top of the callback.
				nativeConfirmFacebookLogout();
			}
		}
	};
	
	public void connect()
	{
		// The work is posted to the main thread's looper, so connect returns at once. Success
		// arrives through the status callback chain, and failures through
		// nativeFacebookLoginFailed.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			public void run()
			{
				W3_Log.Log("[FacebookManager] connect");
				
				Session session = Session.getActiveSession();
				
				try
				{
					// Any previous session must be closed if we want a NEW session to be created.
					if(session != null)
					{
						// close keeps any cached token in place, unlike disconnect's
						// closeAndClearTokenInformation.
						if (!session.getState().isClosed())
						{
							session.close();
						}
					}
					
					// These three read permissions are the ones the status callback inspects after
					// opening; only public_profile is required there.
					ArrayList<String> permissions = new ArrayList<String>(0);
					Session.OpenRequest openReq = new Session.OpenRequest(m_activity);
					Session.Builder builder = new Session.Builder(m_activity);
					
					// Add permission request
					permissions.add("public_profile");
					permissions.add("email");
					permissions.add("user_friends");
					
					// Set the callback, permissions and behaviour
					openReq.setCallback(m_sessionStatusCallback);
					openReq.setPermissions(permissions);
					// SUPPRESS_SSO makes the login skip single sign-on.
					openReq.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
					// The base code lets onActivityResult route the login result back to this
					// session.
					openReq.setRequestCode(ms_kRequestCode);
					
					// Set the app ID before building
					builder.setApplicationId(nativeGetFacebookAppID());
					
					// Build the session
					session = builder.build();
					// The session is made active before opening, so Session.getActiveSession finds
					// it in onActivityResult and in every other method.
					Session.setActiveSession(session);
					
					// Open the session
					session.openForRead(openReq);
				}
				catch(Exception e)
				{
					// Any exception while closing, building or opening the session, including from
					// the native app ID lookup, is reported as a failed login.
					W3_Log.Log("[FacebookManager] threw an exception in the connect function: " + e);
					nativeFacebookLoginFailed();
				}
			}
		});
	}
	
	/**
	 * Also clears the cached token, so a later connect cannot pick it up. It does nothing when
	 * there is no session or the session is already closed, and it runs on the caller's thread,
	 * unlike connect.
	 */
	public void disconnect()
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			if (!session.getState().isClosed())
			{
				session.closeAndClearTokenInformation();
			}
		}
	}
	
	/**
	 * Callback for the user_friends request made by selectFriends. It reopens the picker only when
	 * the session is open and now lists user_friends; a refusal or exception is only logged, and
	 * the native layer gets no cancel call.
	 */
	private Session.StatusCallback m_FriendPermissionRequestCallback = new Session.StatusCallback() 
	{
		 
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			if (exception != null)
			{
				W3_Log.Log("[FacebookManager] session exception: " + exception.toString());
			}
			else
			{
				W3_Log.Log("[FacebookManager] callback from friend permission request");
				
				if(exception == null && session.isOpened() && session.getPermissions().contains("user_friends"))
				{
					// Uses the stored m_MultiSelect because the callback cannot see selectFriends'
					// argument.
					openFriendPicker(m_MultiSelect);
				}
				else
				{
					W3_Log.Log("[FacebookManager] Friends permission DENIED (again...)");
				}
			}
		}
	};
	
	public void selectFriends(final boolean multiSelect)
	{
		// Stores the flag, then on the UI thread queries the user_friends permission. If it is
		// granted the picker opens; otherwise a read-permission request follows and the picker
		// opens from its callback. Without an open session nothing happens.
		m_MultiSelect = multiSelect;
		
		W3_Log.Log("[FacebookManager] selectFriends");
		m_activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Check there is an open session
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened())
				{
					Request request;
					
					// The path narrows the permissions query to the single user_friends entry.
					request = new Request(
							session,
							"me/permissions/user_friends",
							null,
							HttpMethod.GET,
							new Request.Callback()
							{
								@Override
								public void onCompleted(Response response)
								{
									W3_Log.Log("[FacebookManager] callback on friend permissions request (Select Friends)");

									boolean accessGranted = false;
									
									GraphObject graphObject = response.getGraphObject();
									FacebookRequestError error = response.getError();

									// A query error is only logged; no picker opens and the native
									// layer is not told.
									if(error != null)
									{
										W3_Log.Log(error.toString());
									}
									else if(graphObject != null)
									{
										// Get the array of permissions
										JSONArray arrayObj = (JSONArray)graphObject.getProperty("data");
										int arraySize = arrayObj.length();
										
										// Loop through the permissions - this will detect which, if any, are not granted
										for(int i=0;i<arraySize;++i)
										{
											JSONObject permissionObj;
											try
											{
												permissionObj = arrayObj.getJSONObject(i);
												W3_Log.Log("[FacebookManager] permissions= " + permissionObj.toString());
												
												// Split the permission and status (granted/declined)
												String permission = permissionObj.getString("permission");
												String status = permissionObj.getString("status");
												
												if(permission.equals("user_friends"))
												{
													if(status.equals("granted"))
														accessGranted = true;
													else
														W3_Log.Log("[FacebookManager] Friends permission DENIED");
												}
											}
											catch (JSONException e)
											{
												W3_Log.Log("[FacebookManager] could not get JSONObject from data. ArrayIndex: " + i);
											}
										}
										
										// If the user_friends permission is granted we can open the friend picker
										if(accessGranted)
										{
											openFriendPicker(m_MultiSelect);
										}
										else
										{
											// The permission is missing so we must request it
											W3_Log.Log("[FacebookManager] NewPermissionsRequest");
											ArrayList<String> permissions = new ArrayList<String>(0);
											permissions.add("user_friends");
											
											Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(m_activity, permissions);
											
											// Find a request code not used by any queued request
											int codeOffset = ms_kRequestCode;
											
											// Finds the smallest code at or above the base that no
											// queued graph write holds; this permission request
											// itself is never added to the queue.
											boolean found = true;
											while(found)
											{
												found = false;
												
												Iterator<RequestInformation> it = m_requests.iterator();
												while(it.hasNext())
												{
													RequestInformation request_info = it.next();
													if(request_info.m_code == codeOffset)
													{
														codeOffset += 1;
														found = true;
														break;
													}
												}
											}
											
											newPermissionsRequest.setRequestCode(codeOffset);
											newPermissionsRequest.setCallback(m_FriendPermissionRequestCallback);
											// This is a read-permission request; its callback, not
											// this one, decides whether the picker opens.
											Session.getActiveSession().requestNewReadPermissions(newPermissionsRequest);
										}
									}
								}
							});
					
					Request.executeBatchAsync(request);
				}
			}
		});
	}
	
	private void openFriendPicker(final boolean multiSelect)
	{
		// Adds a friend picker into a container found from the focused view. It does nothing
		// unless the session is open, a container ViewGroup is found, no fragment tagged "Friend
		// Picker" exists yet and m_userID is known.
		W3_Log.Log("[FacebookManager] openFriendPicker");
		
		// Ensure session still open before open picker box
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			FragmentManager fragmentMan = m_activity.getSupportFragmentManager();
			
			// Get the ViewGroup in which we can display the friend picker
			ViewGroup viewGroup = null;
			// The focused view is used if it is itself a ViewGroup, otherwise its nearest
			// ViewGroup ancestor; with no focused view no picker opens.
			View view = m_activity.getCurrentFocus();
			if(view != null)
			{
				if(view instanceof ViewGroup)
				{
					viewGroup = (ViewGroup)view;
				}
				else
				{
					// We'll walk up the view hierarchy until we can find one
					ViewParent parent = view.getParent();
					
					// Follows ViewParent links, which can end at a parent that is not a View,
					// until a ViewGroup is found or the chain runs out.
					while(parent != null && !(parent instanceof ViewGroup))
					{
						parent = parent.getParent();
					}
					
					if (parent != null && parent instanceof ViewGroup)
					{
						viewGroup = (ViewGroup)parent;
					}
				}
			}
			
			if(viewGroup != null)
			{
				if(fragmentMan != null)
				{
					// The tag check stops a second picker from being stacked on a showing one;
					// both listeners remove the fragment, which frees the tag again.
					if(fragmentMan.findFragmentByTag("Friend Picker") == null)
					{
						if(m_userID != null)
						{
							FragmentTransaction fragmentTransaction = fragmentMan.beginTransaction();
							
							Bundle args = new Bundle();
							args.putString("com.facebook.widget.FriendPickerFragment.UserId", m_userID);
							args.putBoolean("com.facebook.widget.FriendPickerFragment.MultiSelect", multiSelect);
							args.putBoolean("com.facebook.widget.PickerFragment.ShowTitleBar", true);
							
							FriendPickerFragment friendPicker = new FriendPickerFragment(args)
							{
								@Override
								public void onActivityCreated(Bundle savedInstanceState)
								{
									super.onActivityCreated(savedInstanceState);
									// Calls loadData(false) once the activity is created, so the
									// picker's data load starts as soon as it is attached.
									loadData(false);
								}
							};
							
							// Error handling delegate
							friendPicker.setOnErrorListener(new PickerFragment.OnErrorListener()
							{
								public void onError(PickerFragment<?> fragment, FacebookException exception)
								{
									FragmentManager fragmentMan = fragment.getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentMan.beginTransaction();
									
									W3_Log.Log("[FacebookManager] friend picker exception: " + exception.toString());
									// An error cancels the selection natively before the picker is
									// removed.
									nativeCancelFriendSelection();
									
									fragmentTransaction.remove(fragment);
									fragmentTransaction.commit();
								}
							});
							
							// Done button handler
							friendPicker.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() 
							{
								@Override
								public void onDoneButtonClicked(PickerFragment<?> fragment)
								{
									FragmentManager fragmentMan = fragment.getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentMan.beginTransaction();
									FriendPickerFragment friendPickerFragment = (FriendPickerFragment)fragment;
									Collection<GraphUser> selectedUsers = friendPickerFragment.getSelection();
									
									// No selection cancels, exactly one reports that user's name
									// and ID, and more than one is logged and cancelled even when
									// multi-select was on. The picker is removed afterwards in
									// every case.
									if(selectedUsers == null || selectedUsers.size() == 0)
									{
										nativeCancelFriendSelection();
									}
									else if(selectedUsers.size() == 1)
									{
										Iterator<GraphUser> iterator = selectedUsers.iterator();
										if(iterator.hasNext())
										{
											GraphUser user = iterator.next();
											
											nativeFriendSelected(user.getName(),user.getId());
										}
									}
									else
									{
										W3_Log.Log("[FacebookManager] Unsupported selection");
										nativeCancelFriendSelection();
									}
									
									fragmentTransaction.remove(fragment);
									fragmentTransaction.commit();
								}
							});
							
							// Added into the found container's ID under the same tag the check
							// above looks for.
							fragmentTransaction.add(viewGroup.getId(), friendPicker, "Friend Picker");
							fragmentTransaction.commit();
						}
					}
				}
			}
		}
	}
	
	public void sendAppRequest(final String message, final String user, final String link)
	{
		// Shows a requests dialog to `user` with a message and link. The outcome is only logged,
		// and nothing is reported to the native layer; without an open session nothing happens.
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Ensure session exists and is open
				Session session = Session.getActiveSession();
				if(session != null && session.isOpened())
				{
					Bundle parameters = new Bundle();
					parameters.putString("message", message);
					parameters.putString("to", user);
					parameters.putString("link", link);
					
					// Build the request dialog
					WebDialog dialog = (new WebDialog.RequestsDialogBuilder(m_activity, session, parameters))
							.setOnCompleteListener(new WebDialog.OnCompleteListener()
							{
								@Override
								public void onComplete(Bundle values, FacebookException exception)
								{
									if (exception != null)
									{
										W3_Log.Log("[FacebookManager] App request exception: " + exception.toString());
									}
									else
									{
										values.getString("request");
									}
								}
							})
							.build();
					
					dialog.show();
				}
			}
		});
	}
	
	public void postToWall(final String titleText, final String messageText, final String pictureURL, final String linkURL)
	{
		// Shows a feed dialog prefilled with link, title, picture and description. Success is
		// reported only when the result carries a post_id; an exception, or any completion without
		// one, is reported as failure.
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Ensure session exists and is open
				Session session = Session.getActiveSession();
				if(session != null && session.isOpened())
				{
					Bundle parameters = new Bundle();
					parameters.putString("link", linkURL);
					parameters.putString("name", titleText);
					parameters.putString("picture", pictureURL);
					parameters.putString("description", messageText);
					
					// Build the feed dialog
					WebDialog dialog = (new WebDialog.FeedDialogBuilder(m_activity, session, parameters))
							.setOnCompleteListener(new WebDialog.OnCompleteListener()
							{
								@Override
								public void onComplete(Bundle values, FacebookException exception)
								{
									if (exception != null)
									{
										W3_Log.Log("Post to Wall exception: " + exception.toString());
										nativePostFailure();
									}
									else
									{
										String postId = values.getString("post_id");
										W3_Log.Log("Post to Wall result: " + values.toString());
										if (postId != null)
										{
											nativePostSuccess();
										}
										else
										{
											nativePostFailure();
										}
									}
								}
							})
							.build();
					
					dialog.show();
				}
			}
		});
	}
	
	private void runGraphRequest(final String path, final String[] tags, final String[] values, final String method)
	{
		// Sends one Graph request on the UI thread with parameters built from the paired arrays.
		// The response is checked only for an error to log, and nothing reaches the native layer.
		W3_Log.Log("[FacebookManager] runGraphRequest: " + method);

		// Execute on the UI thread
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Ensure session is open
				Session session = Session.getActiveSession();
				if(session != null && session.isOpened())
				{
					Bundle params = new Bundle();
					// method must be the exact name of an HttpMethod constant such as "GET",
					// "POST" or "DELETE"; valueOf throws IllegalArgumentException for any other
					// string.
					HttpMethod httpMethod = HttpMethod.valueOf(method);
					
					// Fill the request parameters from the tag/value pairs
					if(tags != null && values != null)
					{
						// Pairs run up to the shorter array, so three tags and two values give two
						// parameters; a null array means no parameters at all.
						for(int index=0;index<tags.length && index<values.length;index++)
						{
							params.putString(tags[index], values[index]);
						}
					}
					
					Request request = new Request(
							session,
							path,
							params,
							httpMethod,
							new Request.Callback() 
							{					
								@Override
								public void onCompleted(Response response) 
								{
									W3_Log.Log("[FacebookManager] callback on runGraphRequest");
									
									FacebookRequestError error = response.getError();
									if (error != null)
									{
										FacebookException exception = error.getException();
										if(exception != null)
										{
											W3_Log.Log("[FacebookManager] Graph request exception" + exception.toString());
										}
									}									
								}		
							});
					
					Request.executeBatchAsync(request);
				}
			}
		});		
	}
	
	public void graphAction(String path, String[] tags, final String[] values, String method)
	{
		// POST and DELETE need publish_actions. With it they run at once; without it they are
		// queued and a publish-permission request is made, and the session callback replays the
		// queue on the token update. Other methods run directly, and with no open session the call
		// is dropped.
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened())
		{
			if (method.equals("POST") || method.equals("DELETE"))
			{
				// We need to check the permissions because we'll be doing an update to the graph (user feed, etc)
				List<String> permissions = session.getPermissions();
				int codeOffset = ms_kRequestCode;
				boolean hasPermissions = false;
				if(permissions != null)
				{
					Iterator<String> it = permissions.iterator();
					while(it.hasNext())
					{
						String str = it.next();
						// Exact string match against the session's current permission list.
						if(str.equals("publish_actions"))
						{
							hasPermissions = true;
							break;
						}
					}
				}
				
				if(!hasPermissions)
				{
					// We do not have permission for the publish action.
					ArrayList<String> permissionList = new ArrayList<String>(0);
					permissionList.add("publish_actions");
					Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(m_activity, permissionList);
					
					// check for any request in the list which has the same code
					boolean found = true;
					// The scan restarts after every bump because queued codes are unordered. For
					// example, with queued codes 64701 then 64700, the first pass moves 64700 to
					// 64701, the second pass moves it to 64702, and the third finds no match.
					while(found)
					{
						found = false;
						
						Iterator<RequestInformation> it = m_requests.iterator();
						while(it.hasNext())
						{
							RequestInformation request_info = it.next();
							if(request_info.m_code == codeOffset)
							{
								codeOffset += 1;
								found = true;
								break;
							}
						}
					}
					
					// Add request to the queue and process when the request is granted
					m_requests.add(new RequestInformation(path, tags, values, method, codeOffset));
					
					// Set the request code on the permission request
					request.setRequestCode(codeOffset);
					
					// Request new permission
					session.requestNewPublishPermissions(request);
				}
				else // We have the permissions so we can just make the request
				{
					runGraphRequest(path, tags, values, method);
				}
			}
			else // No permissions required so just go ahead and run request
			{
				runGraphRequest(path, tags, values, method);
			}
		}
	}

/*
--|START|---| Functions which interact with the Moai game layer |-----------------------------------------------------------------------------------------------------
*/
	public void RetrieveInvitableFriends(final String excludeIDs, final int limit)
	{
		// Fetches up to `limit` invitable friends on the UI thread, leaving out the given IDs.
		// Each parsed entry is added natively with canBeInvited true, and completion is signalled
		// afterwards; an error response never signals completion.
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				
				if (session != null && session.isOpened())
				{
					String requestPath = "/me/invitable_friends";
					Bundle parameters = new Bundle();
					parameters.putInt("limit", limit);

					// excludeIDs is wrapped in brackets, so "11,22" is sent as "[11,22]"; an empty
					// string sends no exclusion.
					if(excludeIDs.length() > 0)
						parameters.putString("excluded_ids", "[" + excludeIDs + "]");
					
					parameters.putString("fields", "id, first_name, last_name, name, picture");
					
					Request request = new Request(
							session,
							requestPath,
							parameters,
							HttpMethod.GET,
							new Request.Callback()
							{
								@Override
								public void onCompleted(Response response)
								{
									W3_Log.Log("[FacebookManager] callback on invitable friend request");
									
									W3_Log.Log(response.toString());
									
									GraphObject graphObject = response.getGraphObject();
									FacebookRequestError error = response.getError();
									if(error != null)
									{
										W3_Log.Log(error.toString());
									}
									else if(graphObject != null)
									{
										JSONArray arrayObj = (JSONArray)graphObject.getProperty("data");
										int arraySize = arrayObj.length();
										for(int i=0;i<arraySize;++i)
										{
											JSONObject friendObj;
											try
											{
												friendObj = arrayObj.getJSONObject(i);
												String idAttr = friendObj.getString("id");
												String nameAttr = friendObj.getString("name");
												String fnameAttr = friendObj.getString("first_name");
												String lnameAttr = friendObj.getString("last_name");
												JSONObject pictureObj = friendObj.getJSONObject("picture");
												JSONObject pictureDataObj = pictureObj.getJSONObject("data");
												String imageUrlAttr = pictureDataObj.getString("url");
												
												String formattedName = nameAttr;
												// Same first-name-plus-initial rule as the friend
												// fetch during login.
												if(fnameAttr != null && lnameAttr != null)
												{
													if(lnameAttr.length() > 0)
													{
														formattedName = fnameAttr + " " + (lnameAttr.substring(0, 1));
													}
												}
												else if(fnameAttr != null)
												{
													formattedName = fnameAttr;
												}
												
												if(imageUrlAttr == null)
													imageUrlAttr = "";
												
												nativeAddFriend(idAttr, nameAttr, formattedName, imageUrlAttr, true);
											}
											catch (JSONException e)
											{
												W3_Log.Log("[FacebookManager] could not get JSONObject from data. ArrayIndex: " + i);
											}
										}
										
										// Completion is signalled after the loop even when some
										// entries were skipped for missing keys.
										nativeRetrieveInvitableFriendsDone();
									}
								}
							});
					
					Request.executeBatchAsync(request);
				}
			}
		});
	}
	
	public void InviteFriends(final String sTitle, final String sMessage, final String sFacebookIDs)
	{
		// Shows a requests dialog to sFacebookIDs with a title and message. A result holding a
		// request ID reports success, one without it reports failure, and an exception is only
		// logged with no native call.
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Check there is an open session
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened())
				{
					Bundle parameters = new Bundle();
					parameters.putString("message", sMessage);
					parameters.putString("to", sFacebookIDs);
					parameters.putString("title", sTitle);
					
					// Send the request dialog to the facebook IDs
					WebDialog dialog = (new WebDialog.RequestsDialogBuilder(m_activity, session, parameters))
							.setOnCompleteListener(new WebDialog.OnCompleteListener()
							{
								@Override
								public void onComplete(Bundle values, FacebookException exception)
								{
									if (exception != null)
									{
										W3_Log.Log("[FacebookManager] App request exception: " + exception.toString());
									}
									else
									{
										String didCompleteRequest = values.getString("request");
										if (didCompleteRequest != null)
										{
											nativeInviteSuccess();
										}
										else
										{
											nativeInviteFailure();
										}
									}
								}
							})
							.build();
					
					dialog.show();
				}
			}
		});
	}
	
	/**
	 * Native callbacks bound through JNI; the library that implements them must be loaded before
	 * any is called, or an UnsatisfiedLinkError is thrown.
	 */
	private native void nativeFacebookLoginFailed();
	/**
	 * The only static native; it supplies the app ID that connect sets on the session builder.
	 */
	private static native String nativeGetFacebookAppID();
	private native void nativeSetUserDetails(String email, String username, String userID, String formattedName);
	private native void nativeConfirmFacebookLogout();
	private native void nativeConfirmFacebookLogin();
	private native void nativePostFailure();
	private native void nativePostSuccess();
	private native void nativeCancelFriendSelection();
	private native void nativeFriendSelected(String name, String id);
	/**
	 * canBeInvited separates the login friend fetch (false) from the invitable list (true).
	 */
	private native void nativeAddFriend(String idAttr, String nameAttr, String formattedName, String profilePhotoUrl, boolean canBeInvited);
	private native void nativeRetrieveInvitableFriendsDone();
	private native void nativeInviteSuccess();
	private native void nativeInviteFailure();
}
/*
--|END|-----| Functions which interact with the Moai game layer |-------------------------------------------------------------------------------------------------------
*/
