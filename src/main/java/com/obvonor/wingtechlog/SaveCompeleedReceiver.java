/*
 * Listens for the save-logs completed broadcast, records state 5 in persist.obvonor.savelogs and
 * rebroadcasts an interrupt-completed action to all users, which MainActivity's receiver turns
 * into a what-2 Handler message.
 */
package com.obvonor.wingtechlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

public class SaveCompeleedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent argIntent) {

		if ("com.obvonor.savelogs.completed".equals(argIntent.getAction()
				.toString())) {
			Log.e("SaveCompeleedReceiver",
					"now begin to set PERSIST_WT_UPLOAD_LOG to 5 in SaveCompeleedReceiver");
			SystemProperties.set("persist.obvonor.savelogs", "5");
			Intent intent = new Intent("com.obvonor.interupt.completed");
			context.sendBroadcastAsUser(intent, UserHandle.ALL);
		}
	}

}
