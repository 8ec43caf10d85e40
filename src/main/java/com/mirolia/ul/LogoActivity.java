/*
 * Splash screen that runs first. It reads the JSON config from assets, passes it to CommonBaseSdk
 * and resolves the game activity class named by "main_activity". It then sets sdkId and starts
 * CommonTool.doCop on a background thread. Next it fades in numbered logo images from assets/logos
 * one by one. When the next image can't be loaded, it shows an optional third-party flash, then
 * starts the game activity and finishes itself.
 */
package com.mirolia.ul;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.eclipsesource.json.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;

public class LogoActivity extends Activity
{	
	
	private static String gameActivity = "";
	public static JsonObject sConfigJsonObject = null;
	/**
	 * Stays null if the config can't be read or Class.forName fails.
	 */
	private static Class<?> startActivity = null;
	/**
	 * Number of the logo being shown: set to 1 in onLoading and raised after each fade ends.
	 */
	private static int imgNum = 0;
	private static ImageView logoImage = null;
	private static String logoName = "";
	private static AlphaAnimation alphaAnimation = null;
	public static Activity mActivity = null;
	public static Activity _self = null;
	/**
	 * Read from the manifest meta-data "mm"; it picks the starting sdkId in initSDKid.
	 */
	private static boolean isMM = false;
	
	public static String packageName = "";
	
	
	/**
	 * Any failure (missing asset, missing key, unknown class) is only printed, so the static
	 * fields keep their earlier values.
	 */
	public void initStartActivity(){
		try
		{
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(CommonBaseSdk.configFileName), "UTF-8");
			sConfigJsonObject = JsonObject.readFrom(inputReader);
			inputReader.close();
			// CommonBaseSdk reads the config through its own static field, so the copy must happen
			// before SDK classes such as CommonShareSDK run SDKInit.
			CommonBaseSdk.sConfigJsonObject = sConfigJsonObject;
			
			gameActivity = sConfigJsonObject.get("main_activity").asString();
			startActivity = Class.forName(gameActivity);
		} catch (Exception e)
		{
        	e.printStackTrace();
		}
		
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d("ul", "LogoActivity.onCreate.");
		// Set before the background thread starts, because setdelayGetCop passes _self to doCop.
		_self = this;
		isMM = CommonTool.getMeta(_self, "mm");
		CommonLog.isLog = CommonTool.getMeta(_self, "isLog");
		packageName = getPackageName();
		
		// If reading the carrier name fails, the card type is marked as none and startup
		// continues.
		try{
			
			CommonLog.d("logoActivity", "运营商信息::"+CommonTool.getProvidersName(this));
		}catch(Exception e){
			CommonTool.cardType = CommonTool.CardType_NO;
			Log.e("starriver", "get sim card type err!"+e.getMessage());
		}
		
		// The config must load before the doCop thread reads sConfigJsonObject, and initSDKid must
		// run after isMM is read above.
		initStartActivity();
		initSDKid();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				setdelayGetCop(0);
			}
		}).start();
		
        onLoading(savedInstanceState);
  		
	}
    
	/**
	 * Runs doCop with the static config and activity; it always returns an empty string.
	 */
	public static String setdelayGetCop(final int count){
		CommonTool.doCop(sConfigJsonObject, _self);
	   	return "";
    }
	
	/**
	 * Posts to the main looper, so the caller may be an animation callback or any thread. The
	 * callback posts again so the switch also happens on the main thread if a third-party flash
	 * calls back from elsewhere. Finishing removes the splash from the back stack.
	 */
	public void mainThreadLooper()
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try
				{
					ICallback icb = new ICallback()
					{
						@Override
						public void doCallback()
						{
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Log.d("ul", "LogoActivity start game activity.");
									 //跳转到游戏主Activity，同时销毁LogoActivity
				    				Intent intent = new Intent();
				    				intent.setClass(LogoActivity.this, startActivity);
				    				startActivity(intent);
				    				LogoActivity.this.finish();
								}});
						}
					};
					//有第三方闪屏时先显示，结束后再跳转
					if(CommonBaseSdk.hasThirdFlash())
					{
						// The flash calls icb when it ends; otherwise icb runs at once.
						CommonBaseSdk.showThirdFlashWithCallback(icb, LogoActivity.this);
					}else{
						icb.doCallback();
					}										
				}catch(Exception e){
					e.printStackTrace();
				}				
			}
		});
	}
	
	/**
	 * Logos are named ul_logo1.png, ul_logo2.png and so on. The first fades in over 3300 ms and
	 * each later one over 2000 ms; the first missing file ends the sequence. Example: with two
	 * files present, imgNum goes 1, 2, 3, and loading ul_logo3.png fails, which calls
	 * mainThreadLooper.
	 */
	void onLoading(Bundle savedInstanceState) {
		
		logoName = "ul_logo";
        //去除窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//从资源文件中加载布局
        setContentView(CPResourceUtil.getLayoutId(LogoActivity.this, "logo"));
       //获取布局中定义的ImageView对象
        logoImage  = findViewById(CPResourceUtil.getId(LogoActivity.this, "logo"));
     
        //从asset加载闪屏图片
        AssetManager  assetManager = getAssets();
        
        imgNum = 1;
        
        if(!setLogoImage(assetManager, logoImage, logoName, imgNum))
         {
        	// With no first logo, the activity moves straight on to the flash or game step.
        	mainThreadLooper();           	   
           }
         else{
        	//设置闪屏图片显示动画
             alphaAnimation = new AlphaAnimation(0.1f,1.0f);
             alphaAnimation.setDuration(3300);
             logoImage.startAnimation(alphaAnimation);
              //图片显示结束之后加载其他图片
              alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                  	 
                 	@Override
                     public void onAnimationStart(Animation animation) {
                     }
                     
                   	@Override
                 	public void onAnimationRepeat(Animation animation) {
                 	}
                   	
                   	@Override
                   	 public void onAnimationEnd(Animation animation) {
                		 imgNum++;
                		 AssetManager assetManager = getAssets();
                		 
                		 if(!setLogoImage(assetManager, logoImage, logoName, imgNum))
                          {
                        	    mainThreadLooper();
                      		   
                         }
                		 else{
                			 // The same AlphaAnimation and its listener are reused, so every end
                			 // comes back here until an image is missing.
                			 alphaAnimation.setDuration(2000);
                    		 logoImage.startAnimation(alphaAnimation);
                		 }
                   	 }
                  });
          
         }
	}
	
	/**
	 * Scales by the larger of the two screen-to-bitmap ratios, so the image fills the screen and
	 * may overflow one side. Example: a 1080x1920 screen and a 540x1280 bitmap give 2.0 and 1.5,
	 * so the scale is 2.0 and the result is 1080x2560. Any exception, including a missing file or
	 * a null bitmap from an undecodable stream, returns false.
	 */
	public boolean setLogoImage(AssetManager assetManager, ImageView logoImage, String logoName, int imgNum ){
		String logoNameTmp = logoName + String.valueOf(imgNum) + ".png";
		try
        {// 直接通过资源文件名加载图片
        	InputStream in= assetManager.open("logos/" + logoNameTmp);
        	Bitmap bmp = BitmapFactory.decodeStream(in);
        	in.close();
            Matrix matrix = new Matrix();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            int bmpwidth = bmp.getWidth();
            int bmpHight = bmp.getHeight();
            float widthf = width / (float) bmpwidth;
            float heightf = height / (float) bmpHight;
            float size = (widthf>heightf?widthf:heightf);
            matrix.postScale(size, size);
            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmpwidth, bmpHight,matrix, true);
            logoImage.setImageBitmap(newBmp);
            return true;
        }
        catch(Exception e){
        	return false;
           }		
		
	}
	/**
	 * The manifest flag sets a default that marker files override. The mmsms file is checked last,
	 * so it wins when both files exist.
	 */
	public void initSDKid(){
		if (isMM) {
			CommonTool.sdkId= CommonTool.YD_MM;
		}else{
			CommonTool.sdkId= CommonTool.YD_AND;
		}
		CommonLog.d("isMM", String.valueOf(isMM));
		if (CommonTool.isFileExist(CommonTool.cmgcFilePath)){
			Log.i("file", "iscmgc");
			CommonTool.sdkId= CommonTool.YD_AND;
			CommonLog.d("isMM", "false");
		}
		if (CommonTool.isFileExist(CommonTool.mmsmsFilePath)){
			Log.i("file", "ismmsms");
			CommonTool.sdkId= CommonTool.YD_MM;
			CommonLog.d("isMM", "true");
		}
	}
}
