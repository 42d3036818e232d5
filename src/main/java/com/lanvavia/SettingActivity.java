/*
 * Lets the user turn push alarms on and off with one toggle. onCreate sets the toggle from the
 * message_alarm preference and writes that value back. The text is black when the toggle is on and
 * red when it is off. Each click stores the new state. Turning alarms on sends the saved GCM token
 * with "set.gcm", or requests GCM registration when no token is saved; turning them off sends the
 * token with "update.gcm.status".
 */
package com.lanvavia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;

public class SettingActivity extends Activity {
	private static SettingActivity _instance; 
	public static SettingActivity getInstance() {
		return _instance;
	}
	private String mURL = null;
	
	private WebView mWebView = null; 
	private ProgressBar mProgressBar = null;
	private final Handler handler = new Handler();
	private Button mHomeBtn;
	private Button mReloadBtn;
	private Button mPrevBtn;
	private Button mNextBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		_instance = this;
		final ToggleButton tb = (ToggleButton)findViewById(R.id.toggleButton1);
		
		// The toggle mirrors the stored value, so the write below stores what was just read; on
		// first run that saves the default true.
		if (Preferences.getMessageAlarm(_instance))
				{
			tb.setChecked(true);
				}else{
			tb.setChecked(false);	
		}
		// 토글이 체크가 되었으면 푸시를 수신한다.
		if(tb.isChecked())
		{
			Preferences.setMessageAlarm(
					_instance, true);	
			tb.setTextColor(Color.BLACK);
		}else{ //토글이 되어있지 않으면 푸시를 수신하지않는다.
			Preferences.setMessageAlarm(
					_instance, false);
			tb.setTextColor(Color.RED);
		}
		// ToggleButton flips its state before click listeners run, so isChecked here is the new
		// state.
		tb.setOnClickListener(new View.OnClickListener() { // 토글 클릭 시
			
			@Override
			public void onClick(View v) {
				
				if(tb.isChecked()) //토글이 되어있으면 푸시수신
				{
					Preferences.setMessageAlarm(
							_instance, true);
					setToken();
					tb.setTextColor(Color.BLACK);
				}else{ //토글이 되어있지 않으면 푸시를 수신하지않는다. 
					Preferences.setMessageAlarm(
							_instance, false);
					updateToken();
					tb.setTextColor(Color.RED);
				}
				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(_instance == this)
			_instance = null;
	}
	
	private void GCMRegist()
	{
		   // 단말이 통신 가능한 환경인지 체크한다.
	    GCMRegistrar.checkDevice(this);

	    // 매니페스트 파일을 참조하여 단말에 자신이 등록되는지 체크한다.
	    GCMRegistrar.checkManifest(this);

	    // The returned id is not used; the token saved in Preferences decides whether to register.
	    GCMRegistrar.getRegistrationId(this);
		
	    // 저장된 토큰이 없으면 등록을 요청한다.
	    String token = Preferences.getUserToken(this);
	    
	    // An empty saved token counts as none and also triggers registration.
	    if (token == null || (token != null && token.equals(""))) {
	    	GCMRegistrar.register(this, Preferences.GCM_SENDER_ID);
	    }
	}

	
	 //Token 등록을 해줍니다.
	 private void setToken(){
		 
		 final String regID = Preferences.getUserToken(
				 _instance);
		 // Only a non-empty saved token is sent; null or "" goes to GCMRegist instead.
		 if (regID != null && (regID == null || !regID.equals("")) ) {
					HttpProtocal hp = new HttpProtocal(this);
					hp.setShowLoading(false);
					hp.addParam("token", regID);
					hp.callBackHttp("set.gcm");
			} else {
				GCMRegist();
			} 
	 
	 }
	 //Token 업데이트 해줍니다. 
	 private void updateToken()
	 {
		final String regID = Preferences.getUserToken(
				_instance);
		// Unlike setToken, the token is sent as read, without checking for null or empty.
		HttpProtocal hp = new HttpProtocal(this);
		hp.setShowLoading(false);
		hp.addParam("token", regID);
		hp.callBackHttp("update.gcm.status");
	 }
	 
	
}
