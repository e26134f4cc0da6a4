/*
 * Only stores the activity and DeviceTool it is built with; it defines no methods.
 */
package com.zennenor.onepunchman.Network;

import android.app.Activity;

import com.zennenor.onepunchman.DeviceTool;

public class NetworkTool {
    private Activity activity;
    private DeviceTool deviceTool;

    public NetworkTool(Activity activity, DeviceTool deviceTool) {
        this.activity = activity;
        this.deviceTool = deviceTool;
    }
}
