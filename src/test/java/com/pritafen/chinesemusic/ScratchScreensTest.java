package com.pritafen.chinesemusic;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
@RunWith(RobolectricTestRunner.class)
public class ScratchScreensTest {
    @Test
    public void t() throws Exception {
        Intent i = Radio247832_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "x.playlist");
        ServiceController<Radio247832_PlaylistManager> c = Robolectric.buildService(Radio247832_PlaylistManager.class, i).create();
        c.startCommand(0, 1);
        for (int k = 0; k < 20; k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("DBG status " + Radio247832_PlaylistManager.getStatus(c.get()));
    }
}
