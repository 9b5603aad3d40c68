/*
 * Receives the taps on the ongoing notification's buttons. Skip asks RedialManager to move on and
 * shows any message it returns as a toast. Stop ends redialing.
 */
package jp.brasatix.redialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** 通知のボタンを受けるだけ。UI 無しでリダイアルを操作する。 */
public class ActionReceiver extends BroadcastReceiver {
    static final String SKIP = "jp.brasatix.redialer.SKIP";
    static final String STOP = "jp.brasatix.redialer.STOP";

    @Override public void onReceive(Context c, Intent intent) {
        String a = intent.getAction();
        RedialManager m = RedialManager.get(c);
        if (SKIP.equals(a)) {
            String r = m.skip();
            if (r != null) Toast.makeText(c, r, Toast.LENGTH_LONG).show();
        } else if (STOP.equals(a)) {
            m.stop();
        }
        // This runs for any action, even an unrecognised one, so the notification always matches
        // the manager's current state.
        Notifier.update(c);
    }
}
