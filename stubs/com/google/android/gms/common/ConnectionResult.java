// Stand-in for Google Play services' ConnectionResult: why the stand-in GoogleApiClient failed to connect.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int DEVELOPER_ERROR = 10;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
