/*
 * Application that loads the native library "megjb" once, and only in the main process. It
 * recognizes that process by its name being equal to the package name, found by looking up its own
 * pid.
 */
package com.mirolia.ul;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.util.Log;

import com.unicom.shield.UnicomApplicationWrapper;

import java.util.List;

public class UnipayApplication extends UnicomApplicationWrapper{
	
	private static boolean isLoadso = false;
	
	
	/**
	 * Returns null when the process list is unavailable or the pid isn't in it; loadCmgcSo then
	 * loads nothing.
	 */
	public static String getProcessName(Context cxt,int pid) {
	    ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
	    if (runningApps == null) {
	        return null;
	    }
	    for (RunningAppProcessInfo procInfo : runningApps) {
	        if (procInfo.pid == pid) {
	            return procInfo.processName;
	        }
	    }
	    return null;
	}
	
	@Override
	public void onCreate() {
			super.onCreate();
			//这边加载mm的jb
			loadCmgcSo(this);
	}
	public static void loadCmgcSo(Context context){
		
		String processName = getProcessName(context,android.os.Process.myPid());
		if (processName!=null) {
			Log.e("application", processName);
	        boolean defaultProcess = processName.equals(context.getPackageName());
	        if (defaultProcess) {
	        	 // The static flag stops a second load within the same process.
	        	 if (!isLoadso) {
	        		 Log.e("application", "加载so");
	        		 System.loadLibrary("megjb");
	        		 isLoadso =true;
				}else{
					Log.e("application", "加载过了");
				}
			}
		}
	}


}
