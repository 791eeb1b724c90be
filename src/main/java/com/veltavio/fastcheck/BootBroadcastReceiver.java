/*
 * Starts the app after the device boots: for a BOOT_COMPLETED broadcast it launches
 * SplashActivity, and any other action is only logged.
 */
package com.veltavio.fastcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {  
  
	   
	    @Override  
	    public void onReceive(Context context, Intent intent) {  

	    	Log.i("com.veltavio", "-------onReceive---->" + intent.getAction());
	       if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
	    	   Log.i("com.veltavio", "-------onReceive---->" + intent.getAction());
	    	   Intent mainActivityIntent = new Intent(context, SplashActivity.class);
	    	   // A receiver's context is not an activity, so NEW_TASK is required to start an
	    	   // activity from here.
	    	   mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	   context.startActivity(mainActivityIntent);
	       }
	    }  
}
