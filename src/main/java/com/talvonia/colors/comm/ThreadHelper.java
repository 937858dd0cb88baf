/*
 * Records the main thread and a Handler at startup so work can be run on or posted to that thread.
 * It also keeps the application Context for other helpers.
 */
package com.talvonia.colors.comm;

import android.content.Context;
import android.os.Handler;

public class ThreadHelper {

    private static Context appContext;

    private static int mainThreadId;

    private static Handler handler;

    public static Context getContext() {
        return appContext;
    }


    /**
     * Must run on the main thread first, because the no-argument Handler binds to the calling
     * thread's Looper. Before init, post returns false and runOnMainThread drops the task.
     */
    public static void init(Context context) {
        mainThreadId = android.os.Process.myTid();
        handler = new Handler();
        appContext = context;
    }

    public static boolean post(Runnable r) {
        boolean retVal = false;
        Handler handler = getHandler();
        if (handler != null) {
            retVal = handler.post(r);
        }
        return retVal;
    }


    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public static boolean isMainThread() {
        return android.os.Process.myTid() == mainThreadId;
    }


    public static Handler getHandler() {
        return handler;
    }

}
