/*
 * Shows the splash image, then hands over to MainActivity. onCreate checks connectivity. Offline,
 * it posts message 0, whose dialog closes the screen. Otherwise it asks HttpProtocal for
 * "main.info", and a reply's "img" URL is fetched by ImageDownLoader on a worker thread into the
 * shared bitmapPushImage. Every path then reaches message 2, which shows that bitmap or bg_intro,
 * fades it in with R.anim.alpha and creates h to start run after 4000 ms. onBackPressed relies on
 * h to cancel that pending start.
 */
package com.lanvavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class IntroActivity extends Activity {

	private static final String EXTRA_KEY = "com.example.android.apis.app.LauncherShortcuts";
	Handler h;
	ImageView ivIntro;
	
	/**
	 * Written on ImageDownLoader's worker thread and read only in message 2, which onPostExecute
	 * posts after the write; stays null when the download or decode fails, and message 2 then
	 * falls back to bg_intro.
	 */
	Bitmap bitmapPushImage = null;

	/**
	 * finish() after startActivity drops the intro from the back stack, so Back in MainActivity
	 * never returns to it.
	 */
	Runnable run = new Runnable() {
		@Override
		
        public void run() {
			Intent startIntent = new Intent(IntroActivity.this, MainActivity.class);
			startActivity(startIntent);
			
            finish();
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		
		ivIntro = (ImageView) findViewById(R.id.ivIntro);
		
		// No request is made without a connection; the dialog's button is the only way out.
		if( !isNetworkStat(this) ) {
			handler.sendEmptyMessage(0);
			return;
		}

		HttpProtocal hp = new HttpProtocal(this);
		hp.setShowLoading(false);
		hp.setResultHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // getBoolean and getString throw JSONException for a missing or mistyped key; the
                // catch turns that into message 2 so the intro still advances.
                JSONObject jsonObj = (JSONObject) msg.obj;
                try {
					// A true "result" with an "img" starts the download that leads to message 2; a
					// reply without an "img" goes to message 2 at once and shows bg_intro.
					if( jsonObj.getBoolean("result") ) {
						String strPushImg = jsonObj.getString("img");
						getBitmapFromURL(strPushImg);
					}
				} catch (Exception e) { handler.sendEmptyMessage(2); }
            }
        });
		// A false "result" shows bg_intro too.
		hp.setErrorHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handler.sendEmptyMessage(2);
			}
		});
		hp.callBackHttp("main.info");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// h exists only after message 2 was handled; removing the callback stops the delayed start
		// of MainActivity once the user has backed out. Message 2 schedules nothing after that.
		if( h != null ) {
			h.removeCallbacks(run);
		}
	}
	
	/**
	 * Returns at once; message 2 follows later from onPostExecute on the main thread.
	 */
	private void getBitmapFromURL(String src) {
		ImageDownLoader d = new ImageDownLoader();
		d.strUrl = src;
		d.execute(null,null,null);			
	}
	
	 /**
	  * strUrl must be set before execute, because doInBackground reads it on the worker thread;
	  * each instance runs once.
	  */
	 private class ImageDownLoader extends AsyncTask<Void, Void, Void> {
		 public String strUrl;
		 
	    @Override
	    protected Void doInBackground(Void... params) {
	        HttpURLConnection connection = null;
	        try {
	            URL url = new URL(strUrl);
	            connection = (HttpURLConnection)url.openConnection();
	            connection.setDoInput(true);
	            connection.connect();
	            InputStream input = connection.getInputStream();
	            // decodeStream returns null for data it cannot decode, so the bitmap can stay null
	            // even without an exception.
	            bitmapPushImage = BitmapFactory.decodeStream(input);
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	        	// connection is null when new URL or openConnection threw; otherwise it is
	        	// released in every outcome.
	        	if( connection != null ) {
	        		connection.disconnect();
	        	}
	        }
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) { 
	    	// Runs after a caught IOException as well, so the screen moves on whether or not an
	    	// image arrived.
	    	handler.sendEmptyMessage(2);
	    }
	}
		
	/**
	 * What 0 shows a network error that cannot be cancelled and closes this screen; what 2 shows
	 * the image and, unless the user has backed out, schedules run.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(IntroActivity.this);
				alert_confirm.setMessage("서버와 통신할 수 없습니다.\nWIFI나 데이터 네트워크를 확인해주세요.").setCancelable(false).setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 finish();
				 }
				});
				
				AlertDialog alert = alert_confirm.create();
				alert.show();
			} 
			else if(msg.what==2){
					if( bitmapPushImage != null )
						ivIntro.setImageBitmap(bitmapPushImage);
					else
						ivIntro.setBackgroundResource(R.drawable.bg_intro);

					Animation anim;
					anim = AnimationUtils.loadAnimation(IntroActivity.this, R.anim.alpha);
					ivIntro.startAnimation(anim);
					
					// A new Handler on each message 2; onBackPressed removes run only from this
					// latest one.
					h = new Handler();
					if( !isFinishing() )
						h.postDelayed(run, 4000);
			}
		}
	};
	
	/**
	 * True when the mobile, Wi-Fi or WiMAX network is connected.
	 */
	public boolean isNetworkStat(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
         
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        boolean bWimax = false;
        
        // bWimax stays false on devices that report no WiMAX network.
        NetworkInfo wimax = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        if( wimax != null ) {
        	bWimax = wimax.isConnected(); 
        }
        
        boolean bNoNetwork = false;
        
        // Without a mobile radio the answer rests on Wi-Fi and WiMAX alone; e.g. mobile off and
        // Wi-Fi connected gives bNoNetwork false, so the method returns true.
        if( mobile != null ) {
        	bNoNetwork = !mobile.isConnected() && !wifi.isConnected() && !bWimax;
        } 
        else {
        	bNoNetwork = !wifi.isConnected()&&!bWimax; 
        }

        return !bNoNetwork;
    }
}
