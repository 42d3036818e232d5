/*
 * Handles push messages, token registration and notification taps for the app, sharing state
 * through static fields. When a message arrives, showMessage stores its text in descript and its
 * URL in mUrl. If MainActivity is in front, the message goes to the handler, which asks
 * MainActivity to show it. Otherwise the code posts a text or big-picture notification under id
 * 7790, whose tap sends a broadcast. showUrl later reads mUrl to reopen MainActivity and clears
 * that notification. A new registration token is sent to the server first and is stored locally
 * only after the server reports success.
 */
package com.lanvavia;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Set in onRegistered and showMessage and read by the handler, callAlram and the registration
	 * result handler, so one of those entry points must run before the others use it.
	 */
	private static  Context _context;
	private static final String TAG = "trace";
	/**
	 * Text of the latest message, kept so the handler can show it after showMessage returns.
	 */
	private String descript;
	/**
	 * Static so the static showUrl, called from a broadcast receiver, can reach the URL of the
	 * latest push; each new push overwrites it.
	 */
	public static String mUrl;
	public static boolean isRunning = false;
	public static boolean isAutoMessageView = false;
	public static boolean isAutoMyProfile = false; 
	public static boolean isAutoMeeting = false; 
	public static boolean isAutoWhoList = false; 
	public static boolean isAutoRealTimeMeeting = false; 
	public static boolean isAutoRealTimeMeeting2 = false; 
	
	/**
	 * Written by ImageDownLoader on its background thread and read by handler case 2, which is
	 * posted only after the download finishes.
	 */
	Bitmap bitmapPushImage;
	
	/**
	 * Passes the sender ID to the GCM base class, which uses it when registering this device.
	 */
	public GCMIntentService() {
		super(Preferences.GCM_SENDER_ID);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only the RECEIVE action is handled; any other action is ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            showMessage(context,intent);
        }
	}

	@Override
	protected void onError(Context context, String msg) {
		Log.d(TAG,"onError!! "+msg);
	}

	@Override
	protected void onRegistered(Context context, final String regID) {
		//Token Save to Server, then Local once the server has it
		_context = context;
		// An unchanged token skips the upload. The token is saved only in the result handler,
		// which runs only when the server answers with result true, so a failed upload is retried
		// at the next registration.
		if(!regID.equals(Preferences.getUserToken(_context)))
		{
			HttpProtocal hp = new HttpProtocal(context);
			// With loading off, HttpProtocal shows neither the error alert nor the retry dialog,
			// which would need a window this service does not have.
			hp.setShowLoading(false);
			hp.addParam("token",regID);
			// Bound to the main looper because HttpProtocal sends its result from a worker thread.
			hp.setResultHandler(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Preferences.setUserToken(_context, regID);
				}
			});
			hp.callBackHttp("set.gcm");
		}		
	}

	@Override
	protected void onUnregistered(Context context, String regID) {
		Log.d(TAG,"onUnregistered!! "+regID);
	}
	
	private Handler handler = new Handler()
	{
    	@Override
		public void handleMessage(Message msg) {
			// What 1 hands the message to the visible MainActivity; what 2 posts the big-picture
			// notification once a downloaded image is ready.
			switch (msg.what) {
			case 1:
					// MainActivity.getInstance() can be null by the time the message is handled,
					// so the call is skipped then.
					if(MainActivity.getInstance() != null)
					{
						MainActivity.getInstance().getLoadingDialog(descript, mUrl);
					}
				break;
			case 2:
				
				 NotificationManager notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
                 // The tap sends a broadcast with this action, not an activity intent; request
                 // code 0 and no flags.
                 PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0, new Intent("com.lanvavia.webchange.receive.message"), 0);
                 Notification notification = new Notification.BigPictureStyle(
                     new Notification
                                         .Builder(_context)
                                         .setContentTitle(getResources().getString(R.string.app_name))
                                         .setContentText(descript)
                                         .setSmallIcon(R.drawable.ic_launcher)
                                         .setLargeIcon(
                                             BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)
                                         )
                         )
                         .bigPicture(bitmapPushImage)
                         .setBigContentTitle(getResources().getString(R.string.app_name))
                         .setSummaryText(descript)
                         .build();
                 notification.when = System.currentTimeMillis();
                 notification.setLatestEventInfo(_context, getResources().getString(R.string.app_name), descript, pendingIntent);
                 // The same id 7790 as the other paths, so this replaces any notification already
                 // shown.
                 notificationManager.notify(7790, notification);
                 
				break;

			default:
				break;
			}
        	
        }
    };
	
	/**
	 * Does not return the bitmap: the download fills bitmapPushImage and then posts handler case
	 * 2.
	 */
	private void getBitmapFromURL(String src) {
   	
    	ImageDownLoader imageLoader = new ImageDownLoader();
    	imageLoader.strUrl = src;
     	imageLoader.execute(null,null,null);
    }
	
	 private class ImageDownLoader extends AsyncTask<Void, Void, Void> {
		 	public String strUrl;
	        
	        @Override
	        protected Void doInBackground(Void... params) {
	            HttpURLConnection connection = null;
	            
	            try {
	                URL url = new URL(strUrl);
	                connection = (HttpURLConnection) url.openConnection();
	                connection.setDoInput(true);
	                connection.connect();
	                InputStream input = connection.getInputStream();
	                // decodeStream returns null when the data is not an image, so the notification
	                // is then built without a picture.
	                bitmapPushImage = BitmapFactory.decodeStream(input);
	               
	            } catch(IOException e) {
	                e.printStackTrace();
	            }finally
	            {	
	            	if(null!= connection)
	            		connection.disconnect();
	            }
	            
	            return null;
	        }
	 
	        @Override
	        protected void onPostExecute(Void result) {
	            // Runs on the UI thread after the download and posts case 2 even when the download
	            // failed.
	            handler.sendEmptyMessage(2);
	        }
	    }
	 
	 /**
	  * Reads the extras "url", "alert_msg", "type" and "img"; any failure, including a missing
	  * extra, is caught below and leaves no notification.
	  */
	 private void showMessage(Context context,Intent intent)
	 {
		 	_context = context;
		 	try
		 	{
			 	String msg_url = intent.getExtras().getString("url");
				// Default text used when the message carries no alert_msg.
				descript = "알림";
				if(intent.hasExtra("alert_msg"))
				{
					descript = intent.getExtras().getString("alert_msg");					
				}
				mUrl = msg_url;
				
				String topActName;
				// Both helpers return the class name of the top activity in the first running
				// task, or null when no task is listed.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
					topActName = getForegroundActivity(_context);
				}else{
					topActName = getActivePackagesCompat(_context);
				}

				// A null topActName never equals the class name, so an unknown foreground leads to
				// the notification path.
				if(MainActivity.class.getName().equals(topActName))
				{
					handler.sendEmptyMessage(1);
				}
				else
				{	
					// If "type" is missing, getString returns null and equals throws; the outer
					// catch then drops the message. Any value other than "text" gets the picture
					// notification.
					if(intent.getExtras().getString("type").equals("text"))
					{
						NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.lanvavia.webchange.receive.message"), 0);
						Notification notification = new Notification();
						notification.icon = R.drawable.ic_launcher;
						notification.tickerText = descript;
						notification.when = System.currentTimeMillis();
						notification.setLatestEventInfo(context, getResources().getString(R.string.app_name), descript, pendingIntent);
						notificationManager.notify(7790, notification);
					}	
					else
					{
						// The image is fetched inline while the message is handled; if the fetch
						// fails, remote_picture stays null and the notification is still posted
						// without the picture.
						Bitmap remote_picture = null;
						try {
							InputStream in = (InputStream)new URL(intent.getExtras().getString("img")).getContent();
							remote_picture = BitmapFactory.decodeStream(in);
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
					    notiStyle.setBigContentTitle(getResources().getString(R.string.app_name));
					    notiStyle.setSummaryText(descript);
					    notiStyle.bigPicture(remote_picture);
					    
					    PendingIntent contentIntent = PendingIntent.getBroadcast(_context, 0, new Intent("com.lanvavia.webchange.receive.message"), 0);
					    // setAutoCancel removes this notification when it is tapped; the text path
					    // instead relies on showUrl cancelling id 7790.
					    Notification myNotication = new NotificationCompat.Builder(this)
					              .setSmallIcon(R.drawable.ic_launcher)
					              .setAutoCancel(true)
					              .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
					              .setContentIntent(contentIntent)
					              .setContentTitle(getResources().getString(R.string.app_name))
					              .setContentText(descript)
					              .setStyle(notiStyle)
					              .build();
					    
					    myNotication.when = System.currentTimeMillis();
					    
					    NotificationManager notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
				        notificationManager.notify(7790, myNotication);
					}	
					
					// Sound or vibration happens only on the notification path, not when
					// MainActivity is in front.
					callAlram();
				}	
		 	}catch(Throwable e)
	 		{
	 			e.printStackTrace();
	 		}
	 }
	 
	 
	 /**
	  * Plays the default notification sound in normal ringer mode and vibrates for 500 ms in
	  * vibrate mode; silent mode does nothing.
	  */
	 private void callAlram()
	 {
		try 
		{	 
			AudioManager am = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
	 		
	 		if(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
	 		{
	 			Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(_context, RingtoneManager.TYPE_NOTIFICATION);
	 		    Ringtone rt = RingtoneManager.getRingtone(_context, soundUri);
	 		    
	 		    	// Both can be null when no default notification sound is set.
	 		    	if(rt != null && soundUri != null)
	 		    		rt.play();
	 		}
	 		else if(am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
	 		{
	 			Vibrator vibrator = (Vibrator)_context.getSystemService(Context.VIBRATOR_SERVICE);
		 		vibrator.vibrate(500);
	 		}
	 		
	 	}catch(Throwable e)
	 	{
	 		e.printStackTrace();
	 	}
	 	
	 }
	 
	 public static boolean isScreenOn(Context context){
		    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		    return pm.isScreenOn();
		}
	 
	 public static  String runActivity(Context context)
	 {
		 // get(0) throws when no running task is returned; the value is the full ComponentName
		 // string, not just the class name.
		 String currentRunningActivityName = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.toString();
		 return currentRunningActivityName;
	 }
	 
	 /**
	  * Opens MainActivity at the last pushed URL by sending a one-shot PendingIntent at once, then
	  * removes notification 7790.
	  */
	 public static void showUrl(Context context)
	 {	
		 	isAutoMyProfile = false;
		 	
			PendingIntent pendingIntent; 
			Intent intent;
				
			intent = new Intent(context,MainActivity.class);
			intent.putExtra("url", mUrl);
			
			// CLEAR_TOP reuses a MainActivity already on the stack and finishes the activities
			// above it, instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			
			try {
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}			
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(7790);
	 }
	 
	 /**
	  * Used on newer releases; returns null when no task is listed.
	  */
	 private String getForegroundActivity(Context context) {
		    ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		    List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);

		    String ForegroundActivity = null;
		    if (rti.size() > 0) {
		        ActivityManager.RunningTaskInfo info = rti.get(0);
		        ForegroundActivity = info.topActivity.getClassName();
		    }

		    return ForegroundActivity;
		}
	 
	 /**
	  * Same lookup as getForegroundActivity, used on older releases.
	  */
	 private String getActivePackagesCompat(Context _c) {
			final ActivityManager mActityManager = (ActivityManager) _c.getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningTaskInfo> rti = mActityManager.getRunningTasks(1);
			final ComponentName cn= rti.size() > 0 ? rti.get(0).topActivity : null;
			String _currentActivityName = null;
			if (cn != null) {
				_currentActivityName = cn.getClassName();
			}
			return _currentActivityName;
		}
}
