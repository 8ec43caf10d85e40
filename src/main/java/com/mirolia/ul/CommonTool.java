package com.mirolia.ul;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.eclipsesource.json.JsonObject;

import java.io.File;

public class CommonTool {

	public static final int CardType_NO = 0;
	public static int cardType = CardType_NO;

	public static final String YD_MM = "YD_MM";
	public static final String YD_AND = "YD_AND";
	public static String sdkId = YD_AND;

	//外部存储根目录下的标记文件
	public static final String cmgcFilePath = Environment.getExternalStorageDirectory().getPath() + "/cmgc";
	public static final String mmsmsFilePath = Environment.getExternalStorageDirectory().getPath() + "/mmsms";

	public static boolean getMeta(Context context, String key) {
		try {
			// A key that is absent, or is not a boolean, reads as false. Only a missing package is
			// caught here.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean(key);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getProvidersName(Context context) {
		// Gives an empty string when no SIM operator name is available.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
	}

	//在界面线程上以Toast显示配置中的版权信息
	public static void doCop(JsonObject config, final Activity activity) {
		final String copyright = CommonBaseSdk.GetJsonVal(config, "copyright", null);
		if (copyright != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, copyright, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public static boolean isFileExist(String path) {
		// True for a directory of that name as well as for a file.
		return new File(path).exists();
	}
}
