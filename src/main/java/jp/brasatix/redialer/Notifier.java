/*
 * Builds and posts two kinds of notification. One is a persistent card in slot ID that mirrors
 * RedialManager's attempt count, label and phase, and carries skip and stop buttons. The other is
 * an auto-cancelling result notice in its own slot, so a result never overwrites the ongoing card.
 * createChannels must run before either is posted, because both builders name a channel id. update
 * is the one path for the persistent slot: it asks the manager whether redialing is active, then
 * re-posts or cancels.
 */
package jp.brasatix.redialer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** 通知の作成・切替・削除をまとめたクラス。 */
public final class Notifier {
    static final String CH_ONGOING = "ongoing";
    static final String CH_RESULT  = "result";
    static final int ID = 1;             // 「リダイアル中」の単一スロット
    private static final int ID_RESULT = 2; // 結果用（常駐とは別）

    private Notifier() {}

    static void createChannels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ongoing = new NotificationChannel(
                CH_ONGOING, "リダイアル中", NotificationManager.IMPORTANCE_LOW);
        ongoing.setShowBadge(false);
        nm.createNotificationChannel(ongoing);
        nm.createNotificationChannel(new NotificationChannel(
                CH_RESULT, "リダイアルの結果", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * The caller passes a request code per button (1 for skip, 2 for stop). The intent targets
     * ActionReceiver explicitly, and its action string is what onReceive switches on.
     */
    private static PendingIntent action(Context c, String act, int req) {
        Intent i = new Intent(c, ActionReceiver.class).setAction(act);
        return PendingIntent.getBroadcast(c, req, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent openApp(Context c) {
        // NEW_TASK is needed because this starts from a notification rather than an activity.
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
        Intent i = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Math.max(1, ...) shows "第 1 回" even while attempt() is still 0 before the first dial.
     */
    static Notification ongoing(Context c) {
        RedialManager m = RedialManager.get(c);
        return new Notification.Builder(c, CH_ONGOING)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("リダイアル中（第 " + Math.max(1, m.attempt()) + " 回）")
                .setContentText(m.label() + " ・ " + m.phase())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp(c))
                .addAction(new Notification.Action.Builder(
                        null, "切って次へ", action(c, ActionReceiver.SKIP, 1)).build())
                .addAction(new Notification.Action.Builder(
                        null, "リダイアル停止", action(c, ActionReceiver.STOP, 2)).build())
                .build();
    }

    /** 状態に応じて単一スロットを出す／消す。 */
    public static void update(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // notify with the same ID replaces the earlier content, so repeated calls refresh one card
        // instead of adding more.
        if (RedialManager.get(c).isActive()) nm.notify(ID, ongoing(c));
        else nm.cancel(ID);
    }

    /** 結果を出す（常駐スロットとは別の自動消去型）。 */
    static void result(Context c, String title, String text) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Notification n = new Notification.Builder(c, CH_RESULT)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openApp(c))
                .build();
        // Using a separate ID means a new result replaces the previous result, while update's
        // cancel(ID) never removes it.
        nm.notify(ID_RESULT, n);
    }
}
