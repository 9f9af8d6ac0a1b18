/*
 * Polls a condition and drains the Robolectric main looper between checks, so results posted back
 * to the main thread by other threads get run; it fails the test once 20 seconds have passed.
 */
package com.rentavel.radio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the app's background work (AsyncTasks, the metadata timer) is done. */
final class Eventually {
    private Eventually() {
    }

    static void until(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short pause gives threads outside the looper time to make progress before
                // the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
