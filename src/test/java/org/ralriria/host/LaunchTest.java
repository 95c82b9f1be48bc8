/*
 * Launches PortActivity under Robolectric and checks that its content view starts with a
 * SurfaceView at a 60 fps target, and that PortActivity.log writes its text to logcat under the
 * PortBridge tag.
 */
package org.ralriria.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsOverThePlayerSurfaceAt60Fps() {
        PortActivity activity = Screens.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SurfaceView);
        assertEquals(60, PortActivity.targetFrameRate());
    }

    @Test
    public void bridgeLogReachesLogcat() {
        PortActivity.log("text");
        // ShadowLog keeps each log call in memory, so the entry just written can be read back by
        // tag.
        assertEquals("text", ShadowLog.getLogsForTag("PortBridge").get(0).msg);
    }
}
