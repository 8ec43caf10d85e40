/*
 * The splash screens are stepped one frame at a time on a paused choreographer. A screen is
 * recognised by the logo view's drawable, or by the activity itself once that view is gone, and
 * each screen is drawn every sixth frame. The last drawing is saved whenever the screen changes.
 * After LogoActivity finishes, the test builds the activity it started and calls V2_openShare as
 * Lua would. It then reads the send intent out of the chooser or, when no chooser opened, the text
 * Lua received.
 */
package com.mirolia.ul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eclipsesource.json.Json;
import com.mirolia.game.LuaBridge;
import com.mob.MobSDK;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The start (README): launches the app as Android would, then does the game's Lua side's part, a share request
// made of the JSON in -Dshare. Prints each step and writes a PNG of each screen under target/.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("application")) {
			System.out.println("  application: " + item.msg);
		}

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mirolia.ul");
		System.out.println("Launcher: " + launch.getComponent().getClassName());
		// With the choreographer paused, frames fire only as idleFor moves the main looper's
		// clock, so animation time follows the loop below.
		ShadowChoreographer.setPaused(true);
		// setup() runs create, start and resume and makes the window visible, so the splash starts
		// its first logo at once.
		Activity logo = Robolectric.buildActivity(LogoActivity.class, launch).setup().get();
		// One frame a step, so that the animations run on Robolectric's clock as on a device
		int logoId = CPResourceUtil.getId(logo, "logo");
		Object shown = null;
		String name = null;
		Bitmap picture = null;
		int logos = 0;
		// The 1000-frame cap ends the loop even if the activity never finishes.
		for (int frame = 0; frame < 1000 && !logo.isFinishing(); frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			ImageView logoView = logo.findViewById(logoId);
			// Once the content no longer holds a view with the "logo" id, as under the third-party
			// splash, the activity stands as the key, so that whole phase counts as one screen.
			Object now = logoView != null ? logoView.getDrawable() : logo;
			if (now != shown) {
				// Saves the last drawing of the screen that just ended, under that screen's name,
				// before the name changes; on the first change the picture is still null and
				// nothing is written.
				save(picture, name);
				shown = now;
				name = logoView != null ? "logos/ul_logo" + (++logos) : "third-party splash";
				System.out.println("At " + SystemClock.uptimeMillis() + " ms, screen: " + name);
			}
			// Draws only every sixth frame, so a saved picture can be up to five frames older than
			// the change that triggers its save.
			if (frame % 6 == 0) {
				picture = draw(logo);
			}
		}
		save(picture, name);
		// Sleeps in real time and drains the main looper, for up to 50 × 100 ms = 5 s, until a
		// toast has been posted.
		for (int wait = 0; wait < 50 && ShadowToast.getLatestToast() == null; wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Toast (doCop): " + ShadowToast.getTextOfLatestToast());
		System.out.println("sdkId: " + CommonTool.sdkId);

		// Reads the intent LogoActivity started, which names the next activity to build.
		Intent next = shadowOf(logo).getNextStartedActivity();
		System.out.println("LogoActivity finished: " + logo.isFinishing() + "; started: " + next.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> game = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity app = Robolectric.buildActivity(game, next).setup().get();
		// Runs one second of main-looper time so that work posted during the game activity's
		// startup has run before its screen is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		save(draw(app), "game");
		System.out.println("MobSDK.init: appKey=" + MobSDK.appKey + " appSecret=" + MobSDK.appSecret);

		// This default share is used when no -Dshare system property is given.
		String share = System.getProperty("share", "{\"title\":\"A\",\"content\":\"B\",\"imagePath\":\"src/main/assets/logos/ul_logo1.png\",\"url\":\"http://localhost/x\"}");
		System.out.println("Lua: V2_openShare(" + share + ")");
		CommonShareSDK.V2_openShare(Json.parse(share));
		// Null when the share opened nothing; the result then went to the Lua side instead.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		if (chooser != null) {
			// This typed getParcelableExtra needs API 33 or later.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
			System.out.println("Share chooser: " + chooser.getAction() + " title=" + chooser.getStringExtra(Intent.EXTRA_TITLE));
			System.out.println("  subject=" + send.getStringExtra(Intent.EXTRA_SUBJECT));
			System.out.println("  text=" + send.getStringExtra(Intent.EXTRA_TEXT).replace("\n", " | url="));
			System.out.println("  image=" + send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class));
		} else {
			System.out.println("No chooser; Lua side received: " + LuaBridge.lastText);
		}
	}

	private static Bitmap draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// The window draws nothing here: give the picture the clock's time, so that a fade is drawn as far as it has run
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// Robolectric's animation runner keeps a view that was removed mid-animation on top: a device drops it
		((ViewGroup) activity.findViewById(android.R.id.content)).clearDisappearingChildren();
		// The decor must already be laid out, because createBitmap throws for a width or height of
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void save(Bitmap bitmap, String name) throws Exception {
		if (bitmap == null) {
			return;
		}
		// Each run of non-word characters becomes "-": "logos/ul_logo1" is written to
		// target/screen-logos-ul_logo1.png. The target directory must already exist.
		String file = "target/screen-" + name.replaceAll("\\W+", "-") + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file);
	}
}
