/*
 * Resolves resource ids by name through Resources.getIdentifier against the context's own package,
 * so callers need no generated R class; a name that matches nothing gives 0.
 */
package com.mirolia.ul;

import android.content.Context;

//按名字查找应用包中的资源id
public class CPResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
