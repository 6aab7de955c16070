// Stand-in for the Facebook SDK 3's AccessToken: a token a Session can be opened with.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
	final String token;

	private AccessToken(String token) {
		this.token = token;
	}

	/** Wraps a token from an earlier SDK; the stand-in keeps only the token itself. */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
			Object accessTokenSource, List<String> permissions) {
		// The dates, source and permissions are dropped.
		return new AccessToken(accessToken);
	}
}
