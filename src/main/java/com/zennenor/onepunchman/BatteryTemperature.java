/*
 * Forwards the battery temperature to Unity while it is enabled. setEnable(true) registers a
 * receiver on the activity for the sticky ACTION_BATTERY_CHANGED broadcast. Each broadcast is
 * turned into degrees Celsius and sent through SDKMessageCenter as OnBatteryTemperatureChangedMY
 * with a JSON body holding "temperature". setEnable(false) unregisters the receiver. The receiver
 * field is the only state, and whether it is null doubles as the enabled flag.
 */
package com.zennenor.onepunchman;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import org.json.JSONObject;

public class BatteryTemperature {
    private final static String logTag = "BatteryTemperature";

    private Activity activity;
    private BroadcastReceiver receiver;

    public BatteryTemperature(Activity activity) {
        this.activity = activity;
    }

    /**
     * true registers one receiver, a repeated true adds none; false unregisters it.
     */
    public void setEnable(boolean enable) {
        // A call that matches the current state returns here; without this, a second true would
        // register a second receiver and every reading would reach Unity twice.
        if (enable == (receiver != null))
            return;
        if (enable) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // EXTRA_TEMPERATURE is in tenths of a degree Celsius.
                    double temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
                    // A broadcast without the extra is sent as 0.0; a value of 365, for example,
                    // arrives in Unity as 36.5.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("temperature", temperature);
                        SDKMessageCenter.getInstance().sendMessageToUnity("OnBatteryTemperatureChangedMY", jsonObject);
                    }
                    catch (Exception ex) {
                        Log.e(logTag, ex.toString());
                    }
                }
            };
            // Because the broadcast is sticky, registering delivers the last battery state at
            // once, so Unity gets a reading without waiting for a change.
            activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        else {
            // An error from unregistering is only logged, and the field is cleared in any case so
            // that a later true can register again.
            try {
                activity.unregisterReceiver(receiver);
            }
            catch (Exception ex) {
                Log.e(logTag, ex.toString());
            }
            receiver = null;
        }
    }
}
