/*
 * Presents a panel of buttons that toggle device logging features by reading and writing Android
 * system properties, then relabels each button to match. All clicks go through one shared listener
 * that flips a property and updates the button text, and onResume re-reads every property through
 * updateView so the labels follow changes made elsewhere. Saving logs starts an init service,
 * disables the save button and polls with a CountDownTimer for a marker file. When the file
 * appears, a completion broadcast goes to the registered receiver, which posts a Handler message
 * that re-enables the button. The ramdump toggle writes three properties, checks them against a
 * sysfs file and rolls back when the readback disagrees.
 */
package com.obvonor.wingtechlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MainActivity extends Activity {

    private Button apLogBtn = null;
    private Button mdLogBtn = null;
    private Button saveLogBtn = null;
    private Button ramdumpBtn = null;
    private Button tcpdumpBtn = null;
    private Button uploaderBtn = null;
    private Button bug_uninstall = null;

    /**
     * Holds the only polling timer; startCountDownTimer replaces it, and it is cancelled when the
     * marker is found or the activity is destroyed.
     */
    private CountDownTimer mtimer;
    /**
     * True from a save click until the handler gets a message with arg1 >= 1. updateView reads it,
     * so a save still in progress keeps the button disabled across a resume.
     */
    private boolean SavineLog = false;
    /**
     * Marker file polled during a save; it is deleted once seen, so the next save waits for a
     * newly written one.
     */
    private static String path_in ="/sdcard/savelog_complete";
    private static String path_out ="/sdcard/savelog_complete_out";
    private TextView version_tv = null;

    // updates the save button once a save has completed
    private Handler myHandler = new Handler() {
        // Only what 1 is acted on: arg1 >= 1 re-enables the save button and clears SavineLog, and
        // arg2 >= 1 keeps the saving label. Both the timer expiry and the savecomplete broadcast
        // send (1, 1, 0), so the button becomes clickable again with the normal label; what 2
        // falls into default.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: {
                int enablesave = msg.arg1;
                int savedone = msg.arg2;

                if (enablesave >= 1) {
                    SavineLog = false;
                    saveLogBtn.setClickable(true);
                } else {
                    saveLogBtn.setClickable(false);
                }
                if (savedone >= 1) {
                    saveLogBtn.setText(R.string.saveing_log_button_text);
                } else {
                    saveLogBtn.setText(R.string.save_log_button_text);
                }
                break;
            }
            default:
                break;
            }
        }
    };
    private void getIMEI() {
        String  defaultImei = SystemProperties.get("persist.radio.device.imei", "0");
        String info = null;
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            info = telephonyManager.getDeviceId(0);
            if ((info == null) || (!info.equals(defaultImei))) {
            }
        }
    }

    /**
     * Returns true only when the sysfs download_mode value, read back after one second, matches
     * the requested state: enabling needs it to read 1, and disabling needs anything else. On a
     * mismatch or any exception it writes the opposite three properties, restoring the state from
     * before the call, and returns false. It runs on the UI thread, so each call blocks it for at
     * least a second.
     */
    private  boolean setRamdumpEnable(boolean enable) {
        int mode = 0;
        BufferedReader br = null;
        // The properties are written before the sleep, so the readback can see their effect.
        if (enable) {
            SystemProperties.set("persist.sys.ssr.enable_ramdumps", "0");
            SystemProperties.set("persist.sys.ssr.restart_level", "");
            SystemProperties.set("persist.sys.ssr.download_mode", "1");
            try {
                Thread.sleep(1000);
                br = new BufferedReader(new FileReader(
                        "/sys/module/msm_poweroff/parameters/download_mode"), 8);
                String  download_mod =br.readLine(); 
                Log.e("logtest"," download_mod = "+ download_mod);
                // parseInt throws on null (an empty file) or on non-numeric text, and the catch
                // below treats that as a failed change.
                mode = Integer.parseInt(download_mod);
                Log.e("logtest","in setRamdumpEnable enable = "+enable+" mode = "+mode);
                // Example: enabling and reading 1 returns true; reading 0 rolls the properties
                // back and returns false, so the caller keeps the old label.
                if (mode ==1) {
                    return true;
                } else {
                    // download mode was not applied, restore the previous settings
                    SystemProperties.set("persist.sys.ssr.enable_ramdumps", "1");
                    SystemProperties.set("persist.sys.ssr.restart_level",
                            "modem venus adsp wcnss");
                    SystemProperties.set("persist.sys.ssr.download_mode", "0");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemProperties.set("persist.sys.ssr.enable_ramdumps", "1");
                SystemProperties.set("persist.sys.ssr.restart_level",
                        "modem venus adsp wcnss");
                SystemProperties.set("persist.sys.ssr.download_mode", "0");
                return false;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException error) {
                        Log.e("logtest", "can't close file" + error);
                    }
                }
            }
        } else {
            SystemProperties.set("persist.sys.ssr.enable_ramdumps", "1");
            SystemProperties.set("persist.sys.ssr.restart_level",
                    "modem venus adsp wcnss");
            SystemProperties.set("persist.sys.ssr.download_mode", "0");
            try {
                Thread.sleep(1000);
                br = new BufferedReader(new FileReader(
                        "/sys/module/msm_poweroff/parameters/download_mode"), 8);
                String  download_mod =br.readLine(); 
                Log.e("logtest"," download_mod = "+download_mod);
                mode = Integer.parseInt(download_mod);
                Log.e("logtest","in setRamdumpEnable enable = "+enable+" mode = "+mode);
                // Example: disabling while the file still reads 1 puts the enable-state properties
                // back and returns false.
                if (mode ==1) { 
                    SystemProperties.set("persist.sys.ssr.enable_ramdumps", "0");
                    SystemProperties.set("persist.sys.ssr.restart_level", "");
                    SystemProperties.set("persist.sys.ssr.download_mode", "1");
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                SystemProperties.set("persist.sys.ssr.enable_ramdumps", "0");
                SystemProperties.set("persist.sys.ssr.restart_level", "");
                SystemProperties.set("persist.sys.ssr.download_mode", "1");
                return false;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException error) {
                        Log.e("logtest", "can't close file" + error);
                    }
                }
            }
        }
    }

    /**
     * One listener serves every button and dispatches on the view id; clicks on the uploader and
     * uninstall buttons reach default and change nothing.
     */
    View.OnClickListener listens = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
            case R.id.md_btn:
                Log.e("WTLog", "OnClickListener md_btn clicked");
                String md_type = SystemProperties.get("persist.obvonor.qxdmlog.enable",
                        "0");
                // Turning modem logging on requires confirmation: the property and label change
                // only when OK is pressed, while turning it off happens at once. Values other than
                // 0 or 1 leave both untouched.
                if (md_type.equals("0")) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("")
                            .setMessage(R.string.dialog_msg)
                            .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {                                        
                                            SystemProperties.set("persist.obvonor.qxdmlog.enable", "1");
                                            mdLogBtn.setText(R.string.stop_md_log_button_text);
                                        }
                                    })
                            .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialoginterface,
                                                int i) {
                                            dialoginterface.dismiss();
                                            return;
                                        }
                                    }).create().show();
                } else if (md_type.equals("1")) {
                    SystemProperties.set("persist.obvonor.qxdmlog.enable", "0");
                    mdLogBtn.setText(R.string.start_md_log_button_text);
                }
                break;
            case R.id.ap_btn:
                Log.e("WTLog", "OnClickListener ap_btn clicked");
                String ap_type = SystemProperties.get("persist.obvonor.startlog", "0");
                // Flips the property between 0 and 1. The label set here is the one updateView
                // picks for the new value, so a later resume shows the same text.
                if (ap_type.equals("0")) {
                    SystemProperties.set("persist.obvonor.startlog", "1");
                    apLogBtn.setText(R.string.start_ap_log_button_text);
                } else if (ap_type.equals("1")) {
                    SystemProperties.set("persist.obvonor.startlog", "0");
                    apLogBtn.setText(R.string.stop_ap_log_button_text);
                }
                break;
            case R.id.save_btn:
                Log.e("WTLog", "OnClickListener save_tbn clicked");
                // Writing ctl.start asks init to start the savelog_wt service. The button stays
                // disabled until the marker file is found or the two-minute timeout re-enables it.
                SystemProperties.set("ctl.start", "savelog_wt");
                SavineLog = true;
                saveLogBtn.setText(R.string.saveing_log_button_text);
                saveLogBtn.setClickable(false);
                startCountDownTimer(path_in);
                break;
            case R.id.ramdump_btn:
                Log.e("WTLog", "OnClickListener ramdump_btn clicked");
                // The direction is chosen from the property, not from sysfs. The label changes
                // only when setRamdumpEnable confirms the change, so a failed attempt keeps the
                // old text.
                String dump_type = SystemProperties.get("persist.sys.ssr.download_mode","0");
                Log.e("WTLog", "dump_type = " + dump_type);
                if ("0".equals(dump_type)) {
                    Log.e("WTLog", "now begin to setRamdumpEnable true");
                    boolean set_result = setRamdumpEnable(true);
                    Log.e("WTLog", "set_result = " + set_result);
                    if (set_result) {
                        ramdumpBtn.setText(R.string.disable_dump_button_text);
                    }
                } else if ("1".equals(dump_type)) {
                    Log.e("WTLog","now begin to setRamdumpEnable false");
                    boolean set_result = setRamdumpEnable(false);
                    Log.e("WTLog", "set_result = " + set_result);
                    if (set_result ){
                        ramdumpBtn.setText(R.string.enable_dump_button_text);
                    }
                }
                break;
            case R.id.tcpdump_btn:
                Log.e("WTLog", "OnClickListener tcpdump_btn clicked");
                // Reads init's status for the tcpdump-warp service and requests the opposite state
                // through persist.obvonor.starttcp; any status other than stopped or running does
                // nothing.
                String tcpdump_type = SystemProperties.get("init.svc.tcpdump-warp", "stopped");
                Log.e("WTLog", "tcpdump_btn is clicked and tcpdump_type = " + tcpdump_type);
                Log.e("WTLog", "tcpdump_type = " + tcpdump_type);
                if ("stopped".equals(tcpdump_type)) {
                    SystemProperties.set("persist.obvonor.starttcp", "1");
                    tcpdumpBtn.setText(R.string.stop_tcpdump_button_text);
                } else if ("running".equals(tcpdump_type)) {
                    SystemProperties.set("persist.obvonor.starttcp", "0");
                    tcpdumpBtn.setText(R.string.start_tcpdump_button_text);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Registered in onCreate for three actions. The savecomplete action sent by judeDirExists
     * becomes a what-1 message that re-enables saving, and the two completed actions become what-2
     * messages.
     */
    private BroadcastReceiver saveCompleteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("WTLog", "onReceive action = " + action);
            if (action.equals("android.intent.action.savecomplete")) {
                Message msgreport = myHandler.obtainMessage(1, 1, 0);
                myHandler.sendMessage(msgreport);
                Log.e("WTLog", "saveCompleteReceiver = in");
            } else if ("com.obvonor.savelogs.completed".equals(action) || "com.obvonor.interupt.completed".equals(action)) {
                Message msg = myHandler.obtainMessage(2, 1, 0);
                myHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Cancels any earlier timer first, so two polls never run at once and mtimer always refers to
     * the live one.
     */
    private void startCountDownTimer(String path) {
        Log.d("WTLog", "startCountDownTimer()");
        if (mtimer != null) {
            mtimer.cancel();
        }
        // polls every 5 seconds for up to 2 minutes for the save-complete marker
        mtimer = new CountDownTimer(1000 * 120, 1000 * 5) {
            @Override
            public void onFinish() {
                Log.e("WTLog", "onFinish");
                // Timeout path: after 120 s with no marker, the button is re-enabled anyway
                // without any completion broadcast. This runs only if judeDirExists has not
                // cancelled the timer.
                myHandler.sendMessage(myHandler.obtainMessage(1, 1, 0));
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Called about every 5 s, so there are roughly 24 checks before onFinish. Ticks
                // run on the main thread's looper, where the timer was created.
                judeDirExists(path);
                Log.e("WTLog", "onTick");

            }

        };
        mtimer.start();
    }

    /**
     * Rebuilds every label from the current properties rather than from remembered state, so
     * changes made while the activity was paused show on resume. An unrecognized value leaves that
     * label as it was.
     */
    private void updateView() {
        Log.e("WTLog", "updateView is running begin");

        String ap_type = SystemProperties.get("persist.obvonor.startlog", "0");
        Log.e("WTLog", "ap_type = " + ap_type);

        String md_type = SystemProperties.get("persist.obvonor.qxdmlog.enable", "0");
        Log.e("WTLog", "md_type = " + md_type);

        String dump_type = SystemProperties.get("persist.sys.ssr.download_mode", "0");
        Log.e("WTLog", "dump_type = " + dump_type);

        String tcpdump_type = SystemProperties.get("init.svc.tcpdump-warp", "stopped");
        Log.e("WTLog", "tcpdump_type = " + tcpdump_type);

        int upload_type = SystemProperties.getInt("persist.obvonor.savelogs", 0);
        Log.e("WTLog", "upload_type = " + upload_type);

        int uploader_enable = SystemProperties.getInt("persist.obvonor.mupload.enable",0);
        Log.e("WTLog", "uploader_enable = " + uploader_enable);
        Log.w("WTLog", "updateView[] uploader_enable = " + uploader_enable + " upload_type = " + upload_type);

        Log.e("WTLog", "tcpdump_type = " + tcpdump_type);
        Log.e("WTLog", "upload_type = " + upload_type);

        // set ap_type
        if (ap_type.equals("0")) {
            apLogBtn.setText(R.string.stop_ap_log_button_text);
        } else if ("1".equals(ap_type)) {
            apLogBtn.setText(R.string.start_ap_log_button_text);
        }
        // set md_type
        if (md_type.equals("0")) {
            mdLogBtn.setText(R.string.start_md_log_button_text);
        } else if ("1".equals(md_type)) {
            mdLogBtn.setText(R.string.stop_md_log_button_text);
        }
        // set dump_type
        if (dump_type.equals("1")) {
            ramdumpBtn.setText(R.string.disable_dump_button_text);
        } else if (dump_type.equals("0")) { 
            ramdumpBtn.setText(R.string.enable_dump_button_text);
        }
        // set tcpdump_type
        if ("stopped".equals(tcpdump_type)) {
            tcpdumpBtn.setText(R.string.start_tcpdump_button_text);
        } else if ("running".equals(tcpdump_type)) {
            tcpdumpBtn.setText(R.string.stop_tcpdump_button_text);
        }
        // set save_log_btn
        Log.e("WTLog", " SavineLog === " + SavineLog);
        // SavineLog lives only as long as this instance, so a recreated activity starts with false
        // and shows the save button enabled.
        if (SavineLog) {
            saveLogBtn.setText(R.string.saveing_log_button_text);
            saveLogBtn.setClickable(false);
        } else {
            saveLogBtn.setText(R.string.save_log_button_text);
            saveLogBtn.setClickable(true);
        }
        // set upload buttons
        uploaderBtn.setText(R.string.start_uploader_button_text);
        // Upload and uninstall are forced unclickable again on every resume, matching onCreate.
        uploaderBtn.setClickable(false);
        bug_uninstall.setClickable(false);
    }

    /**
     * When the marker exists, it broadcasts savecomplete for saveCompleteReceiver and deletes the
     * marker so a later save does not finish at once. It then cancels the timer so onFinish does
     * not send a second re-enable message.
     */
    public void judeDirExists(String path) {
        File file = new File(path);
        Log.e("WTLog", "dir.exists() = " + file.exists());
        if (file.exists()) {
            sendBroadcast(new Intent("android.intent.action.savecomplete"));
            file.delete();
            Log.e("WTLog", "sendBroadcast");
            if (mtimer != null) {
                mtimer.cancel();
                Log.e("WTLog", "mtimer.cancel();");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("WTLog", "onCreate is called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        apLogBtn = findViewById(R.id.ap_btn);
        mdLogBtn = findViewById(R.id.md_btn);
        saveLogBtn = findViewById(R.id.save_btn);
        ramdumpBtn = findViewById(R.id.ramdump_btn);
        tcpdumpBtn = findViewById(R.id.tcpdump_btn);
        uploaderBtn = findViewById(R.id.upload_btn);

        bug_uninstall = findViewById(R.id.uninstallpkg);
        bug_uninstall.setText(R.string.uninstall_pkg);
        version_tv = findViewById(R.id.version_tv);
        version_tv.setText("Version:1.2_161031  内部使用");

        apLogBtn.setOnClickListener(listens);
        mdLogBtn.setOnClickListener(listens);
        saveLogBtn.setOnClickListener(listens);
        ramdumpBtn.setOnClickListener(listens);
        tcpdumpBtn.setOnClickListener(listens);
        uploaderBtn.setOnClickListener(listens);
        bug_uninstall.setOnClickListener(listens);

        // not open uploader 
        uploaderBtn.setClickable(false);
        bug_uninstall.setClickable(false);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.savecomplete");
        mIntentFilter.addAction("com.obvonor.savelogs.completed");
        mIntentFilter.addAction("com.obvonor.interupt.completed");
        registerReceiver(saveCompleteReceiver, mIntentFilter);

        getIMEI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.e("WTLog", "onDestroy is called");
        if (mtimer != null) {
            mtimer.cancel();
        }
        unregisterReceiver(saveCompleteReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.e("WTLog", "onResume is called");
        updateView();
        Log.e("WTLog", "onResume end");
        super.onResume();
    }

}
