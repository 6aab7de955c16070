/*
 * Runs one Facebook login or permission request on the shared FenneliaSDKFacebook.session, then
 * finishes. onCreate reads the "type", "permissions" and "reauthorize" extras. Reauthorize asks
 * for new read or publish permissions; otherwise a closed session is opened for read when type is
 * "read" and for publish in every other case. SessionStatusCallback turns later session states
 * into onStatus events. onStart and onStop attach and detach the callback, and onActivityResult
 * passes the login result to the session so it can move on. Back or cancel reports a cancel event
 * and closes the activity.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

public class LoginActivity extends Activity {
    /**
     * One instance is used both in the requests and in onStart/onStop, so removeCallback detaches
     * the same object that was added.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Chooses REAUTHORIZE_* instead of OPEN_* event names, both in onCancel and in the callback.
     */
    private boolean reauthorize = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate");
        super.onCreate(savedInstanceState);
    	FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate 2");

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        Bundle extras = getIntent().getExtras();
        
        FenneliaSDKFacebook.log("INFO TYPE >>>> -" + extras.getString("type"));
    	
    	// Both launchers in FenneliaSDKFacebook always set this extra; without it the loop below
    	// throws NullPointerException.
    	String permissionsArray[] = getIntent().getStringArrayExtra("permissions");
    	
    	for(int i=0 ; i<permissionsArray.length; i++) {
    		FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate Permissions: " + permissionsArray[i]);
    	}
    	
    	FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate Permissions: " + permissionsArray );
    	
    	List<String> permissions = Arrays.asList(permissionsArray);
    	String type = extras.getString("type");
        
        FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate 3");
        // Defaults to false because openSessionWithPermissions never sets this extra.
        reauthorize = extras.getBoolean("reauthorize", false);

        // A null session means init was never called. The activity then finishes without sending
        // any onStatus event, so Unity receives no reply.
        if(FenneliaSDKFacebook.session != null) {
        	FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate, session.isClosed " + FenneliaSDKFacebook.session.isClosed() + ", state " + FenneliaSDKFacebook.session.getState() );
        	if(reauthorize) {
            	try {
            		// Only "read" asks for read permissions; any other type, including null, asks
            		// for publish permissions.
            		if("read".equals(type) ) {
            			FenneliaSDKFacebook.session.requestNewReadPermissions(new Session.NewPermissionsRequest(this, permissions).setCallback(statusCallback));
            		}
            		else {
            			FenneliaSDKFacebook.session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, permissions).setCallback(statusCallback));
            		}
                }
                catch (FacebookException err) {
                	String errorMsg = (err != null) ? err.toString() : "null exception";
                    FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_ERROR", errorMsg);
                    this.finish();
                }
                catch (UnsupportedOperationException err) {
                	String errorMsg = (err != null) ? err.toString() : "null exception";
                    FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_ERROR", errorMsg);
                    this.finish();
                }
            }
            else {
            	// Reached only outside reauthorize. A session that is already open skips the
            	// request, and its current permissions are kept.
            	if (!FenneliaSDKFacebook.session.isOpened()) {
	                try {
	                	if("read".equals(type)) {
	                		 FenneliaSDKFacebook.session.openForRead(new Session.OpenRequest(this).setPermissions(permissions).setCallback(statusCallback));
	                	}
	                	else if("publish".equals(type)){
	                		FenneliaSDKFacebook.session.openForPublish(new Session.OpenRequest(this).setPermissions(permissions).setCallback(statusCallback));
	                	}
	                	else {
	                		FenneliaSDKFacebook.session.openForPublish(new Session.OpenRequest(this).setPermissions(permissions).setCallback(statusCallback));
	                	}
	                }
	                catch (FacebookException err) {
	                	String errorMsg = (err != null) ? err.toString() : "null exception";
	                    FenneliaSDKFacebook.onStatus("OPEN_SESSION_ERROR", errorMsg);
	                    this.finish();
	                }
	                catch (UnsupportedOperationException err) {
	                	String errorMsg = (err != null) ? err.toString() : "null exception";
	                    FenneliaSDKFacebook.onStatus("OPEN_SESSION_ERROR", errorMsg);
	                    this.finish();
	                }
	            }
	            else {
	            	// Reported at once, without asking for the passed permissions.
	            	FenneliaSDKFacebook.onStatus("OPEN_SESSION_SUCCESS", "OK");
	                this.finish();
	            }
        	}
        }
        else {
        	FenneliaSDKFacebook.log("INFO - Init function not called!!!");
        	this.finish();

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FenneliaSDKFacebook.session.addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        FenneliaSDKFacebook.session.removeCallback(statusCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the session would never finish the login flow, and statusCallback
        // would not fire.
        FenneliaSDKFacebook.session.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shared session's state into the outgoing Bundle.
        Session.saveSession(FenneliaSDKFacebook.session, outState);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key up and routed to onBackPressed, so Back always ends in onCancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	onBackPressed();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
    	onCancel();
    }
    
    public void onCancel() {
    	// Reports a cancel and finishes, even while a request is still in progress.
    	String event = reauthorize ? "REAUTHORIZE_SESSION_CANCEL" : "OPEN_SESSION_CANCEL";
		FenneliaSDKFacebook.onStatus(event, "OK");
		this.finish();
    }
    
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	
        	FenneliaSDKFacebook.log("INFO - SessionStatusCallback, state = " + state);
        	// True only for FacebookOperationCanceledException; a null exception counts as not
        	// cancelled.
        	Boolean isCancel = exception instanceof FacebookOperationCanceledException;
        	
        	// Each call in this branch sends exactly one event and finishes. OPENED_TOKEN_UPDATED
        	// means success, a cancel exception means cancel, and any other state is reported as
        	// an error, with "null exception" when there is no exception.
        	if(reauthorize) {
        		// Reauthorization doesn't change the open state of a session
        		if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
        			FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_SUCCESS", "OK");
                }
        		else if (isCancel) {
        			FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_CANCEL", "OK");
                }
        		else {
        			String error = (exception != null) ? exception.toString() : "null exception";
                    FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_ERROR", error);
                }
        		
        		LoginActivity.this.finish();
        	}
        	else {
        		// An opened session reports success and a closed one reports cancel or error. Any
        		// other state sends nothing and leaves the activity waiting for a later call.
        		if (session.isOpened()) {
        			FenneliaSDKFacebook.onStatus("OPEN_SESSION_SUCCESS", "OK");
        			LoginActivity.this.finish();
                }
        		else if (session.isClosed()) {
        			if(isCancel) {
        				FenneliaSDKFacebook.onStatus("OPEN_SESSION_CANCEL", "OK");
        			}
        			else {
            			String error = (exception != null) ? exception.toString() : "null exception";
                        FenneliaSDKFacebook.onStatus("OPEN_SESSION_ERROR", error);
            		}
        			
        			LoginActivity.this.finish();
        		}
        	}
        	
        	FenneliaSDKFacebook.log("INFO - SessionStatusCallback - ok");
        }
    }
}
