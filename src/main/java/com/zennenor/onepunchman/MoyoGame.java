/*
 * Process-wide singleton that binds a host activity to helper objects for device, network, screen,
 * APK info and battery temperature, and relays messages between Unity and a message center. init
 * stores the activity and builds the helpers. On API 23+ with phone-state permission it also
 * registers an audio-device listener that tells Unity when Bluetooth A2DP output comes or goes.
 * fini unregisters that listener and drops the activity, and the asset readers then return null or
 * false. Most other public methods dereference the activity or a helper, so they need init first.
 */
package com.zennenor.onepunchman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.zennenor.onepunchman.Network.NetworkTool;
import com.zennenor.onepunchman.notch.ScreenAdapter;
import com.unity3d.player.UnityPlayerActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences lint about newer-API calls; the audio-device calls are guarded by runtime SDK checks.
 */
@SuppressLint("NewApi")
public class MoyoGame {
    /**
     * Created by the first getInstance or TryInit call and reused afterwards.
     */
    private static MoyoGame instance;
    public final String logTag = "MoyoGame";

    public DeviceTool deviceTool;
    public NetworkTool networkTool;
    public ScreenAdapter screenAdapter;
    public SDKMessageCenter sdkMessageCenter;

    public Activity activity;
    protected AssetManager assetManager;

    private ApkInfoTools apkInfoTools;
    private boolean running=false;

    private BatteryTemperature batteryTemperature;
    AudioDeviceCallback audioDeviceCallback;

    /**
     * Does not call init, so the helper fields stay null until init runs.
     */
    public static MoyoGame getInstance() {
        if (instance == null)
            instance = new MoyoGame();
        return instance;
    }

    /**
     * Runs init on every call, so a second call rebinds to the new activity and rebuilds all
     * helpers.
     */
    public static MoyoGame TryInit(Activity activity) {
        if (instance==null)
            instance = new MoyoGame();
        instance.init(activity);
        return instance;
    }

    public void init(Activity activity) {
        // Runs while this.activity still refers to the previous activity, whose AudioManager holds
        // the registration. After the reassignment below, that registration could no longer be
        // reached.
        stopListenAudioManager();
        this.activity = activity;
        try {
            onInit();
        }
        catch (Exception ex){
            Log.e(logTag, ex.toString());
        }
        catch (NoClassDefFoundError ex){
            Log.e(logTag, ex.toString());
        }

        try{
            // The cast only tests the activity type, and its result is unused. A failed cast is
            // logged as a warning.
            UnityPlayerActivity unityPlayerActivity=(UnityPlayerActivity)activity;
        }
        catch (Exception e){
            Log.w(logTag, "activity is not an UnityPlayerActivity");
        }
    }

    void onInit(){
        // The order matters: deviceTool must exist before networkTool, which takes it.
        // checkPermission runs last because the audio listener sends through sdkMessageCenter.
        assetManager = activity.getResources().getAssets();
        sdkMessageCenter = SDKMessageCenter.getInstance();
        screenAdapter = ScreenAdapter.createScreenAdapter(activity, logTag);

        deviceTool = new DeviceTool(activity);
        networkTool = new NetworkTool(activity, deviceTool);
        apkInfoTools = new ApkInfoTools(activity);
        batteryTemperature = new BatteryTemperature(activity);
        Log.i(logTag, "Dsdk init end!");
        checkPermission();
    }
    public void fini(){
        // Unregisters before activity is cleared, for the same reason as in init. The battery
        // monitor is switched off, while the other helpers are kept.
        stopListenAudioManager();
        assetManager = null;
        activity = null;
        if(batteryTemperature != null){
            batteryTemperature.setEnable(false);
        }
    }

    /**
     * Reflects only the last onResume or onPaused call.
     */
    public boolean isRunning(){
        return running;
    }
    public String readAssetsText(String fileName){
        // Null means no asset manager, a read failure, or a failed UTF-8 decode.
        byte[] bytes= readAssetsBinary(fileName);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "utf-8");
        } catch (Exception e) {
            Log.e(logTag, e.toString());
            return null;
        }
    }

    public byte[] readAssetsBinary(String fileName){
        if (assetManager == null) {
            return null;
        }

        try {
            InputStream is = assetManager.open(fileName);
            // A missing asset makes open throw, which the outer catch turns into null.
            if (is==null)
            {
                Log.e(logTag, "Failed open file: " + fileName);
                return null;
            }
            int size = 0;
            byte[] buffer = null;
            try {
                // The buffer is sized by available(), and readFully throws if fewer bytes arrive.
                // That case yields null after the stream is closed.
                size = is.available();
                buffer = new byte[size];
                new DataInputStream(is).readFully(buffer);
            } catch (Exception e) {
                Log.e(logTag, e.toString());
                buffer = null;
            }
            is.close();
            return buffer;
        } catch (Exception ex) {
            Log.e(logTag, ex.toString());
            return null;
        }
    }

    public boolean extractFile(String assetFileName, String targetPathname){
        if (assetManager == null) {
            return false;
        }

        // Set to true only after the whole copy finishes. A failure part way can leave a partial
        // target file.
        boolean result=false;
        InputStream assetStream = null;
        FileOutputStream fos = null;
        try {
            assetStream = assetManager.open(assetFileName);
            if (assetStream==null)
            {
                Log.e(logTag, "Failed open file: " + assetFileName);
                return false;
            }

            fos = new FileOutputStream(targetPathname);
            byte[] data = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            int readSize = assetStream.read(data);
            while (readSize > 0){
                fos.write(data, 0, readSize);
                readSize = assetStream.read(data);
            }
            result = true;

        } catch (Exception ex) {
            Log.e(logTag, ex.toString());
        }

        // Both streams are closed on success and on failure, each close logged separately.
        if (assetStream != null){
            try{
                assetStream.close();
            }
            catch(Exception ex){
                Log.e(logTag, ex.toString());
            }
        }
        if (fos != null){
            try{
                fos.close();
            }
            catch(Exception ex){
                Log.e(logTag, ex.toString());
            }
        }
        return result;
    }

    public FileExtractor createFileExtractor(String assetFileName, String targetPathname){
        // Passes the current asset manager, which is null after fini.
        return new FileExtractor(assetManager, assetFileName, targetPathname);
    }

    public void onReceiveMessageFromUnity(final String message){
        // Messages arriving before init or after fini are dropped.
        if(activity==null)
            return;

        Log.i(logTag, "receive message from unity: " + message);
        // Hands the message to the UI thread, so the message center always processes it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sdkMessageCenter.onReceiveMessageFromUnity(message);
            }
        });
    }

    /**
     * Does nothing if the file is missing. From Android N on, a FileProvider content URI with a
     * read grant is used instead of a file URI, and its authority must match the provider declared
     * for the app.
     */
    public void InstallApk(String apkPath) {
        File apkFile = new File(apkPath);
        if (apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uriForFile = FileProvider.getUriForFile(activity,
                        "com.zennenor.onepunchman.fileprovider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uriForFile,
                        "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
            }
            activity.startActivity(intent);
        }
    }

    private void checkPermission() {
        try {

            Log.d(logTag, "checkPermission111");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(logTag, "checkPermission222");
                // Without READ_PHONE_STATE, no audio listener is registered here. Below M, none
                // is registered either.
                if (PermissionChecker.checkSelfPermission(activity.getApplicationContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    Log.d(logTag, "checkPermission333");
                    Log.d(logTag, "checkPermission444");
                    return;
                }
                Log.d(logTag, "checkPermission555");
                ListenAudioManager();
            }
            else{
                Log.d(logTag, "checkPermission666");
            }
        }catch (Exception e){
            Log.e("checkPermission", e.toString());
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(logTag, "onRequestPermissionsResult" + requestCode);
        // Acts only on code 100, the code used by requestPermission and startPermissionActivity,
        // and checks only the first result. For example, with two permissions requested together,
        // only the first grant decides.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ListenAudioManager();
        }
    }

    /**
     * The callback object is created once and reused, so stopListenAudioManager unregisters the
     * same instance. Each call registers it again. The Handler is built on the calling thread's
     * looper, and callbacks run on that thread.
     */
    void ListenAudioManager(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                if (audioDeviceCallback == null) {
                    audioDeviceCallback = new AudioDeviceCallback() {
                        private boolean hasMatchingDevice(AudioDeviceInfo[] devices) {
                            // On devices without audio output, no change is ever reported.
                            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
                                return false;
                            }
                            for (AudioDeviceInfo audioDeviceInfo : devices) {
                                // Only Bluetooth A2DP devices count; other output types are
                                // ignored.
                                if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                                    return true;
                                }
                            }
                            return false;
                        }

                        @Override
                        public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                            if (hasMatchingDevice(addedDevices)) {
                                Log.d("dongnanya", "AAAAA onAudioDevicesAdded: onAudioDevicesAdded");
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    // 1 means a matching device was added and 0 means one was
                                    // removed; both go out under the same message name.
                                    jsonObject.put("audioStateType", 1);
                                } catch (JSONException e) {
                                    Log.e("ListenAudioManager", e.toString());
                                }
                                sdkMessageCenter.sendMessageToUnity("OnAudioDevicesChangedMY", jsonObject);
                                Log.d("dongnanya", "BBBBB onAudioDevicesAdded: onAudioDevicesAdded");
                            }
                        }

                        @Override
                        public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                            if (hasMatchingDevice(removedDevices)) {
                                Log.d("dongnanya", "AAAAA onAudioDevicesRemoved: onAudioDevicesRemoved");
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("audioStateType", 0);
                                } catch (JSONException e) {
                                    Log.e("ListenAudioManager", e.toString());
                                }
                                sdkMessageCenter.sendMessageToUnity("OnAudioDevicesChangedMY", jsonObject);
                                Log.d("dongnanya", "BBBBB onAudioDevicesRemoved: onAudioDevicesRemoved");
                            }
                        }
                    };
                }
                // The Handler.Callback consumes plain messages, while the posted audio callbacks
                // still run on this handler's thread.
                manager.registerAudioDeviceCallback(audioDeviceCallback, new Handler(new Handler.Callback() {
                    @Override
                    public final boolean handleMessage(Message message) {
                        return true;
                    }
                }));
            }
        }
    }
    // Unregisters the audio listener from the current activity's manager, as fini and a new init
    // drop that activity.
    void stopListenAudioManager(){
        // Skips the call when init never ran or no listener was ever created.
        if (activity != null && audioDeviceCallback != null) {
            ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).unregisterAudioDeviceCallback(audioDeviceCallback);
        }
    }

    /**
     * 打开app设置界面
     */
    public void openAppSetUI() {
        // Opens the system details page for this app's own package.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public void enableTemperatureMonitor(boolean enable){
        // Needs init first, since batteryTemperature is created there.
        batteryTemperature.setEnable(enable);
    }

    public String GetChannelId() throws Exception{
        // Exceptions from the channel lookup reach the caller.
        return  apkInfoTools.GetChannelId(activity.getApplicationContext());
    }

    public void onResume(){
        // The host must forward its lifecycle to onResume and onPaused for isRunning to be
        // meaningful.
        running=true;
    }

    public void onPaused(){
        running=false;
    }

    public void ReportCrash(){
        // Throws on purpose so that a crash occurs.
        throw new RuntimeException("ReportCrash");
    }

    public void RequestPermission(String PermissionName, int requestCode){
        // Takes its arguments in the opposite order to DeviceTool.requestPermission. Codes other
        // than 100 are not acted on by onRequestPermissionsResult.
        deviceTool.requestPermission(requestCode, PermissionName);
    }

    public boolean hasPermission(String PermissionName){
        return  deviceTool.hasPermission(PermissionName);
    }

    public void requestPermission(String permission_name){
        // Uses code 100, so a grant reaches onRequestPermissionsResult and registers the audio
        // listener.
        deviceTool.requestPermission(100, permission_name);
    }

    public void startPermissionActivity(String[] permissions){
        // Requests several permissions at once under code 100; only the first result is examined
        // afterwards.
        ActivityCompat.requestPermissions(activity, permissions, 100);
    }
}
