/*
 * Checks process-dependent startup in the application class. In the app's main process,
 * libmegjb.so is already mapped into the test JVM, and a second loadCmgcSo only logs the process
 * name and "加载过了". Under any other process name, only that name is logged.
 */
package com.mirolia.ul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnipayApplicationTest {

	private static String applicationLog() {
		StringBuilder log = new StringBuilder();
		// Joins every line logged under the "application" tag, each ending in '\n'.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("application")) {
			log.append(item.msg).append('\n');
		}
		return log.toString();
	}

	@Test
	public void mainProcessLoadsMegjbOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof UnipayApplication);
		// /proc/self/maps lists the JVM's own mappings, so this shows the native library was
		// really loaded into the test process.
		assertTrue(Files.readString(Paths.get("/proc/self/maps")).contains("libmegjb.so"));
		ShadowLog.clear();
		UnipayApplication.loadCmgcSo(app);
		assertEquals("com.mirolia.ul\n加载过了\n", applicationLog());
	}

	@Test
	public void otherProcessLoadsNothing() {
		Application app = RuntimeEnvironment.getApplication();
		// A pid with no matching running-process entry gives null.
		assertNull(UnipayApplication.getProcessName(app, Process.myPid() + 1));
		// Listing the current pid under the ":push" name makes the code treat this as a secondary
		// process.
		ActivityManager.RunningAppProcessInfo push = new ActivityManager.RunningAppProcessInfo("com.mirolia.ul:push", Process.myPid(), null);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(push));
		ShadowLog.clear();
		UnipayApplication.loadCmgcSo(app);
		assertEquals("com.mirolia.ul:push\n", applicationLog());
	}
}
