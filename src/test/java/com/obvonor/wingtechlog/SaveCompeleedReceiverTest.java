/*
 * Sends the save-completed broadcast through the application and checks that the receiver sets
 * persist.obvonor.savelogs to "5" and that the last broadcast it sends out is the
 * interupt-completed action.
 */
package com.obvonor.wingtechlog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveCompeleedReceiverTest {

    @Test
    public void completedSaveSetsTheUploadStateAndTellsAllUsers() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.obvonor.savelogs.completed"));
        // Idling the looper delivers the broadcast to the receiver before the property and the
        // sent intents are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("5", SystemProperties.get("persist.obvonor.savelogs"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.obvonor.interupt.completed", sent.get(sent.size() - 1).getAction());
    }
}
