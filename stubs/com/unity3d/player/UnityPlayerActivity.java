package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's UnityPlayerActivity: not Unity, only the activity the plug-in extends. */
public class UnityPlayerActivity extends Activity {
}
