/*
 * Stand-in for the ad SDK's AdManager, which can't be had here: a plain stand-in that accepts the
 * app's settings and serves no ads.
 */
package net.youmi.android;

import android.content.Context;

public class AdManager {
	public static void init(Context context, String appId, String appSecret, int requestInterval,
			boolean testMode) {
	}
}
