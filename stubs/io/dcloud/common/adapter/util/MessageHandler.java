package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the web-app runtime's MessageHandler (a host program, not rebuilt here): runs a
 * message on the main looper.
 */
public class MessageHandler {

    public interface IMessages {
        void execute(Object msg);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void sendMessage(final IMessages message, final Object msg) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                message.execute(msg);
            }
        });
    }
}
