// Stand-in for the game engine's bridge to its Lua side: logs the text it gets and keeps it.
package com.mirolia.game;

import android.util.Log;

public class LuaBridge {

	public static String lastText;

	public static void callLua(String text) {
		Log.d("lua", text);
		lastText = text;
	}
}
