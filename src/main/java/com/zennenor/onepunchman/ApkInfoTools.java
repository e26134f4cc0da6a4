/*
 * Reads the CHANNEL_ID meta-data string of the running package from its manifest, through the
 * package manager of the context handed to GetChannelId.
 */
package com.zennenor.onepunchman;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ApkInfoTools {
    private Activity activity;

    public ApkInfoTools(Activity activity) {
        this.activity = activity;
    }

    /**
     * The application's meta-data "CHANNEL_ID", which each channel's build sets in the manifest.
     */
    public String GetChannelId(Context context) throws PackageManager.NameNotFoundException {
        // GET_META_DATA is needed here, because without it the returned ApplicationInfo carries no
        // metaData bundle.
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        // If the key is absent from the bundle, getString gives null.
        return info.metaData.getString("CHANNEL_ID");
    }
}
