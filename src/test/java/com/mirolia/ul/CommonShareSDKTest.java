/*
 * Drives a share the way the game's Lua side would. It creates LogoActivity first, so that the
 * config exists when GameActivity's initSDKs starts the modules, and checks that the share module
 * passed its keys to MobSDK. Then it sends three share requests and checks either the send intent
 * inside the chooser or the failure text Lua received.
 */
package com.mirolia.ul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.eclipsesource.json.Json;
import com.mirolia.game.GameActivity;
import com.mirolia.game.LuaBridge;
import com.mob.MobSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonShareSDKTest {

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees only the activity
	 * its own share started; with no chooser, the result is null.
	 */
	private static Intent sharedBy(Activity game, String params) {
		CommonShareSDK.V2_openShare(Json.parse(params));
		Intent chooser = shadowOf(game).getNextStartedActivity();
		return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
	}

	@Test
	public void gameStartsShareThatOpensChooserOrTellsLua() {
		Robolectric.buildActivity(LogoActivity.class).create();
		Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertEquals("demoAppKey", MobSDK.appKey);
		assertEquals("demoAppSecret", MobSDK.appSecret);

		// With every field given, title becomes the subject, content and url are joined by a
		// newline, and the image path becomes a file Uri.
		Intent send = sharedBy(game, "{\"title\":\"A\",\"content\":\"B\",\"imagePath\":\"/tmp/a.png\",\"url\":\"http://localhost/x\"}");
		assertEquals("A", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("B\nhttp://localhost/x", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file:///tmp/a.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

		// With only an image, the subject and text come from the configured defaults shown in the
		// expected values.
		send = sharedBy(game, "{\"imagePath\":\"/tmp/a.png\"}");
		assertEquals("星河工作室", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("星河工作室游戏好好玩\nhttp://www.starriver.example", send.getStringExtra(Intent.EXTRA_TEXT));

		// Without imagePath, no chooser opens and Lua is told the share failed, with code -1.
		assertNull(sharedBy(game, "{\"title\":\"A\"}"));
		assertEquals("{\"cmd\":\"ShareResult\",\"params\":{\"code\":-1,\"msg\":\"图片分享失败\"}}", LuaBridge.lastText);
	}
}
