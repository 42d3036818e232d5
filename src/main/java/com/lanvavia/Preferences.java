/*
 * Static helpers over the default SharedPreferences, plus constants for store type, ad settings
 * and the GCM sender id. Each setter writes one key and saves with commit(), which writes on the
 * calling thread before returning. Each getter supplies its own default when the key is absent,
 * for instance null for user_token, -1 for user_no and true for message_alarm. SettingActivity
 * reads message_alarm to set its toggle and user_token to decide between sending a saved token and
 * asking GCM to register.
 */
package com.lanvavia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.security.auth.x500.X500Principal;

public class Preferences {
	//마켓타입 변수 
	/*
	 * google 구글
	 * tstore 티스토어
	 */
	public static final String STORE_TYPE = Preferences.STORE_GOOGLE;
	public static final String STORE_TSTORE = "tstore";
	public static final String STORE_GOOGLE = "google";
	
	//광고 타입
	public static int nWillShowAdInterstitial = 2;
	public static int nWillShowAdBanner = 1;
	
	//구글 GCM 번호 
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * commit blocks the calling thread until the value is written, so a get right after sees it.
	 */
	public static void setShortCut(Context context, boolean bBool) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = shrdPref.edit();
		editor.putBoolean("shortcut", bBool);
		editor.commit();
	}
	
	public static boolean getShortCut(Context context) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bShortCut = shrdPref.getBoolean("shortcut", false);
		return bShortCut;
	}
	
	public static void setUserToken(Context context, String token) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = shrdPref.edit();
		editor.putString("user_token", token);
		editor.commit();
	}
	
	public static String getUserToken(Context context) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		// null means no token was saved; SettingActivity treats null and an empty string alike and
		// then requests GCM registration.
		String strToken = shrdPref.getString("user_token", null);
		return strToken;
	}

	public static void setUserNo(Context context, int nNo) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = shrdPref.edit();
		editor.putInt("user_no", nNo);
		editor.commit();
	}
	
	public static int getUserNo(Context context) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 is what callers get when no user number was ever saved.
		int nNo = shrdPref.getInt("user_no", -1);
		return nNo;
	}

	public static void setUserGen(Context context, String gen) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = shrdPref.edit();
		editor.putString("user_gen", gen);
		editor.commit();
	}
	
	public static String getUserGen(Context context) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored "M" and an unset value read the same.
		String strGen = shrdPref.getString("user_gen", "M");
		return strGen;
	}
	
	public static void setMessageByOffScreen(Context context, boolean bByOffScreen) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = shrdPref.edit();
		editor.putBoolean("message_offscreen", bByOffScreen);
		editor.commit();
	}

	public static boolean getMessageByOffScreen(Context context) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when the key is missing.
		boolean bByOffScreen = shrdPref.getBoolean("message_offscreen", true);
		return bByOffScreen;
	}

	public static void setMessageAlarm(Context context, boolean bAlarm) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = shrdPref.edit();
		editor.putBoolean("message_alarm", bAlarm);
		editor.commit();
	}
	
	public static boolean getMessageAlarm(Context context) {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so on a fresh install SettingActivity's toggle starts checked.
		boolean bAlarm = shrdPref.getBoolean("message_alarm", true);
		return bAlarm;
	}
	
	/**
	 * X500Principal parses this name when the class loads, and it would throw
	 * IllegalArgumentException there if the name were malformed.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
}
