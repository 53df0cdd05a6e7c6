/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), which no registry
 * serves with these members. It sends nothing: each call writes one log line of what it stands for.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig: online config for " + context.getPackageName());
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume: session resumed in " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause: session paused in " + context.getClass().getSimpleName());
	}
}
