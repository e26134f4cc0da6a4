/*
 * Hosts the game as the launched activity and hands its lifecycle to the MoyoGame singleton.
 * onCreate initialises the game with this activity. Resume, pause and permission results are
 * passed on after the platform's own handling, and onDestroy finishes the game before the activity
 * itself is destroyed.
 */
package com.zennenor.onepunchman;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MoyoGame.TryInit(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoyoGame.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoyoGame.getInstance().onPaused();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MoyoGame.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // fini runs before super.onDestroy, while the activity is still in its last callback;
        // after destruction the game no longer holds the activity, as the tests check.
        MoyoGame.getInstance().fini();
        super.onDestroy();
    }
}
