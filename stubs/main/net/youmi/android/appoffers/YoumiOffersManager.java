/*
 * Stand-in for the offers SDK's YoumiOffersManager, which can't be had here: a plain stand-in.
 * Its offers wall is a toast that says it is a stand-in; no offer is ever paid out.
 */
package net.youmi.android.appoffers;

import android.content.Context;
import android.widget.Toast;

public class YoumiOffersManager {
	public static void init(Context context, String appId, String appSecret) {
	}

	public static void showOffers(Context context, int type) {
		Toast.makeText(context, "积分墙(替身，无任何积分)", Toast.LENGTH_LONG).show();
	}
}
