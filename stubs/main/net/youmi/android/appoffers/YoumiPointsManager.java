/*
 * Billing stand-in for the offers SDK's points account, which can't be had here: it answers
 * unpaid, 0 points. Only a test's own call to givePointsForTest adds points; spendPoints takes
 * them off.
 */
package net.youmi.android.appoffers;

import android.content.Context;

public class YoumiPointsManager {
	private static int points = 0;

	public static int queryPoints(Context context) {
		return points;
	}

	public static boolean spendPoints(Context context, int amount) {
		if (amount > points) {
			return false;
		}
		points -= amount;
		return true;
	}

	/** For tests only: nothing in the app calls it. */
	public static void givePointsForTest(int amount) {
		points += amount;
	}
}
