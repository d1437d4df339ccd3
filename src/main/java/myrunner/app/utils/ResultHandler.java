/*
 * Keeps at most one waiting receiver in a static field. It hands that receiver the next activity
 * result once, and a new register replaces the one before.
 */
package myrunner.app.utils;

import android.content.Intent;

/**
 * Hands activity results to whoever waits for them (the image picker).
 */
public class ResultHandler {

    public interface Receiver {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static Receiver receiver;

    public static void register(Receiver waiting) {
        receiver = waiting;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Receiver waiting = receiver;
        if (waiting != null) {
            // The receiver is cleared before the call. A receiver that registers again from inside
            // its callback therefore stays registered, and a later result never reaches the old
            // one twice.
            receiver = null;
            waiting.onActivityResult(requestCode, resultCode, data);
        }
    }
}
