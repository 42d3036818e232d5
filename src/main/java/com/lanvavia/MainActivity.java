/*
 * Hosts the app's web content in one WebView, with JavaScript and DOM storage on and the cache
 * off. onCreate loads the launching Intent's "url" extra, or HttpProtocal.URL without one, and
 * registers with GCM. WebClient shows mProgressBar between page start and finish. A static
 * _instance lets other code reach the live activity, for example to call getLoadingDialog, which
 * offers a URL to load behind an OK button. Back walks the WebView history before asking to exit,
 * and the options menu opens SettingActivity.
 */
package com.lanvavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;

public class MainActivity extends Activity {
	/**
	 * Set on every onCreate and cleared when that instance is destroyed; null when no MainActivity
	 * lives.
	 */
	private static MainActivity _instance; 
	public static MainActivity getInstance() {
		return _instance;
	}
	
	/**
	 * IntroActivity starts this activity with no extras, so from the splash it always loads
	 * HttpProtocal.URL.
	 */
	private String mURL = null;
	
	private WebView mWebView = null; 
	private ProgressBar mProgressBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		_instance = this;
		
		mWebView = (WebView)findViewById(R.id.webView);
		mURL = getIntent().getStringExtra("url");
		mProgressBar = (ProgressBar)findViewById(R.id.pro);
		
		// With a WebViewClient set, links open inside this WebView rather than in another app;
		// ChromeClient gets the same progress bar and view.
		mWebView.setWebViewClient(new WebClient());
        mWebView.setWebChromeClient(new ChromeClient(this, mProgressBar, mWebView));
        
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        
        WebSettings set = mWebView.getSettings();
        set.setJavaScriptEnabled(true);
        // Every load goes to the network instead of reusing cached pages.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);
        set.setPluginState(WebSettings.PluginState.ON_DEMAND);
        set.setSupportMultipleWindows(false);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setDomStorageEnabled(true);
        set.setSaveFormData(true);
        set.setUseWideViewPort(true);
        
        if(mURL == null)
        	mURL = HttpProtocal.URL;
        
        mWebView.loadUrl(mURL);
        
        // Runs on every onCreate, so each recreation, such as a rotation, requests registration
        // again.
        GCMRegist();
	}
	private void GCMRegist()
	{
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        GCMRegistrar.register(this, Preferences.GCM_SENDER_ID);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An older instance destroyed after a newer onCreate must not clear the newer reference.
		if(_instance == this)
			_instance = null;
		GCMIntentService.isRunning = false;
		// An IllegalArgumentException from GCMRegistrar.onDestroy is ignored so destruction still
		// completes.
		try {
			GCMRegistrar.onDestroy(MainActivity.this);
		} catch (IllegalArgumentException e) {
			
		}
	}
	
	/**
	 * The one way into SettingActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the item id, and onOptionsItemSelected matches on it.
		menu.add(Menu.NONE, R.string.action_settings, Menu.NONE, R.string.action_settings);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.string.action_settings) {
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Keeps the last dialog so a new getLoadingDialog call dismisses one still showing, leaving at
	 * most one on screen.
	 */
	AlertDialog alert1 = null;
	 /**
	  * OK loads url into mWebView; Cancel's empty listener just lets the button's default
	  * dismissal close the dialog.
	  */
	 public void getLoadingDialog(String msg, final String url) {
		 AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MainActivity.this);
		 alert_confirm.setMessage(msg).setPositiveButton("확인",
		 new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 mWebView.loadUrl(url);
			 }
		 });
		 
		 alert_confirm.setNegativeButton("취소",
		 new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
			 }
		 });
		 
		 if(alert1 != null && alert1.isShowing()) {
			 alert1.dismiss();
		 }
		 alert1 = alert_confirm.create();
		 alert1.show();
		}
	 
	private class WebClient extends WebViewClient {
		 public static final String INTENT_PROTOCOL_START = "intent:";
	     public static final String INTENT_PROTOCOL_INTENT = "#Intent;";
	     public static final String INTENT_PROTOCOL_END = ";end;";
	     public static final String INTENT_PROTOCOL_END1 = ";end";
	     public static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";

	     public static final String INTENT_PROTOCOL_SCHEME = "scheme=";
	     public static final String INTENT_PROTOCOL_SCHEME_END = ";package=";
	     public static final String INTENT_PROTOCOL_SCHEME_END1 = "package=";
	     
	    private String prevUrl;
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) { 
	   	    // The superclass returns false, which lets the WebView load every URL itself.
	   	    return super.shouldOverrideUrlLoading(view, url);
	    }  
	    
	   	 @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
			
			super.onPageFinished(view, url);
		}
		
	}
	@Override
	public void onBackPressed() { 
		  // Only at the first history entry does Back ask to exit; setCancelable(false) forces a
		  // choice between the two buttons.
		  if ( mWebView.canGoBack() ) { 
		   mWebView.goBack(); 
		  } 
		  else { 
			  AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MainActivity.this);
				alert_confirm.setMessage("앱을 종료 하시겠습니까?").setCancelable(false).setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 finish();
				 }
				}).setNegativeButton("취소",
				new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
				 }
				});
				AlertDialog alert = alert_confirm.create();
				alert.show();
		   
		  } 
	}
}
