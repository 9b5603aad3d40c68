/*
 * Registers the notification channels once at process start, before anything posts to them.
 */
package jp.brasatix.redialer;

import android.app.Application;

public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Notifier.createChannels(this);
    }
}
