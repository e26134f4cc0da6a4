/*
 * On API 28 and above, sets the activity window's display-cutout mode to short edges and logs the
 * change under the caller's tag. It then returns an instance that carries no state.
 */
package com.zennenor.onepunchman.notch;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

public class ScreenAdapter {
    /**
     * Private, so instances come only from createScreenAdapter.
     */
    private ScreenAdapter() {
    }

    /**
     * From API 28 the window draws into the display cutout, so Unity's safe area reports the
     * notch.
     */
    public static ScreenAdapter createScreenAdapter(Activity activity, String logTag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Changes made to the params take effect only once they are set back on the window.
            activity.getWindow().setAttributes(params);
            Log.i(logTag, "display cutout mode: short edges");
        }
        return new ScreenAdapter();
    }
}
