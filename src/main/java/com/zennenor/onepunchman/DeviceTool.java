/*
 * Collects device, permission, telephony, memory, CPU and storage readings for the activity it is
 * given, and shows simple alert dialogs on that activity's UI thread. Most getters query an
 * Android system service or a Build field on each call. After enableMonitor(true), the memory and
 * CPU getters return cached fields instead, and a background thread refreshes those fields about
 * once a second. CPU usage is the difference between two reads of the /proc counters, so the
 * stored previous totals are state shared across calls. Failures are logged and become sentinel
 * results such as an empty string, an error text, 0, or -1 rather than exceptions.
 */
package com.zennenor.onepunchman;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceTool {
    /**
     * Caches the activity manager and the target SDK once. Every later service lookup goes through
     * this activity, so it must stay usable for the lifetime of the tool.
     */
    public DeviceTool(Activity activity){
        this.activity = activity;
        activityManager = (ActivityManager) this.activity.getSystemService(Context.ACTIVITY_SERVICE);
        targetSdkVersion = this.activity.getApplicationInfo().targetSdkVersion;
    }

    /**
     * 启用内存／CPU实时监控
     **/
    public void enableMonitor(boolean enable) {
        // Repeating the current value does nothing, so enabling twice never starts a second
        // thread.
        if (enable==monitorEnabled)
            return;
        // The flag is set before the thread starts, so the loop's first check sees true. Disabling
        // only clears the flag, and the running thread stops on a later pass.
        monitorEnabled = enable;
        if (monitorEnabled) {
            // monitorThread is assigned before start, and the loop compares itself with it, so an
            // older thread exits once a newer enable replaces it.
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    monitorThreadLoop();
                }
            });
            monitorThread.start();
        }
    }

    /**
     * 获取Android SDK(API Level)
     **/
    public int getAndroidSdkInt(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取应用所指定的target SDK(API Level)
     **/
    public int getTargetSdkVersion(){
        return targetSdkVersion;
    }

    /**
     * 获得IMEI串号/手机识别码
     *
     * @return
     */
    public String getIMEI() {
        // Without READ_PHONE_STATE the result is an empty string, and getDeviceId is never called.
        if (!hasPermission("android.permission.READ_PHONE_STATE"))
            return "";
        try {
            TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception from the telephony service is logged, and the caller gets an empty
            // string.
            return telManager.getDeviceId();
        }
        catch (Exception ex) {
            Log.e("DeviceTool", "DeviceTool getIMEI: " + ex.toString());
            return "";
        }
    }

    /**
     * 获得国家语言
     *
     * @return
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getDevice() {
        return Build.DEVICE;
    }

    /**
     * 获得制造商
     *
     * @return
     */
    public String getManufaturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 获得型号
     *
     * @return
     */
    public String getModel() {
        return android.os.Build.MODEL;
    }


    /**
     * 获得品牌
     *
     * @return
     */
    public String getBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * 获得产品
     *
     * @return
     */
    public String getProduct() {
        return android.os.Build.PRODUCT;
    }

    /**
     * 获得ANDROID_ID
     *
     * @return
     */
    public String getAndroidID() {
        try {
            return Settings.Secure.getString(
                    activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex) {
            Log.e("DeviceTool", "DeviceTool getAndroidID: " + ex.toString());
            return "";
        }
    }

    /**
     * 获取权限状态
     *
     * @param permission
     * @return
     */
    public int getPermissionStatus(String permission) {
        // 1 when granted, 2 when not.
        return PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED ? 1 : 2;
    }

    /**
     * The result arrives through the activity's permission callback with the same requestCode.
     * MoyoGame.onRequestPermissionsResult acts only on code 100.
     */
    public void requestPermission(int requestCode, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public boolean hasPermission(String permission) {
        // True only for status 1, which getPermissionStatus returns when the permission is
        // granted.
        return getPermissionStatus(permission) == 1;
    }

    /**
     * 是否应该取消申请权限
     *
     * @param permission 权限Id
     * @return true：可以申请；false：应该取消申请，即不在询问
     */
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Returns at once with a new id, while the dialog is built later on the UI thread. Both click
     * handlers are empty, so a button press only dismisses the dialog, and nothing reports which
     * button was pressed.
     */
    public int showMessageBox(final String title, final String message, final String ok, final String cancel) {
        // Pre-increment makes the first returned id 1, the next 2, and so on.
        int targetBoxId = ++messageBoxId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(title);
                dialog.setMessage(message);
                // A null or empty label leaves that button out. With both left out, the dialog has
                // no buttons.
                if (ok == null || ok.isEmpty()) {
                    //pass
                }
                else {
                    dialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
                if (cancel == null || cancel.isEmpty()) {
                    //pass
                }
                else {
                    dialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
                dialog.show();
            }
        });
        return targetBoxId;
    }

    /**
     * 获取当前网络运营商代码
     **/
    public String getSubscriptionOperator() {
        // Returns error text instead of an operator code when the SIM is not in the ready state.
        if (!this.hasSim())
            return "error:no sim!";
        TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager.getNetworkOperator();
    }

    /**
     * 获取当前网络运营商类型
     **/
    public int getSubscriptionOperatorType() {
        // Returns -1 without a ready SIM and 0 for any code outside the three groups below;
        // otherwise 1, 2 or 3 by group. For example, "46006" gives 2.
        if (!this.hasSim())
            return -1;
        TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorCode = telManager.getNetworkOperator();
        // 中国联通
        if ("46001".equals(operatorCode) || "46006".equals(operatorCode) || "46009".equals(operatorCode)) {
            return 2;
        }
        // 中国移动
        else if ("46000".equals(operatorCode) || "46002".equals(operatorCode) || "46004".equals(operatorCode) || "46007".equals(operatorCode)) {
            return 1;
        }
        // 中国电信
        else if ("46003".equals(operatorCode) || "46005".equals(operatorCode) || "46011".equals(operatorCode)) {
            return 3;
        }
        else {
            return 0;
        }
    }

    /**
     * 获取当前卡运营商代码
     **/
    public String getCellularOperator(){
        // Needs both a ready SIM and mobile data switched on, checked in that order, and each
        // failure has its own error text.
        if (!this.hasSim())
            return "error:no sim!";
        if(!this.isMobileDataEnabled())
            return "error:mobile data disable!";
        TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the operator stored on the card, whereas getSubscriptionOperator reads the network
        // the phone is registered on.
        return telManager.getSimOperator();
    }

    /**
     * 获取当前卡运营商类型
     **/
    public int getCellularOperatorType() {
        // Returns -1 without a ready SIM and -2 with mobile data off. It then maps the card's
        // operator code with the same groups as getSubscriptionOperatorType.
        if (!this.hasSim())
            return -1;
        if(!this.isMobileDataEnabled())
            return -2;
        TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorCode = telManager.getSimOperator();
        // 中国联通
        if ("46001".equals(operatorCode) || "46006".equals(operatorCode) || "46009".equals(operatorCode)) {
            return 2;
        }
        // 中国移动
        else if ("46000".equals(operatorCode) || "46002".equals(operatorCode) || "46004".equals(operatorCode) || "46007".equals(operatorCode)) {
            return 1;
        }
        // 中国电信
        else if ("46003".equals(operatorCode) || "46005".equals(operatorCode) || "46011".equals(operatorCode)) {
            return 3;
        }
        else {
            return 0;
        }
    }

    public boolean hasSim() {
        TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts, so an absent card and a card waiting for a PIN both read as
        // no SIM.
        return telManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isMobileDataEnabled() {
        try {
            // Calls the non-public getMobileDataEnabled through reflection. Any failure, including
            // the method not existing, returns false, so false means either off or unknown.
            Method getMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            ConnectivityManager connService = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            return (Boolean) getMobileDataEnabledMethod.invoke(connService);
        } catch (Throwable e) {
            Log.d("isMobileDataEnabled", "Check mobile data encountered exception");
        }
        return false;
    }

    /**
     * 获取当前程序占用的内存大小
     *
     * @return
     */
    public float getCurrentUsedMemory() {
        // While monitoring, returns the cached value, which is -1 until the first loop pass
        // finishes.
        if (monitorEnabled)
            return currentProcessMemory;

        float usedSize = 0.0f;
        try {
            int[] pids = new int[1];
            pids[0] = android.os.Process.myPid();
            android.os.Debug.MemoryInfo[] processMemoryInfos = activityManager.getProcessMemoryInfo(pids);
            // getTotalPss is in kilobytes, so dividing by 1024 gives megabytes: 153600 KB gives
            // 150.0. Index 0 is safe because only one pid was asked for.
            usedSize = processMemoryInfos[0].getTotalPss() / 1024.0f;
        } catch (Exception ex) {
            Log.e("DeviceTool", "DeviceTool GetCurrentUsedMemory Exception: " + ex.getMessage());
        }
        return usedSize;
    }

    /**
     * 获取剩余内存
     * 
     * @return
     */
    public float getFreeMemorySize() {
        // While monitoring, returns the cached value, which is -1 until the first pass.
        if (monitorEnabled)
            return freeMemorySize;

        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is in bytes; 2147483648 bytes times MB_SCALE gives 2048.0.
            return (float) (memoryInfo.availMem * MB_SCALE);
        } catch (Exception ex) {
            Log.e("DeviceTool", "DeviceTool GetAvailableMemory Exception: " + ex.getMessage());
            return -1;
        }
    }

    /**
     * 获取总内存(单位MB)
     * 
     * @return
     */
    public float getTotalMemorySize() {
        if (monitorEnabled)
            return totalMemorySize;

        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Same scaling as getFreeMemorySize, applied to totalMem.
            return (float) (memoryInfo.totalMem * MB_SCALE);
        } catch (Exception ex) {
            Log.e("DeviceTool", "DeviceTool GetTotalMemory Exception: " + ex.getMessage());
            return -1;
        }
    }

    /**
     * 获取当前CPU占用率，实际上是从上次调用到这次调用之间的数值
     * 
     * @return
     */
    public float getCurrentUsedCPU() {
        // With the monitor on, the monitor thread owns lastProcessCpuTime and lastTotalCpuTime.
        // This path then never touches them, so the two callers never share one delta window.
        if (monitorEnabled)
            return currentProcessCPU;
        // Without the monitor, the result covers the time since this path's previous call. The
        // very first call compares against zero baselines, so it gives the share since boot.
        return getCurrentProcessCPU();
    }

    /**
     * Gives the process's share, in percent, of all CPU time between this read and the previous
     * one. For example, process time going from 500 to 530 and total time from 10000 to 10200
     * gives 100*30/200 = 15.0.
     */
    private float getCurrentProcessCPU() {
        double cpuPercent = 0.0d;
        try {
            int pid = android.os.Process.myPid();
            double cpuTime = getCurCpuTime(pid);
            double totalTime = getTotalCpuTime();
            // Guards against dividing by zero when no total time has passed or both reads failed.
            // In that case 0 is returned, but the baselines are still updated.
            if (totalTime - lastTotalCpuTime > 0) {
                cpuPercent = 100 * (cpuTime - lastProcessCpuTime) / (totalTime - lastTotalCpuTime);
            }
            lastProcessCpuTime = cpuTime;
            lastTotalCpuTime = totalTime;
        } catch (Exception ex) {
            Log.e("DeviceTool", "DeviceTool getCurrentUsedCPU Exception: " + ex.getMessage());
        }
        return (float) cpuPercent;
    }

    /**
     * The stat line is split on single spaces; fields 13 and 14 are the process's user and system
     * time in clock ticks. Any failure returns 0.
     */
    public double getCurCpuTime(int pid) {
        double curTime = 0;
        try {
            String pidpath = "/proc/" + pid + "/stat";
            BufferedReader reader =new BufferedReader(new FileReader(pidpath), 8192);
            String line = reader.readLine();
            reader.close();
            String statFields[] = line.split(" ");
            curTime = Double.parseDouble(statFields[13]) + Double.parseDouble(statFields[14]);
        } catch (Exception ex) {
            Log.e("DeviceTool", "DeviceTool getCurCpuTime Exception: " + ex.getMessage());
        }
        return curTime;
    }

    /**
     * The first line of /proc/stat is "cpu" followed by two spaces and the aggregate counters.
     * Splitting on one space therefore gives "cpu", "", and then the numbers, and the loop starts
     * at index 2 to skip both. Every column is summed, idle included.
     */
    public double getTotalCpuTime() {
        double totalCpuTime=0;
        try {
            BufferedReader reader =new BufferedReader(new FileReader("/proc/stat"), 8192);
            String line = reader.readLine();
            reader.close();
            String[] cpuinfos = line.split(" ");
            for (int i = 2; i < cpuinfos.length; i++) {// 各项求和
                totalCpuTime += Double.parseDouble(cpuinfos[i]);
            }
        }
        catch (Exception ex) {
            Log.e("DeviceTool", "DeviceTool getTotalCpuTime Exception: " + ex.getMessage());
        }
        return totalCpuTime;
    }

    /**
     * Multiplies bytes into megabytes: 1048576 bytes gives 1.0.
     */
    private static final double MB_SCALE = 1.0 / (1024 * 1024);

    /**
     * Returns the total size, in MB, of the filesystem holding path, or -1 when StatFs fails, for
     * example for a path that does not exist.
     */
    public float getPathTotalDiskSize(String path) {
        try {
            StatFs statfs = new StatFs(path);
            // Casting to double before multiplying keeps the two int values from overflowing on
            // large volumes.
            double size = (double) statfs.getBlockSize() * statfs.getBlockCount();
            size *= MB_SCALE;// 转换成MB
            return (float) size;
        } catch (Exception ex) {
            Log.e("DeviceTool", ex.toString());
            return -1f;
        }
    }

    public float getPathFreeDiskSize(String path) {
        try {
            StatFs statfs = new StatFs(path);
            // Available blocks are those usable by ordinary apps, so this can be less than the raw
            // free space.
            double size = (double) statfs.getBlockSize() * statfs.getAvailableBlocks();
            size *= MB_SCALE;
            return (float) size;
        } catch (Exception ex) {
            Log.e("DeviceTool", ex.toString());
            return -1f;
        }
    }

    /* 获取内部存储总空间大小*/
    public float getTotalDiskSize() {
        // Measures the filesystem holding the app data directory.
        String path = Environment.getDataDirectory().getAbsolutePath();
        return getPathTotalDiskSize(path);
    }

    /* 获取内部存储可用空间大小*/
    public float getFreeDiskSize() {
        String path = Environment.getDataDirectory().getAbsolutePath();
        return getPathFreeDiskSize(path);
    }

    /* 获取外部存储总空间大小*/
    public float getTotalExternalDiskSize() {
        // Measures the primary external storage, and returns -1 if StatFs cannot read it.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return getPathTotalDiskSize(path);
    }

    /* 获取外部存储可用空间大小*/
    public float getFreeExternalDiskSize() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return getPathFreeDiskSize(path);
    }

    private Activity activity;

    /**
     * Used by the constructor-time setup, the live memory getters and the monitor loop.
     */
    private ActivityManager activityManager;

    private int targetSdkVersion;

    /**
     * Switches the memory and CPU getters between live queries and cached fields.
     */
    private boolean monitorEnabled = false;
    private Thread monitorThread;
    /**
     * Sleep between monitor passes, in milliseconds.
     */
    private int monitorInterval = 1000;
    /**
     * Cached monitor results; -1 means no pass has finished yet.
     */
    private float currentProcessMemory = -1f;
    private float currentProcessCPU = -1f;
    private float freeMemorySize = -1f;
    private float totalMemorySize = -1f;
    /**
     * Baselines for the CPU delta, rewritten by each getCurrentProcessCPU call.
     */
    private double lastProcessCpuTime = 0d;
    private double lastTotalCpuTime = 0d;

    /**
     * Source of showMessageBox ids; never reset.
     */
    private int messageBoxId = 0;

    private final static String logTag = "DeviceTool";

    /** ========================================= 内存监控 ================================================ */
    void monitorThreadLoop() {
        // Built once, since the process id does not change while the loop runs.
        int[] pids = new int[1];
        pids[0] = android.os.Process.myPid();
        // The flag is read on each pass. Disabling ends the loop after the current sleep at the
        // latest, and so does a newer thread from a later enable.
        while (monitorEnabled && monitorThread == Thread.currentThread()) {
            try {
                android.os.Debug.MemoryInfo[] processMemoryInfos = activityManager.getProcessMemoryInfo(pids);
                currentProcessMemory = processMemoryInfos[0].getTotalPss() / 1024.0f;

                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                freeMemorySize = (float) (memoryInfo.availMem * MB_SCALE);
                totalMemorySize = (float) (memoryInfo.totalMem * MB_SCALE);

                // Taken last in each pass, so consecutive CPU samples are about one interval plus
                // the query time apart.
                currentProcessCPU = getCurrentProcessCPU();
            }
            catch (Exception ex) {
                Log.e("DeviceTool", "DeviceTool Monitor Exception: " + ex.toString());
            }
            try
            {
                // An interrupt during the sleep ends the thread through the return below, even
                // while the flag is still set.
                Thread.sleep(monitorInterval);
            }
            catch(Exception ex){
                Log.e(logTag, ex.toString());
                return;
            }
        }
    }
}
