// Stand-in for the Facebook SDK 3's HttpMethod.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
