// Stand-in for the game's main activity (the host): starts the framework's SDK modules, shows a plain screen.
package com.mirolia.game;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.mirolia.ul.CommonBaseSdk;

public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonBaseSdk.initSDKs(this);
		TextView screen = new TextView(this);
		screen.setText("game");
		screen.setTextColor(Color.WHITE);
		screen.setBackgroundColor(Color.DKGRAY);
		setContentView(screen);
	}
}
