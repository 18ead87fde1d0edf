// Stand-in for Unity's player activity: Unity's engine is not rebuilt here, so StartingActivity runs as a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
