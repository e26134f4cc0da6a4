/*
 * Runs once as a demonstration rather than as a check, with no assertions. After launching
 * MainActivity it prints device details, the channel and an asset's text, then delivers a message
 * to a listener registered for greet. Finally it routes the log to standard output so the
 * temperature message sent to Unity is printed too.
 */
package com.zennenor.onepunchman;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the part of the game's Unity scripts: Android (Robolectric here) starts MainActivity, then
 * the scripts call MoyoGame as they would and print what comes back.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Launching comes first, because MoyoGame.getInstance and its deviceTool are read only
        // after the activity's onCreate has run.
        Robolectric.buildActivity(MainActivity.class).setup();
        MoyoGame game = MoyoGame.getInstance();
        DeviceTool device = game.deviceTool;
        System.out.println("SDK " + device.getAndroidSdkInt() + ", target SDK " + device.getTargetSdkVersion()
                + ", " + device.getManufaturer() + " " + device.getModel() + ", language " + device.getLanguage());
        // Robolectric runs on the host JVM, so this figure comes from the machine running the
        // example.
        System.out.println("CPU time since boot, from /proc/stat: " + device.getTotalCpuTime() + " ticks");
        System.out.println("has SIM: " + device.hasSim() + ", operator: " + device.getSubscriptionOperator());
        System.out.println("channel: " + game.GetChannelId());
        System.out.println("asset hello.txt: " + game.readAssetsText("hello.txt").trim());

        game.sdkMessageCenter.registerListener("greet", new SDKMessageCenter.MessageListener() {
            @Override
            public void onMessage(JSONObject json) {
                System.out.println("listener for greet got " + json);
            }
        });
        game.onReceiveMessageFromUnity("{\"msgName\":\"greet\",\"from\":\"unity\"}");

        // Pointing ShadowLog at System.out makes the stub's UnityPlayer log lines print, so
        // OnBatteryTemperatureChangedMY shows with 31.2, which is 312 tenths.
        ShadowLog.stream = System.out;
        game.enableTemperatureMonitor(true);
        game.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 312));
        // The receiver runs when the main looper is idled, before the monitor is turned off again.
        shadowOf(Looper.getMainLooper()).idle();
        game.enableTemperatureMonitor(false);
    }
}
