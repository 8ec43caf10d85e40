/*
 * Initializes the Mob share SDK from the "shareSDK" section of the shared config and opens a
 * one-key share panel when asked through V2_openShare. If the parameters lack an image path, no
 * panel is shown and a failure result with code -1 is sent through JsonRpcCall on
 * Lua_Cmd_ShareResult instead.
 */
package com.mirolia.ul;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.mob.MobSDK;

public class CommonShareSDK extends CommonBaseSdk{
	

	@Override
	public void SDKInit(String params) {
		// Needs sConfigJsonObject and sActivity to be set first; LogoActivity copies the config
		// into CommonBaseSdk during startup. Missing keys fall back to the placeholder defaults.
		JsonObject shareSdkJsonObj = GetJsonValObject(sConfigJsonObject, "shareSDK", null);
		String appKey = GetJsonVal(shareSdkJsonObj, "appKey", "11");
		String appSecret = GetJsonVal(shareSdkJsonObj, "appSecret", "1");
		MobSDK.init(sActivity, appKey, appSecret);
	}

	@Override
	public void onMPause() {
	}

	@Override
	public void onMResume() {
	}

	@Override
	public void onMDestroy() {
	}

	
	/**
	 * Title and content fall back to fixed defaults. An image path is required, and the url
	 * default is applied only once an image path exists.
	 */
	public static void V2_openShare(JsonValue parms){
		JsonObject _json = parms.asObject();
		if(_json != null){
			String title;
			JsonValue jsv =  _json.get("title");
			if(jsv != null){
				title = jsv.asString();
			}else{
				title = "星河工作室";
			}
			String content;
			jsv =  _json.get("content");
			if(jsv != null){
				content = jsv.asString();
			}else{
				content = "星河工作室游戏好好玩";
			}
			String url;
			String imagePath;
			jsv =  _json.get("imagePath");
			if(jsv != null){
				imagePath = jsv.asString();
				jsv =  _json.get("url");
				if(jsv != null){
					url = jsv.asString();
				}else{
					url = "http://www.starriver.example";
				}
				showShare(title, content, imagePath, url);
			}else{
				JsonObject jsonParms = new JsonObject();
				jsonParms.add("code", -1);
				jsonParms.add("msg", "图片分享失败");
				JsonRpcCall(Lua_Cmd_ShareResult, jsonParms);
			}
		}else{
			JsonObject jsonParms = new JsonObject();
			jsonParms.add("code", -1);
			jsonParms.add("msg", "分享失败");
			JsonRpcCall(Lua_Cmd_ShareResult, jsonParms);
		}
	}
	
	/**
	 * The one url is used as the title link, the site url and the share url; show attaches the
	 * panel to sActivity.
	 */
	public static void showShare(String title, String content, String imagePath, String url) {
		 OnekeyShare oks = new OnekeyShare();
		 oks.disableSSOWhenAuthorize(); 
		 oks.disableSSOWhenAuthorize();
		 oks.setTitle(title);
		 oks.setTitleUrl(url);
		 oks.setSite("ShareSDK");
		 oks.setSiteUrl(url);
		 oks.setText(content);
		 oks.setImagePath(imagePath);
		 oks.setUrl(url);
		 oks.show(sActivity);
	}




}
