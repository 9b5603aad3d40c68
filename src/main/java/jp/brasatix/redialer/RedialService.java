/*
 * Keeps the app in the foreground while a redial run is active, so the loop goes on while the
 * phone's call screen is in front. It shows the ongoing card in Notifier.ID, the slot that
 * Notifier.update refreshes.
 */
package jp.brasatix.redialer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** リダイアル中の常駐サービス。 */
public class RedialService extends Service {

    static void start(Context c) {
        c.startForegroundService(new Intent(c, RedialService.class));
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, RedialService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(Notifier.ID, Notifier.ongoing(this));
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
