/*
 * Drives MainActivity under Robolectric. Each test seeds system properties, builds a fresh
 * activity whose buttons take their labels from those properties, clicks through the helpers and
 * then checks both the properties written and the labels shown. Every click is followed by idling
 * the main looper so that posted work has run before any assertion. The save tests also move the
 * looper clock forward to reach the activity's marker polling and its two-minute fallback.
 */
package com.obvonor.wingtechlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so the labels set from the device state are in place
     * before a test reads them.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String label(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resolves the expected text from resources, so the assertions follow the string table rather
     * than fixed literals.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main thread, so the following assertions see the
        // finished state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithLabelsFromTheDeviceState() {
        SystemProperties.set("persist.obvonor.startlog", "1");
        SystemProperties.set("persist.obvonor.qxdmlog.enable", "1");
        SystemProperties.set("persist.sys.ssr.download_mode", "1");
        SystemProperties.set("init.svc.tcpdump-warp", "running");
        MainActivity activity = open();

        assertEquals(text(R.string.start_ap_log_button_text), label(activity, R.id.ap_btn));
        assertEquals(text(R.string.stop_md_log_button_text), label(activity, R.id.md_btn));
        assertEquals(text(R.string.disable_dump_button_text), label(activity, R.id.ramdump_btn));
        assertEquals(text(R.string.stop_tcpdump_button_text), label(activity, R.id.tcpdump_btn));
        assertEquals(text(R.string.save_log_button_text), label(activity, R.id.save_btn));
        // At start only save is clickable, while upload and uninstall stay locked.
        assertTrue(activity.findViewById(R.id.save_btn).isClickable());
        assertEquals(text(R.string.start_uploader_button_text), label(activity, R.id.upload_btn));
        assertEquals(text(R.string.uninstall_pkg), label(activity, R.id.uninstallpkg));
        assertFalse(activity.findViewById(R.id.upload_btn).isClickable());
        assertFalse(activity.findViewById(R.id.uninstallpkg).isClickable());
        assertTrue(label(activity, R.id.version_tv).startsWith("Version:1.2"));
    }

    @Test
    public void apButtonFlipsTheApLog() {
        MainActivity activity = open();
        // With no property seeded, the AP button starts on the stop text; each click then flips
        // startlog between "1" and "0" and swaps the label.
        assertEquals(text(R.string.stop_ap_log_button_text), label(activity, R.id.ap_btn));

        click(activity, R.id.ap_btn);
        assertEquals("1", SystemProperties.get("persist.obvonor.startlog"));
        assertEquals(text(R.string.start_ap_log_button_text), label(activity, R.id.ap_btn));

        click(activity, R.id.ap_btn);
        assertEquals("0", SystemProperties.get("persist.obvonor.startlog"));
        assertEquals(text(R.string.stop_ap_log_button_text), label(activity, R.id.ap_btn));
    }

    @Test
    public void modemLogStartsOnlyAfterOkAndStopsAtOnce() {
        MainActivity activity = open();

        click(activity, R.id.md_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation dialog must appear before anything is written; cancelling leaves the
        // property unwritten, so the read falls back to "0".
        assertEquals(text(R.string.dialog_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", SystemProperties.get("persist.obvonor.qxdmlog.enable", "0"));
        assertEquals(text(R.string.start_md_log_button_text), label(activity, R.id.md_btn));

        click(activity, R.id.md_btn);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", SystemProperties.get("persist.obvonor.qxdmlog.enable"));
        assertEquals(text(R.string.stop_md_log_button_text), label(activity, R.id.md_btn));

        // Clearing the recorded dialog lets assertNull prove that stopping the modem log opens no
        // confirmation.
        ShadowDialog.reset();
        click(activity, R.id.md_btn);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("0", SystemProperties.get("persist.obvonor.qxdmlog.enable"));
        assertEquals(text(R.string.start_md_log_button_text), label(activity, R.id.md_btn));
    }

    @Test
    public void saveLocksTheButtonUntilTheDeviceWritesItsMarker() throws Exception {
        File marker = new File("/sdcard/savelog_complete");
        MainActivity activity = open();
        Button save = activity.findViewById(R.id.save_btn);

        click(activity, R.id.save_btn);
        // Save asks init to start the savelog_wt service through ctl.start and at once shows the
        // saving text with the button locked.
        assertEquals("savelog_wt", SystemProperties.get("ctl.start"));
        assertEquals(text(R.string.saveing_log_button_text), save.getText().toString());
        assertFalse(save.isClickable());
        // Ten seconds pass without a marker, so the button must still be locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(save.isClickable());

        // the device's save service writes the marker when it is done
        marker.getParentFile().mkdirs();
        try {
            // createNewFile returns true only when the file did not already exist, so the marker
            // seen by the activity is fresh.
            assertTrue(marker.createNewFile());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // The activity deletes the marker once it sees it, sends the savecomplete broadcast
            // and unlocks the button.
            assertFalse(marker.exists());
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            assertEquals("android.intent.action.savecomplete", sent.get(sent.size() - 1).getAction());
            assertEquals(text(R.string.save_log_button_text), save.getText().toString());
            assertTrue(save.isClickable());
        } finally {
            // Deleting the marker here keeps it from lingering when an assertion above fails.
            marker.delete();
        }
    }

    @Test
    public void saveUnlocksWhenNoMarkerComesInTwoMinutes() {
        MainActivity activity = open();
        Button save = activity.findViewById(R.id.save_btn);

        click(activity, R.id.save_btn);
        // 125 seconds is past the two-minute limit, so the button unlocks even though no marker
        // was ever written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertEquals(text(R.string.save_log_button_text), save.getText().toString());
        assertTrue(save.isClickable());
    }

    @Test
    public void ramdumpIsPutBackWhenTheKernelDoesNotTakeIt() {
        MainActivity activity = open();

        // With download_mode unset, the click enables ramdumps, sets the restart level and writes
        // download_mode "0".
        click(activity, R.id.ramdump_btn);
        assertEquals("1", SystemProperties.get("persist.sys.ssr.enable_ramdumps"));
        assertEquals("modem venus adsp wcnss", SystemProperties.get("persist.sys.ssr.restart_level"));
        assertEquals("0", SystemProperties.get("persist.sys.ssr.download_mode"));
        assertEquals(text(R.string.enable_dump_button_text), label(activity, R.id.ramdump_btn));

        // A new activity is built after seeding download_mode "1", so the label and the next click
        // follow the new state.
        SystemProperties.set("persist.sys.ssr.download_mode", "1");
        activity = open();
        click(activity, R.id.ramdump_btn);
        assertEquals("0", SystemProperties.get("persist.sys.ssr.enable_ramdumps"));
        assertEquals("", SystemProperties.get("persist.sys.ssr.restart_level"));
        assertEquals("1", SystemProperties.get("persist.sys.ssr.download_mode"));
        assertEquals(text(R.string.disable_dump_button_text), label(activity, R.id.ramdump_btn));
    }

    @Test
    public void tcpdumpFollowsTheServiceState() {
        MainActivity activity = open();

        click(activity, R.id.tcpdump_btn);
        assertEquals("1", SystemProperties.get("persist.obvonor.starttcp"));
        assertEquals(text(R.string.stop_tcpdump_button_text), label(activity, R.id.tcpdump_btn));

        // Marking the tcpdump service as running matters because the button's next action follows
        // the service state: this click stops it and writes starttcp "0".
        SystemProperties.set("init.svc.tcpdump-warp", "running");
        click(activity, R.id.tcpdump_btn);
        assertEquals("0", SystemProperties.get("persist.obvonor.starttcp"));
        assertEquals(text(R.string.start_tcpdump_button_text), label(activity, R.id.tcpdump_btn));
    }
}
