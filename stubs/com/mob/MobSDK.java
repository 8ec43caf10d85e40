// Stand-in for the share service's SDK entry: keeps the keys it is given.
package com.mob;

import android.content.Context;

public class MobSDK {

	public static String appKey;
	public static String appSecret;

	public static void init(Context context, String appKey, String appSecret) {
		MobSDK.appKey = appKey;
		MobSDK.appSecret = appSecret;
	}
}
