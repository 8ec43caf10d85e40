/*
 * Runs the splash one frame at a time on a paused choreographer. The screen on view is identified
 * by the colour at pixel (0,0) of the bitmap it shows. The timeline checked is logo 1 at 1 s, logo
 * 2 by 4.3 s, the third-party splash by 6.3 s and the game started by 8.3 s; without third_flash,
 * the game starts right after the last logo. A separate test checks how the "mm" meta-data and the
 * two marker files decide sdkId.
 */
package com.mirolia.ul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirolia.game.GameActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	// One frame at a time, as the animations run on a device
	private static void advance(int millis) {
		// Overshoots by less than one frame; for example, with a 16 ms frame delay, advance(1000)
		// runs 63 frames, which is 1008 ms.
		for (int elapsed = 0; elapsed < millis; elapsed += ShadowChoreographer.getFrameDelay().toMillis()) {
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		}
	}

	private static Bitmap shown(LogoActivity logo) {
		// Assumes the content's first child is an ImageView holding a BitmapDrawable; any other
		// view or drawable throws ClassCastException here.
		ImageView view = (ImageView) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static LogoActivity startSplash() {
		// Pausing happens before the activity is built, so its first animation already runs on
		// frames driven by advance.
		ShadowChoreographer.setPaused(true);
		return Robolectric.buildActivity(LogoActivity.class).setup().get();
	}

	@Test
	public void splashShowsLogosThenThirdFlashThenStartsGame() throws Exception {
		LogoActivity logo = startSplash();
		advance(1000);
		Bitmap logo1 = shown(logo);
		assertEquals(0xff1e5ac8, logo1.getPixel(0, 0)); // ul_logo1.png, scaled to fill the screen
		assertTrue(logo1.getWidth() >= 320 && logo1.getHeight() >= 470);
		advance(3300);
		assertEquals(0xffd23c28, shown(logo).getPixel(0, 0)); // ul_logo2.png
		advance(2000);
		assertEquals(0xff28a046, shown(logo).getPixel(0, 0)); // third_flash.png
		// showThirdFlashWithCallback waits 2000 ms before its callback, so 2000 ms after the
		// splash appears, nothing has started yet.
		assertNull(shadowOf(logo).getNextStartedActivity());
		advance(2000);
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());

		for (int wait = 0; wait < 50 && ShadowToast.getLatestToast() == null; wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("© Mirolia. All rights reserved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutThirdFlashGameStartsAfterLastLogo() {
		LogoActivity logo = startSplash();
		// Removed just after setup, while logo 1 is still showing, so the check at the end of the
		// logos finds no third flash.
		CommonBaseSdk.sConfigJsonObject.remove("third_flash");
		advance(6000);
		assertEquals(GameActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
		assertTrue(logo.isFinishing());
	}

	@Test
	public void sdkIdFollowsMetaThenMarkerFiles() throws Exception {
		Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.mirolia.ul").applicationInfo.metaData;
		File cmgc = new File(CommonTool.cmgcFilePath);
		File mmsms = new File(CommonTool.mmsmsFilePath);
		// Creates the external storage root, which the marker files need.
		cmgc.getParentFile().mkdirs();

		meta.putBoolean("mm", true);
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).create().get();
		// With mm set and no marker files, the id is YD_MM.
		assertEquals(CommonTool.YD_MM, CommonTool.sdkId);
		assertTrue(cmgc.createNewFile());
		// With cmgc alone the id becomes YD_AND, and with both cmgc and mmsms it becomes YD_MM
		// again.
		logo.initSDKid();
		assertEquals(CommonTool.YD_AND, CommonTool.sdkId);
		assertTrue(mmsms.createNewFile());
		logo.initSDKid();
		assertEquals(CommonTool.YD_MM, CommonTool.sdkId);

		meta.putBoolean("mm", false);
		meta.putBoolean("isLog", false);
		ShadowLog.clear();
		logo = Robolectric.buildActivity(LogoActivity.class).create().get();
		// Both files still exist, so with mm false the id is YD_MM; logging is off, so no "isMM"
		// line is written.
		assertEquals(CommonTool.YD_MM, CommonTool.sdkId);
		assertTrue(ShadowLog.getLogsForTag("isMM").isEmpty());
		// Also asserts that both files existed, and leaves external storage without them for the
		// check below.
		assertTrue(cmgc.delete() && mmsms.delete());
		logo.initSDKid();
		assertEquals(CommonTool.YD_AND, CommonTool.sdkId);
		assertFalse(CommonLog.isLog);
	}
}
