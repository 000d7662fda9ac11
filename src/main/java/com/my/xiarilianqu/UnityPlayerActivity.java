/*
 * Puts a new UnityPlayer in the activity as its whole content on create, and quits that player
 * before the framework's own teardown runs.
 */
package com.my.xiarilianqu;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Shows the Unity player, and quits it when destroyed.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Null until onCreate runs.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
