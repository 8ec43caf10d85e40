/*
 * Base type and static hub for the game's SDK modules. The parsed config in sConfigJsonObject
 * drives everything: initSDKs creates each class listed under "sdk_modules" by reflection and runs
 * its SDKInit, the JSON helpers read it with defaults, and the third-flash methods show the splash
 * it names. Results go back to the game through JsonRpcCall, which wraps a command and its params
 * into one JSON text for the Lua side. The config must be set before initSDKs or
 * showThirdFlashWithCallback runs; the helpers alone accept a null object.
 */
package com.mirolia.ul;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.mirolia.game.LuaBridge;

import java.io.IOException;
import java.io.InputStream;

public abstract class CommonBaseSdk {

	public static final String configFileName = "config.json";
	public static final String Lua_Cmd_ShareResult = "ShareResult";
	/**
	 * Holds the parsed config. While it is null, GetJsonVal and GetJsonValObject return their
	 * defaults and hasThirdFlash is false, but initSDKs throws.
	 */
	public static JsonObject sConfigJsonObject = null;
	/**
	 * Set by initSDKs to the activity it is given, for modules that need an activity after their
	 * SDKInit.
	 */
	public static Activity sActivity = null;

	public abstract void SDKInit(String params);

	public abstract void onMPause();

	public abstract void onMResume();

	public abstract void onMDestroy();

	//游戏主Activity在onCreate中调用：创建并初始化配置中列出的各SDK模块
	public static void initSDKs(Activity activity) {
		sActivity = activity;
		// "sdk_modules" must be an array of fully qualified class names; a missing key or a
		// non-array value throws here, outside the per-module try.
		for (JsonValue sdkClass : sConfigJsonObject.get("sdk_modules").asArray()) {
			try {
				// Each class needs a no-argument constructor and must extend CommonBaseSdk; a
				// missing class or a failed cast is caught and printed for that module alone, so
				// the modules after it still start. The instance itself is not kept.
				CommonBaseSdk sdk = (CommonBaseSdk) Class.forName(sdkClass.asString()).getDeclaredConstructor().newInstance();
				sdk.SDKInit("");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String GetJsonVal(JsonObject obj, String key, String defaultVal) {
		// A key that is absent returns defaultVal; a key that is present but not a string makes
		// minimal-json throw instead.
		return obj == null ? defaultVal : obj.getString(key, defaultVal);
	}

	public static JsonObject GetJsonValObject(JsonObject obj, String key, JsonObject defaultVal) {
		JsonValue jsv = obj == null ? null : obj.get(key);
		// For example, {"a":1} with key "b" gives defaultVal, while key "a" throws because 1 is
		// not an object.
		return jsv == null ? defaultVal : jsv.asObject();
	}

	//把命令和参数作为一个JSON文本交给游戏的Lua层
	public static void JsonRpcCall(String cmd, JsonObject params) {
		// For example, cmd "ShareResult" with params {"code":-1} is sent as
		// {"cmd":"ShareResult","params":{"code":-1}}.
		LuaBridge.callLua(new JsonObject().add("cmd", cmd).add("params", params).toString());
	}

	public static boolean hasThirdFlash() {
		// Only checks that the key is present; the asset itself is first opened in
		// showThirdFlashWithCallback.
		return GetJsonVal(sConfigJsonObject, "third_flash", null) != null;
	}

	//全屏显示配置中的第三方闪屏图片，片刻后回调
	public static void showThirdFlashWithCallback(final ICallback icb, Activity activity) throws IOException {
		ImageView flash = new ImageView(activity);
		flash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The value is a path inside the APK's assets. A missing asset throws IOException here,
		// before setContentView, so the current screen stays as it was.
		try (InputStream in = activity.getAssets().open(GetJsonVal(sConfigJsonObject, "third_flash", null))) {
			flash.setImageBitmap(BitmapFactory.decodeStream(in));
		}
		activity.setContentView(flash);
		// The callback runs on the main thread 2000 ms later, whichever thread made this call; the
		// splash stays on screen until the callback replaces it.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				icb.doCallback();
			}
		}, 2000);
	}
}
