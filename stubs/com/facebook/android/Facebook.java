// Stand-in for the Facebook SDK 2's Facebook class, which the plugin only keeps a field of.
package com.facebook.android;

public class Facebook {
}
