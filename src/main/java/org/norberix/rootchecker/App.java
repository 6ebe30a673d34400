/*
 * Application subclass that runs two static calls when the class is loaded, then, on creation,
 * loads the AsyncTask class and ignores any failure.
 */
package org.norberix.rootchecker;

public final class App extends com.c.a.a_2 {
    static {
        com.c.a.b_2.a_2.a();
        com.c.a.b_2.a_2.b();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Initialize AsyncTask's class on the main thread.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }
}
