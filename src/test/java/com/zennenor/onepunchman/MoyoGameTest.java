/*
 * Exercises MoyoGame end to end under Robolectric by launching MainActivity and checking effects
 * outside Java. Unity calls are read back from the log lines that the UnityPlayer stub writes
 * under the tag UnityPlayer. Started activities and permission requests come from the activity
 * shadow, and files from the app's files directory. The audio helper adds or removes a simulated
 * output device, runs the main looper and returns what reached Unity. Each test launches the
 * activity itself through start, so it can first set state such as granted permissions.
 */
package com.zennenor.onepunchman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MoyoGameTest {
    private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MoyoGame game;

    @Before
    public void setUp() {
        // Declared in every test before any activity is launched, so the feature is already
        // present when MoyoGame starts during onCreate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
    }

    private void start() {
        // setup runs create, start and resume, and the singleton is read only afterwards, so it
        // reflects what TryInit did for this activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = MoyoGame.getInstance();
    }

    /** Adds or removes a device of the given type and returns what Unity got since the call. */
    static List<String> unityMessagesAfterAudioChange(Context context, int type, boolean added) {
        // The log is cleared first, so only messages caused by this change are returned.
        ShadowLog.clear();
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The true argument makes the shadow notify the registered device callbacks; these run on
        // the main looper, hence the idle call.
        if (added)
            shadowOf(manager).addOutputDevice(device, true);
        else
            shadowOf(manager).removeOutputDevice(device, true);
        shadowOf(Looper.getMainLooper()).idle();
        return unityMessages();
    }

    static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        // Each message has the form gameObject.method(json), as the UnityPlayer stub logs it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void startBuildsTheToolsOnTheLaunchedActivity() {
        start();
        assertEquals(activity, game.activity);
        assertNotNull(game.deviceTool);
        assertNotNull(game.networkTool);
        assertEquals(SDKMessageCenter.getInstance(), game.sdkMessageCenter);
        // Without READ_PHONE_STATE no audio listener is registered.
        assertTrue(unityMessagesAfterAudioChange(activity, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, true).isEmpty());
    }

    @Test
    public void startWithPhoneStateListensToBluetoothOutputs() {
        // Granted before start, so the permission is present when onCreate initialises the game.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        start();
        // Adding a Bluetooth A2DP output sends audioStateType 1, removing it sends 0, and adding
        // wired headphones sends nothing.
        assertEquals("[SDKMessageReceiver.OnAudioDevicesChangedMY({\"audioStateType\":1})]",
                unityMessagesAfterAudioChange(activity, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, true).toString());
        assertEquals("[SDKMessageReceiver.OnAudioDevicesChangedMY({\"audioStateType\":0})]",
                unityMessagesAfterAudioChange(activity, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, false).toString());
        assertTrue(unityMessagesAfterAudioChange(activity, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, true).isEmpty());
        // After fini the listener is gone: a later change neither crashes nor reaches Unity.
        controller.pause().stop().destroy();
        assertTrue(unityMessagesAfterAudioChange(activity, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, true).isEmpty());
    }

    @Test
    public void lifecycleReachesTheGame() {
        start();
        // isRunning follows pause and resume.
        assertTrue(game.isRunning());
        controller.pause();
        assertFalse(game.isRunning());
        controller.resume();
        assertTrue(game.isRunning());
        controller.pause().stop().destroy();
        // After destroy the game no longer holds the activity, so calls that need it return null
        // or false.
        assertNull(game.activity);
        assertNull(game.readAssetsText("hello.txt"));
        assertFalse(game.extractFile("hello.txt", new File(activity.getFilesDir(), "x").getPath()));
        // Passes only if no exception escapes once the activity is gone.
        game.onReceiveMessageFromUnity("{\"msgName\":\"dropped\"}");
    }

    @Test
    public void readsAssets() {
        start();
        // hello.txt is a test asset and missing.txt is not, so both readers return null for
        // missing.txt.
        assertEquals("Hello from the game's assets.\n", game.readAssetsText("hello.txt"));
        assertArrayEquals("Hello from the game's assets.\n".getBytes(), game.readAssetsBinary("hello.txt"));
        assertNull(game.readAssetsText("missing.txt"));
        assertNull(game.readAssetsBinary("missing.txt"));
    }

    @Test
    public void extractsAssets() throws Exception {
        start();
        File target = new File(activity.getFilesDir(), "hello.txt");
        // extractFile copies synchronously and returns whether the copy succeeded.
        assertTrue(game.extractFile("hello.txt", target.getPath()));
        assertEquals("Hello from the game's assets.\n", new String(Files.readAllBytes(target.toPath()), "utf-8"));
        assertFalse(game.extractFile("missing.txt", new File(activity.getFilesDir(), "missing.txt").getPath()));
    }

    @Test
    public void extractsAssetsInTheBackground() throws Exception {
        start();
        File target = new File(activity.getFilesDir(), "background.txt");
        // createFileExtractor only builds the thread; start runs it and join waits, after which
        // progress is 1 and success is true.
        FileExtractor extractor = game.createFileExtractor("hello.txt", target.getPath());
        extractor.start();
        extractor.join();
        assertTrue(extractor.isSuccess());
        assertEquals(1f, extractor.getProgress(), 0f);
        assertEquals("Hello from the game's assets.\n", new String(Files.readAllBytes(target.toPath()), "utf-8"));

        // A missing asset fails at open, before any byte is read, so progress stays 0.
        FileExtractor missing = game.createFileExtractor("missing.txt", target.getPath() + ".2");
        missing.start();
        missing.join();
        assertFalse(missing.isSuccess());
        assertEquals(0f, missing.getProgress(), 0f);
    }

    @Test
    public void messagesFromUnityReachTheirListenerOnTheUiThread() {
        start();
        final List<JSONObject> received = new ArrayList<JSONObject>();
        // The listener asserts that it runs on the main looper, so delivery from
        // onReceiveMessageFromUnity is expected there; the list is checked only after idle.
        game.sdkMessageCenter.registerListener("login", new SDKMessageCenter.MessageListener() {
            @Override
            public void onMessage(JSONObject json) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                received.add(json);
            }
        });
        // Text that is not JSON and a msgName with no listener are both dropped, so only the login
        // message reaches the list.
        game.onReceiveMessageFromUnity("not json");
        game.onReceiveMessageFromUnity("{\"msgName\":\"other\"}");
        game.onReceiveMessageFromUnity("{\"msgName\":\"login\",\"user\":7}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(7, received.get(0).optInt("user"));
    }

    @Test
    public void temperatureMonitorSendsDegreesUntilTurnedOff() {
        start();
        ShadowLog.clear();
        game.enableTemperatureMonitor(true);
        // The repeated enable must add no receiver, or the broadcast below would be logged twice.
        game.enableTemperatureMonitor(true);
        // 365 tenths become 36.5; the extra key is the one BatteryManager.EXTRA_TEMPERATURE names.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 365));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[SDKMessageReceiver.OnBatteryTemperatureChangedMY({\"temperature\":36.5})]", unityMessages().toString());

        ShadowLog.clear();
        game.enableTemperatureMonitor(false);
        // Once disabled, a new broadcast reaches no receiver, so Unity gets nothing.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void installsAnApkThroughTheFileProvider() throws Exception {
        start();
        // A path with no file starts no activity.
        game.InstallApk(new File(activity.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        File apk = new File(activity.getFilesDir(), "game.apk");
        // An empty file is enough for the install intent to be started.
        new FileOutputStream(apk).close();
        game.InstallApk(apk.getPath());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file under filesDir is shared through the FileProvider authority as a content URI
        // rather than a file path, with read permission granted to whatever handles the intent.
        assertEquals("content://com.zennenor.onepunchman.fileprovider/files/game.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void opensTheAppSettingsPage() {
        start();
        // Opens this package's details page in the system settings.
        game.openAppSetUI();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.zennenor.onepunchman", intent.getData().toString());
    }

    @Test
    public void readsTheChannelId() throws Exception {
        start();
        assertEquals("default", game.GetChannelId());
    }

    @Test
    public void permissionsAreCheckedAndRequested() {
        start();
        // READ_PHONE_STATE is not granted until the test grants it further down.
        assertFalse(game.hasPermission(PHONE_STATE));
        // RequestPermission passes the caller's request code through, while
        // startPermissionActivity and requestPermission are both seen using 100.
        game.RequestPermission("android.permission.CAMERA", 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, request.requestedPermissions);
        game.startPermissionActivity(new String[]{PHONE_STATE, "android.permission.CAMERA"});
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // A grant of code 100 starts the audio listener.
        game.requestPermission(PHONE_STATE);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        assertTrue(game.hasPermission(PHONE_STATE));
        // The result travels through MainActivity to the game, and the Bluetooth change that
        // follows shows it was handled.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals("[SDKMessageReceiver.OnAudioDevicesChangedMY({\"audioStateType\":1})]",
                unityMessagesAfterAudioChange(activity, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, true).toString());
    }

    @Test(expected = RuntimeException.class)
    public void reportCrashThrows() {
        start();
        // The test passes only if ReportCrash lets a RuntimeException escape.
        game.ReportCrash();
    }

    @Test
    public void windowDrawsIntoTheCutout() {
        start();
        // ScreenAdapter sets this mode only from API 28, so the check depends on the SDK the tests
        // run under.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
