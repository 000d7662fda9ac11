package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the Unity engine's player: a plain view; messages to the game go to the log.
 */
public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
    }

    public void quit() {
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + " " + method + " " + message);
    }
}
