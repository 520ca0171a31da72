// Stand-in for com.hjq.toast.Toaster (the toast library is not served here): shows a plain
// android.widget.Toast on the main thread. Not the real library.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class Toaster {
    private static Application application;

    private Toaster() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void show(int id) {
        show(application.getString(id), Toast.LENGTH_SHORT);
    }

    public static void showLong(int id) {
        show(application.getString(id), Toast.LENGTH_LONG);
    }

    private static void show(CharSequence text, int duration) {
        Runnable toast = () -> Toast.makeText(application, text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
