/*
 * Runs MainActivity through Robolectric's full setup, which starts TypeServer, then joins its own
 * thread, which never ends, so the server stays up until the process is killed.
 */
package com.jaldalin.iptv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android's launcher would, with Robolectric as the host, and keeps it up until Ctrl-C. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("TypeServer: http://127.0.0.1:8787 (Ctrl-C to stop)");
        Thread.currentThread().join();
    }
}
