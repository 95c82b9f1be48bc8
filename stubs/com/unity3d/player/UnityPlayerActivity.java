// Stand-in for Unity's player activity: Unity is not rebuilt here. It only gives PortActivity a
// superclass that starts, with a plain surface standing for the game's view.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SurfaceView(this));
    }
}
