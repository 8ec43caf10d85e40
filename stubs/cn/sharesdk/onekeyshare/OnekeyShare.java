// Stand-in for the share service's panel: hands title, text, url and image on to Android's share chooser.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {

	private String title;
	private String text;
	private String imagePath;
	private String url;

	/**
	 * Empty in this stub, unlike ShareSDK's OnekeyShare, which makes authorization skip the
	 * platform app's single sign-on.
	 */
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	// The chooser has no place for the title's link, the site or its link.
	public void setTitleUrl(String titleUrl) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/*");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		context.startActivity(Intent.createChooser(send, title));
	}
}
