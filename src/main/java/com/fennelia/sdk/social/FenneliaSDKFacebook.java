/*
 * Keeps the Facebook session in static fields shared with LoginActivity, and sends outcomes to
 * Unity as JSON status events. init stores the app ID and builds a session. If an old
 * "facebook-session" token exists it is moved into that session, and a session with a cached token
 * is opened at once. The open and reauthorize calls only start LoginActivity with extras, which
 * reports back through onStatus. Graph requests run on a RequestThread and dialogs run in
 * DialogActivity, both with JSON parameters turned into a Bundle. init must run first, since
 * session stays null until then.
 */
package com.fennelia.sdk.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FenneliaSDKFacebook { 
	
	public static String TAG 									= "GamedonisSocialFacebook";
	private static String appID									= null;
	private static String urlSchemeSuffix						= null;
	/**
	 * Gates log(): when false, nothing is written to logcat.
	 */
	private static Boolean PRINT_LOG 							= true;
	/**
	 * Assigned only in _init and read directly by LoginActivity; null until init runs.
	 */
	public static Session session 								= null;
	public static Facebook facebook 							= null;
	public static LoginActivity  facebookLoginActivity			= null; //for login activity

	
	public static void log( String message ){
		if (PRINT_LOG){
			Log.d(TAG, message);
		}
	}
	
	//PUBLIC METHODS//////
	/**
     * Creates the session and opens it if a cached token is available
     * 
     */
	public static void init(String __appID, String __urlSchemeSuffix) {		
		FenneliaSDKFacebook.log("INFO - InitFunction, appID=" + __appID);
		// appID is kept so closeSessionAndClearTokenInformation can rebuild the session.
		FenneliaSDKFacebook.appID = __appID;
		FenneliaSDKFacebook.urlSchemeSuffix = __urlSchemeSuffix;
		_init( __appID );		
	}
	
	private static void _init(String __appID) {
		
		Context context = AppHelper.getActivity();
		// This local shadows the static field, which is replaced only after the migration step
		// below.
		Session session = new Session.Builder(context).setApplicationId(__appID).build();
		// attempt to migrate prior SDK sessions
        SharedPreferences sdk2SavedSession = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        // A non-null value here is a token saved under the old "facebook-session" preferences.
        String sdk2Token = sdk2SavedSession.getString("access_token", null);
        if (sdk2Token != null) {
      	  FenneliaSDKFacebook.log("INFO - InitFunction, SDK 2.0 token detected");
      	  // remove the token so that we don't try to migrate every time
      	  SharedPreferences.Editor editor = sdk2SavedSession.edit();
      	  editor.putString("access_token", null);
      	  editor.commit();
      	  
      	  // migrate the token into the new session
      	  AccessToken accessToken =  AccessToken.createFromExistingAccessToken(sdk2Token, null, null, null, null);  
    	  
          try {
        	  // On success the callback makes the session active; on failure it only logs, and the
        	  // session is still stored below.
        	  session.open(accessToken , new Session.StatusCallback() {
        		  @Override
        		  public void call(Session session, SessionState state, Exception exception) {
        			  if (exception != null) {
        	            	FenneliaSDKFacebook.log("INFO - InitFunction, Session migration failed with error: " + exception.toString());            			  
        			  }
        			  else {
        				  // migration was successful
        	        	  Session.setActiveSession(session);
        	        	  if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
        	        		  FenneliaSDKFacebook.log("INFO - InitFunction, Session opened from migrated token, the token have been updated");
        	        	  }
        	        	  else {
        	        		  FenneliaSDKFacebook.log("INFO - InitFunction, Session opened from migrated token");
        	        	  }  
        			  }
        		  }
        	  });
        	}
        	catch (UnsupportedOperationException err) {
        		String errorMsg = (err != null) ? err.toString() : "null exception";
                FenneliaSDKFacebook.log("INFO - InitFunction, Session migration failed with error: " + errorMsg);
        	}
        }
        // save the session object
        FenneliaSDKFacebook.session = session;
        FenneliaSDKFacebook.log("INFO - InitFunction, session=" + FenneliaSDKFacebook.session);
        
        // if the session has a cached token, open it right away
        if(SessionState.CREATED_TOKEN_LOADED.equals(session.getState())){
            // Made active before opening, and only for a session whose state shows a loaded cached
            // token.
            Session.setActiveSession(session);
            FenneliaSDKFacebook.log("INFO - cachedAccessToken=" + session.getAccessToken());
            
            // open for read here so the session gets its last valid access token
            try {
            	session.openForRead(null);
            }	
            catch (UnsupportedOperationException err) {
            	String errorMsg = (err != null) ? err.toString() : "null exception";
            	FenneliaSDKFacebook.log("ERROR - Couldn't open session from cached token: " + errorMsg);
            }
        }
	}
	
	/**
	 * Returns false before init, because session is still null then.
	 */
	public static boolean isSessionOpen () {
		
		if (FenneliaSDKFacebook.session != null && FenneliaSDKFacebook.session.isOpened()) {
			return true;
		}
		else {
			return false;
		}

	}
	
	/**
	 * Starts LoginActivity with "type" and a copy of "permissions" and returns at once. The result
	 * arrives later as an OPEN_SESSION_SUCCESS, _CANCEL or _ERROR event through onStatus. A type
	 * of "read" opens for read; any other type opens for publish.
	 */
	public static void openSessionWithPermissions(String[] permissions, String type) {
	    	// Open new session with permissions
	    	String[] permissionsOk = new String[permissions.length];
	    	// A null permissions array throws NullPointerException here, before any activity
	    	// starts.
	    	for(int i=0; i<permissions.length; i++) {
	    		permissionsOk[i] = permissions[i];
	    	}
	    	final Intent i = new Intent(AppHelper.getActivity(), LoginActivity.class);
	    	Bundle bundle = new Bundle();
	    	bundle.putString("type", type);
	    	bundle.putStringArray("permissions", permissionsOk);
	    	i.putExtras(bundle);
	    	AppHelper.getActivity().startActivity(i);
	}
	
	/**
	 * Same launch as openSessionWithPermissions, plus "reauthorize" set to true. LoginActivity
	 * then asks for new permissions on the current session and reports REAUTHORIZE_SESSION_*
	 * events.
	 */
	public static void reauthorizeSessionWithPermissions(String[] permissions, String type) {
	    	// Request the new permissions on the current session
	    	String[] permissionsOk = new String[permissions.length];
	    	for(int i=0; i<permissions.length; i++) {
	    		permissionsOk[i] = permissions[i];
	    	}
	    	final Intent i = new Intent(AppHelper.getActivity(), LoginActivity.class);
	    	i.putExtra("permissions", permissionsOk);
	    	i.putExtra("reauthorize", true);
	    	i.putExtra("type", type); //for reauthorize
	    	AppHelper.getActivity().startActivity(i);
	}

	/**
	 * Needs init to have run, because session is dereferenced without a null check. An already
	 * closed session is left as it is and not rebuilt.
	 */
	public static void closeSessionAndClearTokenInformation () {
		if (!FenneliaSDKFacebook.session.isClosed()) {
			FenneliaSDKFacebook.session.closeAndClearTokenInformation();
			
			Log.i(TAG, "Facebook Session Closed");
			_init( appID );	//re-create the session so a fresh one exists
		}
	}
	
	/**
	 * The Graph request runs on a separate RequestThread, so this returns before it finishes.
	 * Empty or null parameters give a null Bundle.
	 */
	public static void requestWithGraphPath(String graphPath, String parameters, String httpMethod, String callback) {
		
		Bundle __parameters = getBundleFromMap(parameters);
		RequestThread thread = new RequestThread(graphPath, __parameters, httpMethod, callback);
		thread.start();
	}
	
	
	public static void dialog(String method, String parameters, String callback) {
		Bundle __parameters = getBundleFromMap(parameters);
		
		// Every extra key starts with DialogActivity.extraPrefix, which is how DialogActivity
		// reads them back.
		Intent i = new Intent(AppHelper.getActivity(), DialogActivity.class);
		i.putExtra(DialogActivity.extraPrefix + ".method", method);
		i.putExtra(DialogActivity.extraPrefix + ".parameters", __parameters);
		i.putExtra(DialogActivity.extraPrefix + ".callback", callback);
		
		AppHelper.getActivity().startActivity(i);
	}

	/**
	 * Reads from the stored session, so init must have run.
	 */
	public static String getAccessToken() {
		return FenneliaSDKFacebook.session.getAccessToken();
	}
	
	//CALL BACKS TO UNITY
	//Sends a status event to Unity as JSON
	public static void onStatus(String eventName, String message){
		// For example, onStatus("OPEN_SESSION_SUCCESS", "OK") sends JSON holding eventName
		// OPEN_SESSION_SUCCESS and message OK to the Unity object "Fennelia", method
		// OnFacebookStatus.
		Map<String, String> map = new HashMap<String, String>();
		map.put("eventName", eventName);
		map.put("message", message);
		
		UnityPlayer.UnitySendMessage("Fennelia", "OnFacebookStatus", Json.toJson(map).toString());
	}
	
	/**
	 * Parses a JSON object into a Bundle, one entry per key. Null or empty input returns null, not
	 * an empty Bundle. Only strings, booleans and the boxed number types are copied, so nested
	 * objects, arrays and null values are dropped silently. Each number is stored under whichever
	 * boxed type the Json parser produced for it.
	 */
	private static Bundle getBundleFromMap(String parameters) {
		Bundle b = null;
		
		if (parameters != null && parameters.length() > 0) {
			b = new Bundle();
			
			Map<String, Object> mapParameters = Json.fromJson(parameters, Map.class);
			
			Iterator<Map.Entry<String, Object>> iter = mapParameters.entrySet().iterator();
			
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				Object val = entry.getValue();
				if (val instanceof String) {
					b.putString(entry.getKey(), (String)val);
				}
				else if (val instanceof Boolean) {
					b.putBoolean(entry.getKey(), (Boolean)val);
				}
				else if (val instanceof Byte) {
					b.putByte(entry.getKey(), (Byte)val);
				}
				else if (val instanceof Long) {
					b.putLong(entry.getKey(), (Long)val);
				}
				else if (val instanceof Double) {
					b.putDouble(entry.getKey(), (Double)val);
				}
				else if (val instanceof Integer) {
					b.putInt(entry.getKey(), (Integer)val);
				}
				else if (val instanceof Float) {
					b.putFloat(entry.getKey(), (Float)val);
				}
				else if (val instanceof Short) {
					b.putShort(entry.getKey(), (Short)val);
				}
			}
		}
		
		return b;
	}
}
