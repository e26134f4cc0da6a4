/*
 * Checks, under Robolectric, the DeviceTool that MoyoGame holds once MainActivity has started.
 * Each test sets one part of the simulated device through Robolectric shadows: permissions, secure
 * settings, telephony, memory, file-system stats or the process id. It then asserts what
 * DeviceTool reports. setUp launches a fresh activity before every test and takes the tool from
 * the singleton afterwards. The nested shadow gives process memory a fixed figure, which the
 * memory tests expect back in megabytes.
 */
package com.zennenor.onepunchman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.lang.management.ManagementFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The Config line installs the nested shadow for every test in the class, replacing Robolectric's
 * ActivityManager answer for process memory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceToolTest.ShadowProcessMemory.class)
public class DeviceToolTest {
    /** Robolectric answers no process memory: this process uses 153600 KB. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        /**
         * Each call returns one entry whatever pids are passed; 153600 / 1024 gives the 150 MB
         * that the tests expect from getCurrentUsedMemory.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 153600;
            return new Debug.MemoryInfo[]{info};
        }
    }

    /**
     * Granted per test through the application shadow; Robolectric starts each test with a fresh
     * application, so no test sees another test's grant.
     */
    private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";

    private MainActivity activity;
    private DeviceTool deviceTool;

    @Before
    public void setUp() {
        // setup drives create, start and resume, so MainActivity.onCreate has called
        // MoyoGame.TryInit before deviceTool is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        deviceTool = MoyoGame.getInstance().deviceTool;
    }

    /**
     * Returns the shadow of the telephony service, through which the tests set the SIM state,
     * operators, device id and data state.
     */
    private ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void permissionsFollowTheDevice() {
        // The codes asserted are 2 while the permission is denied and 1 once the application holds
        // it.
        assertEquals(2, deviceTool.getPermissionStatus(PHONE_STATE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        assertEquals(1, deviceTool.getPermissionStatus(PHONE_STATE));

        // The rationale answer stays false until the package manager shadow is told to show it for
        // this permission.
        assertFalse(deviceTool.shouldShowRequestPermissionRationale("android.permission.CAMERA"));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
        assertTrue(deviceTool.shouldShowRequestPermissionRationale("android.permission.CAMERA"));
    }

    @Test
    public void deviceInfo() {
        // 35 and 34 are the platform SDK and target SDK expected under this test setup.
        assertEquals(35, deviceTool.getAndroidSdkInt());
        assertEquals(34, deviceTool.getTargetSdkVersion());
        // ANDROID_ID is written into the simulated secure settings, so getAndroidID reads it back.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", deviceTool.getAndroidID());

        // getIMEI gives an empty string while READ_PHONE_STATE is missing, even with a device id
        // set, and gives the id once the permission is granted.
        telephony().setDeviceId("490154203237518");
        assertEquals("", deviceTool.getIMEI());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        assertEquals("490154203237518", deviceTool.getIMEI());
    }

    @Test
    public void operatorNeedsAReadySim() {
        // With the SIM absent, every operator query answers the error text and -1 instead of an
        // operator code, for both the subscription pair and the cellular pair.
        telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(deviceTool.hasSim());
        assertEquals("error:no sim!", deviceTool.getSubscriptionOperator());
        assertEquals(-1, deviceTool.getSubscriptionOperatorType());
        assertEquals("error:no sim!", deviceTool.getCellularOperator());
        assertEquals(-1, deviceTool.getCellularOperatorType());
    }

    @Test
    public void operatorCodesMapToGroups() {
        // With the SIM ready, the network operator comes back as set and is grouped by code: 46001
        // gives 2, 46007 gives 1, 46011 gives 3, and 31026, which is outside these, gives 0.
        telephony().setSimState(TelephonyManager.SIM_STATE_READY);
        telephony().setNetworkOperator("46001");
        assertEquals("46001", deviceTool.getSubscriptionOperator());
        assertEquals(2, deviceTool.getSubscriptionOperatorType());
        telephony().setNetworkOperator("46007");
        assertEquals(1, deviceTool.getSubscriptionOperatorType());
        telephony().setNetworkOperator("46011");
        assertEquals(3, deviceTool.getSubscriptionOperatorType());
        telephony().setNetworkOperator("31026");
        assertEquals(0, deviceTool.getSubscriptionOperatorType());
        // The SIM issuer is read only while mobile data is enabled.
        telephony().setSimOperator("46000");
        // With a SIM operator set but data off, the cellular pair gives the disabled text and -2,
        // which is distinct from the -1 for no SIM.
        assertEquals("error:mobile data disable!", deviceTool.getCellularOperator());
        assertEquals(-2, deviceTool.getCellularOperatorType());
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Maps the default data subscription id to this same manager, so a lookup by that id
        // returns the manager whose data state the next line enables.
        telephony().setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), manager);
        telephony().setDataEnabled(true);
        assertEquals("46000", deviceTool.getCellularOperator());
        // 46000, the SIM operator, falls in group 1, like 46007.
        assertEquals(1, deviceTool.getCellularOperatorType());
    }

    @Test
    public void memoryInMegabytes() {
        // availMem and totalMem are in bytes: 2147483648 / 1048576 = 2048 MB free and 4294967296 /
        // 1048576 = 4096 MB total. Used memory comes from the nested shadow, not from this info.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 2147483648L;
        memoryInfo.totalMem = 4294967296L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        assertEquals(2048f, deviceTool.getFreeMemorySize(), 0f);
        assertEquals(4096f, deviceTool.getTotalMemorySize(), 0f);
        assertEquals(150f, deviceTool.getCurrentUsedMemory(), 0f);
    }

    @Test
    public void cpuFromProc() {
        // The JVM's runtime name has the form pid@host, so the part before @ is the real process
        // id. Handing it to ShadowProcess makes myPid name a process whose entries exist under
        // /proc on the machine running the test.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        ShadowProcess.setPid(Integer.parseInt(name.substring(0, name.indexOf('@'))));
        // Total CPU time covers all processes, so it exceeds this process's time; usage is
        // expected as a percentage above 0 and at most 100.
        assertTrue(deviceTool.getCurCpuTime(android.os.Process.myPid()) > 0);
        assertTrue(deviceTool.getTotalCpuTime() > deviceTool.getCurCpuTime(android.os.Process.myPid()));
        float cpu = deviceTool.getCurrentUsedCPU();
        assertTrue(cpu > 0f && cpu <= 100f);
        // A pid with no process gives 0 rather than an exception.
        assertEquals(0d, deviceTool.getCurCpuTime(-1), 0d);
    }

    @Test
    public void diskSizesInMegabytes() {
        // registerStats takes total, free and available block counts, and a size is blocks times
        // BLOCK_SIZE over 1048576. Total uses the 1024 blocks, while free uses the 256 available
        // blocks, not the 512 free ones.
        ShadowStatFs.registerStats("/games", 1024, 512, 256);
        assertEquals(ShadowStatFs.BLOCK_SIZE * 1024f / 1048576, deviceTool.getPathTotalDiskSize("/games"), 0f);
        assertEquals(ShadowStatFs.BLOCK_SIZE * 256f / 1048576, deviceTool.getPathFreeDiskSize("/games"), 0f);
        // getFreeDiskSize reads the data directory and getTotalExternalDiskSize reads the external
        // storage directory, each from its own registered stats: 100 available blocks and 4096
        // total blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2048, 100, 100);
        assertEquals(ShadowStatFs.BLOCK_SIZE * 100f / 1048576, deviceTool.getFreeDiskSize(), 0f);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 10, 8);
        assertEquals(ShadowStatFs.BLOCK_SIZE * 4096f / 1048576, deviceTool.getTotalExternalDiskSize(), 0f);
    }

    @Test
    public void monitorCachesMemory() throws Exception {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 300 MB free and 900 MB total, given in bytes.
        memoryInfo.availMem = 1048576L * 300;
        memoryInfo.totalMem = 1048576L * 900;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // The monitor fills its figures on another thread, and the total reads below 0 until its
        // first pass, so the loop waits for up to 100 × 50 ms = 5 s.
        deviceTool.enableMonitor(true);
        try {
            for (int i = 0; i < 100 && deviceTool.getTotalMemorySize() < 0; i++)
                Thread.sleep(50);
            assertEquals(900f, deviceTool.getTotalMemorySize(), 0f);
            assertEquals(300f, deviceTool.getFreeMemorySize(), 0f);
            // 150 again comes from the nested shadow's 153600 KB.
            assertEquals(150f, deviceTool.getCurrentUsedMemory(), 0f);
            // Cached: a change shows only after the next pass.
            memoryInfo.totalMem = 1048576L * 100;
            assertEquals(900f, deviceTool.getTotalMemorySize(), 0f);
        } finally {
            deviceTool.enableMonitor(false);
        }
        // With the monitor off, the total is read directly again and shows the new 100 MB.
        assertEquals(100f, deviceTool.getTotalMemorySize(), 0f);
    }

    @Test
    public void messageBoxesGetRisingIds() {
        // showMessageBox returns an id at once, but the dialog appears only when the main looper
        // runs, hence the idle call before inspecting it.
        int first = deviceTool.showMessageBox("Update", "A new version is out.", "OK", "Later");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        int second = deviceTool.showMessageBox("Notice", "Maintenance tonight.", "OK", "");
        shadowOf(Looper.getMainLooper()).idle();
        // Ids rise by one with each call.
        assertEquals(first + 1, second);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With no text given for the negative button, that button is hidden while the positive one
        // stays visible.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
