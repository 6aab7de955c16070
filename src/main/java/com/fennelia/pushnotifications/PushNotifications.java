package com.fennelia.pushnotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * All GCM registration and notification state is static, so one registration and one pending
 * notification exist per process.
 */
public class PushNotifications {

    private static final String module = PushNotifications.class.getName();
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    static final String PROPERTY_APP_VERSION = "appVersion";
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    static GoogleCloudMessaging gcm;
    static String regid;
    static String SENDER_ID = null;
    static String TAG = "PushNotifications";
    private static String lastNotification = null;
    public static ArrayList<String> notifications = new ArrayList<String>();
    
	public static final String PUSH_EXTRA_DATA = "com.fennelia.PushData";

    /**
     * Called from Unity to register: stores the sender ID and hands the
     * registration ID to Unity through SetDeviceTokenForRemoteNotifications.
     * A pending notification, if any, is forwarded to Unity as well.
     * 
     * @param senderId GCM sender ID
     */
    public static void registerForRemoteNotifications(String senderId) {
    	Log.i(module, "registerForRemoteNotifications");
        SENDER_ID = senderId;
        //start the registration process
        gcm = GoogleCloudMessaging.getInstance(AppHelper.getActivity());
        regid = getRegistrationId(AppHelper.getActivity());
        // getRegistrationId returns an empty string when nothing is stored or the app version
        // changed, so both cases register again.
        if (regid == null || regid.equals("")) {
            registerInBackground();
        } 
        else {
    		Log.i(module, "Already registered: registrationId = " + regid);
    		
    		if(AppHelper.isRunningOnUnity()) {
    			UnityPlayer.UnitySendMessage("Fennelia", "SetDeviceTokenForRemoteNotifications", regid);
    		}
        }
        
        Log.i(module, "_Push = " + lastNotification);
        
        // A payload stored before Unity registered is delivered once here and then cleared, so a
        // second call doesn't resend it.
        if(lastNotification != null && lastNotification.length() > 0 ) {
        	Log.i(module, "Push = " + lastNotification);
        	UnityPlayer.UnitySendMessage("Fennelia", "AddNotification", lastNotification);
        	lastNotification = null;
        }
    }
    
    public static void clearNotifications() {

        NotificationManager nm = (NotificationManager) AppHelper.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        
        // Notification IDs restart from zero once every shown notification is cancelled.
        _count = 0;
    }
    
	public static void pause () {
		Log.i(module, "pause");
		_isInForeground = false;
	}

	public static void resume () {
		Log.i(module, "resume");
		_isInForeground = true;
	}
	
	private static boolean _isInForeground = false;
	private static int _count = 0;
	
	public static boolean isInForeground() {
		return _isInForeground;
	}
	
	/**
	 * Returns the current count and then increments it, so IDs run 0, 1, 2 and so on until
	 * clearNotifications resets them.
	 */
	public static int getNotificationId () {
		return _count++;
	}

	/**
     * Gets the current registration ID for application on GCM service.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    protected static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.equals("")) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
	private static SharedPreferences getGCMPreferences (Context context)
	{
		// The file is named after the running activity's simple class name. Renaming that class
		// makes the stored ID and version unreachable.
		return AppHelper.getActivity().getSharedPreferences(AppHelper.getActivity().getClass().getSimpleName(), Context.MODE_PRIVATE);
	}
	
	private static int getAppVersion(Context context) {
		try {
		    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		    // should never happen
		    throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    protected static void registerInBackground() {
    	
    	// Registration blocks on the network, so it runs off the UI thread. The result message is
    	// not used after it returns.
    	new AsyncTask<Void, Void, String>() {
			@Override
            protected String doInBackground(Void... arg0) {
                String msg = "";
                try {
                	if (gcm == null) {
                		gcm = GoogleCloudMessaging.getInstance(AppHelper.getActivity());
                    }
                    regid = gcm.register(new String[]{SENDER_ID});
                    msg = "Device registered, registration ID=" + regid;

                    //We have successfully got a device token
                    //persist the regID - so we don't need to register again.
                    storeRegistrationId(AppHelper.getActivity(), regid);

                } catch (IOException ex) {
                    // Nothing is stored after a failure and no retry is scheduled. The next
                    // registerForRemoteNotifications call tries again.
                    msg = "Error :" + ex.getMessage();
                    // If there is an error, don't just keep trying to register.
                    Log.e(TAG, msg);
                }
                catch (Exception e){
                	Log.e(TAG, e.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }

	private static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// The version is saved with the ID so that getRegistrationId can discard the ID after an
		// app update.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously. This runs on the background task, so the wait doesn't block
		// the UI.
		editor.commit();
		
		if(AppHelper.isRunningOnUnity()) {
			UnityPlayer.UnitySendMessage("Fennelia", "SetDeviceTokenForRemoteNotifications", regid);
		}
	}
	
	static void storeLastNotification( String payload )
	{
		lastNotification =  payload;
	}
	
	public static String[]  getRemoteNotifications () {
		
		// Drains the queue: it returns the pending payloads in list order and empties the list, so
		// each one is handed out once. An empty list gives an empty array.
		String[] json = notifications.toArray(new String[notifications.size()]);
		notifications.clear();
		return json;
	}
    
}
