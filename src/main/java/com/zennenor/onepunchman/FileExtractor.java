/*
 * Copies one asset from an AssetManager to a target file in 1024-byte chunks, inside run. Progress
 * and outcome are published through two volatile fields that other threads read while the copy
 * goes on or after join. Any failure in opening, reading or writing is logged and leaves success
 * false, with progress at whatever fraction it had reached. Both streams are closed after the
 * copy, however it ended.
 */
package com.zennenor.onepunchman;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Copies one asset to a file on its own thread. The game starts it, then polls getProgress and
 * isSuccess.
 */
public class FileExtractor extends Thread {
    private final static String logTag = "FileExtractor";

    private AssetManager assetManager;
    private String assetFileName;
    private String targetPathname;
    /**
     * Volatile so that a thread polling it sees each write made by run; it stays between 0 and 1.
     */
    private volatile float progress = 0f;
    /**
     * Set only after every chunk has been written, so true means the whole asset reached the file;
     * it is set before the streams are closed.
     */
    private volatile boolean success = false;

    public FileExtractor(AssetManager assetManager, String assetFileName, String targetPathname) {
        this.assetManager = assetManager;
        this.assetFileName = assetFileName;
        this.targetPathname = targetPathname;
    }

    @Override
    public void run() {
        InputStream assetStream = null;
        FileOutputStream fos = null;
        try {
            assetStream = assetManager.open(assetFileName);
            // available() gives the whole size for an asset, so progress is bytes written over it.
            int total = assetStream.available();
            long written = 0;
            // The target is created or truncated only after the asset has opened, so a missing
            // asset leaves no file behind.
            fos = new FileOutputStream(targetPathname);
            // read returns -1 at the end of the asset, which ends the loop below.
            byte[] data = new byte[1024];
            int readSize = assetStream.read(data);
            while (readSize > 0) {
                fos.write(data, 0, readSize);
                written += readSize;
                // When the size reads as 0 the division is skipped and progress stays 0 until the
                // final 1. Example: 3000 bytes written of 4096 gives about 0.73, and min caps the
                // value at 1 if more bytes arrive than were reported.
                if (total > 0)
                    progress = Math.min(1f, (float) written / total);
                readSize = assetStream.read(data);
            }
            // Set to 1 here as well, for an empty asset or one whose size read as 0.
            progress = 1f;
            success = true;
        } catch (Exception ex) {
            Log.e(logTag, ex.toString());
        }

        // Each stream is closed in its own try, so a failure closing one still lets the other
        // close; a null stream was never opened.
        if (assetStream != null) {
            try {
                assetStream.close();
            }
            catch (Exception ex) {
                Log.e(logTag, ex.toString());
            }
        }
        if (fos != null) {
            try {
                fos.close();
            }
            catch (Exception ex) {
                Log.e(logTag, ex.toString());
            }
        }
    }

    public float getProgress() {
        return progress;
    }

    public boolean isSuccess() {
        return success;
    }
}
