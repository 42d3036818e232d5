/*
 * Hands every received broadcast to GCMIntentService.showUrl, which opens the last pushed URL.
 */
package com.lanvavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMReceiver  extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		GCMIntentService.showUrl(context);
	}	
}
