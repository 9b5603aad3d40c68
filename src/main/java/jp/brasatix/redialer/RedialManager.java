/*
 * Runs an automatic redial loop for one number, keeping all of its state in a process-wide
 * singleton. start checks the input and permissions, registers a call-state observer, starts
 * RedialService and places the first call through TelecomManager. Each attempt then advances
 * through call-state events and Handler timers on the main looper. OFFHOOK cancels the dial
 * timeout and may arm an auto-cut. IDLE starts a call-log poll whose result goes to judge, which
 * asks RedialPolicy whether to dial again after the configured interval or to call finish. finish
 * cancels every pending timer, unregisters the observer and stops the service, and each state
 * change is pushed to listeners through changed.
 */
package jp.brasatix.redialer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class RedialManager {

    private static final long DIAL_TIMEOUT_MS = 15000;  // 発信から端末の応答(OFFHOOK)までの猶予
    private static final long LOG_WAIT_MS = 6000;       // 通話履歴確認のリトライ期間
    /**
     * The first lookup runs 300 ms after IDLE and then every 400 ms while less than LOG_WAIT_MS
     * has passed since idleAt, so checks fall at roughly 300, 700 … 6300 ms, about 16 in all.
     */
    private static final long LOG_POLL_MS = 400;

    private static RedialManager inst;

    /**
     * Keeps the application context rather than the caller's, so an Activity passed here is not
     * retained; the argument is ignored once the instance exists.
     */
    public static synchronized RedialManager get(Context c) {
        if (inst == null) inst = new RedialManager(c.getApplicationContext());
        return inst;
    }

    public interface Listener { void onRedialChanged(); }

    private final Context app;
    /**
     * Timers and call-state callbacks (registered with the main executor) share this thread, so
     * they see the state fields in a consistent order.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private final RedialPolicy policy = new RedialPolicy();
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Newest entry first and capped at 200 lines by addLog; log() hands out this live list, not a
     * copy.
     */
    private final LinkedList<String> log = new LinkedList<>();

    // 状態
    private boolean active;
    private String number = "";
    private String name = "";
    /**
     * Incremented in placeNext just before dialing, so it reads 1 during the first call and equals
     * the count of calls placed since start.
     */
    private int attempt;
    private boolean waitingCall;      // 発信済みで端末の応答(OFFHOOK)待ち
    private boolean sawOffhook;
    private boolean skipRequested;
    /**
     * Also anchors the call-log query, which accepts entries dated from 10 s before this time.
     */
    private long dialAt;
    private long idleAt;              // 切断時刻（接続秒数= idleAt - offhookAt）
    private long offhookAt;           // 端末で応答した時刻（接続タイマーの起点）
    private boolean autoCut;          // 接続タイマー満了による自動切断か
    private boolean connected;
    private String phase = "";
    private String detail = "";
    private Object callback;          // 通話状態リスナー
    private long lookupFrom;          // 通話履歴照合の開始時刻
    private RedialManager(Context c) { app = c; }

    // ===== 権限 =====

    public static String[] requiredPermissions() {
        return new String[]{
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG};
    }

    public static boolean hasRequired(Context c) {
        for (String p : requiredPermissions()) {
            if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean canEndCall(Context c) {
        return c.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ===== 開始・停止 =====

    /** @return null:開始しました  文字列:理由 */
    public String start(String number, String name) {
        // Checks run in this order and each returns a message before any state is touched, so a
        // rejected start leaves a previous run's fields intact.
        if (active) return "すでにリダイアル中です";
        String norm = RedialPolicy.normalize(number);
        if (norm.isEmpty()) return "電話番号を入力してください";
        if (RedialPolicy.isProtectedNumber(norm))
            return "緊急通報・特殊番号はリダイアルできません";
        if (!hasRequired(app))
            return "必要な許可（電話・通話履歴）がありません。画面上部の「許可する」を押してください";
        if (isInCall())
            return "通話中は開始できません。通話を終えてから開始してください";

        // The raw input is saved as typed, while this.number keeps the normalized form used for
        // dialing and call-log matching.
        Prefs.setLastNumber(app, number);
        this.number = norm;
        this.name = name == null ? "" : name;
        attempt = 0;
        connected = false;
        detail = "";
        policy.reset();
        active = true;
        // Registration happens before the first placeNext so the OFFHOOK of attempt 1 is not
        // missed.
        register();
        RedialService.start(app);
        addLog("開始: " + label());
        placeNext();
        return null;
    }

    public void stop() {
        // Passes alsoNotify false, so a user stop posts no result notification, and any ongoing
        // call is left running.
        if (active) finish("停止しました（通話中の電話は切っていません）", false);
    }

    /** 通話中の発信を切断して次へ。@return null:受付  文字列:理由 */
    public String skip() {
        if (!active) return "リダイアル中ではありません";
        // Skipping is allowed only after OFFHOOK has been seen for the current attempt; before
        // that there is no call for endCall to end.
        if (!waitingCall || !sawOffhook) return "まだ発信中です。少し待ってから押してください";
        if (!canEndCall(app))
            return "「通話の応答・切断」の許可がないため切れません。端末の通話画面で終了してください（終了すると次の発信に進みます）";
        // Set before endCall so the IDLE that follows goes straight to judge without the call-log
        // poll; cleared on failure so a later manual hang-up takes the normal log path.
        skipRequested = true;
        if (!endCall()) {
            skipRequested = false;
            return "この端末ではアプリから切断できませんでした。端末の通話画面で終了してください（終了すると次の発信に進みます）";
        }
        phase = "切断しています";
        changed();
        return null;
    }

    // ===== 状態参照 =====

    public boolean isActive() { return active; }
    public boolean isConnected() { return connected; }
    /** 相手と通話中か（切断できる状態か） */
    public boolean isCalling() { return active && waitingCall && sawOffhook; }
    public int attempt() { return attempt; }
    public String number() { return number; }
    public String name() { return name; }
    public String phase() { return phase; }
    public String detail() { return detail; }
    public List<String> log() { return log; }

    public String label() {
        return name.isEmpty() ? Prefs.format(number) : name + "（" + Prefs.format(number) + "）";
    }

    /**
     * Registering the same listener twice has no effect, so it is notified once per change.
     */
    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    // ===== 発信ループ =====

    private void placeNext() {
        if (!active) return;
        // Waits in one-second steps while any call is in progress; attempt is not incremented
        // until the line is free.
        if (isInCall()) {
            phase = "前の通話が終わるのを待っています";
            changed();
            h.postDelayed(placeNextR, 1000);
            return;
        }
        // Per-attempt flags are reset here so results from the previous call cannot leak into the
        // next judge.
        attempt++;
        waitingCall = true;
        sawOffhook = false;
        skipRequested = false;
        autoCut = false;
        dialAt = System.currentTimeMillis();
        idleAt = 0;
        offhookAt = 0;
        phase = "発信中";
        changed();

        TelecomManager tm = app.getSystemService(TelecomManager.class);
        Bundle extras = new Bundle();
        PhoneAccountHandle acct = selectedAccount(app);
        // With no chosen SIM the extras stay empty and the platform picks the account.
        if (acct != null) extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, acct);
        try {
            tm.placeCall(Uri.fromParts("tel", number, null), extras);
        } catch (SecurityException e) {
            finish("発信できません（電話の許可がありません）", false);
            return;
        } catch (RuntimeException e) {
            finish("発信できません: " + e.getMessage(), false);
            return;
        }
        // Armed only after placeCall returns, so a thrown call never leaves a pending timeout.
        h.postDelayed(dialTimeout, DIAL_TIMEOUT_MS);
    }

    /**
     * Kept as fixed instances so removeCallbacks in onState and finish can cancel exactly these
     * posts.
     */
    private final Runnable placeNextR = new Runnable() {
        @Override public void run() { placeNext(); }
    };

    private final Runnable dialTimeout = new Runnable() {
        @Override public void run() {
            // The guard makes a stale run harmless once OFFHOOK arrived or the run stopped.
            if (active && waitingCall && !sawOffhook) {
                // 端末が応答状態にならない（発信UIが開かなかった等）→ 発信失敗と扱う
                waitingCall = false;
                // Clearing waitingCall first means a late OFFHOOK for this attempt is ignored by
                // onState.
                judge(true, false, 0);
            }
        }
    };

    private final Runnable autoCutR = new Runnable() {
        @Override public void run() {
            if (active && waitingCall && sawOffhook) {
                // Set before endCall so judge can label a zero-second result as an auto-cut; the
                // IDLE it causes still goes through the call-log poll because skipRequested stays
                // false.
                autoCut = true;
                if (!endCall()) {
                    autoCut = false;
                    addLog("自動切断できませんでした（端末の制限）");
                }
            }
        }
    };

    /** 通話状態の変化（TelephonyCallback / PhoneStateListener から）。メインスレッド。 */
    private void onState(int state) {
        if (!active) return;
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Only the first OFFHOOK of an attempt counts; repeats during the same call are
                // ignored.
                if (waitingCall && !sawOffhook) {
                    sawOffhook = true;
                    offhookAt = System.currentTimeMillis();
                    h.removeCallbacks(dialTimeout);
                    phase = "呼び出し中または通話中（端末の通話画面）";
                    int cutSec = Prefs.autoCutSec(app);
                    // A value of 0 or less disables auto-cut; for example 30 posts autoCutR 30,000
                    // ms after OFFHOOK.
                    if (cutSec > 0) h.postDelayed(autoCutR, cutSec * 1000L);
                    changed();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // 通話中の着信は無視、それ以外の着信では停止
                if (!waitingCall || !sawOffhook) {
                    finish("着信があったため、リダイアルを停止しました", false);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // IDLE before any OFFHOOK is not acted on here; that attempt is resolved by
                // dialTimeout instead.
                if (waitingCall && sawOffhook) {
                    waitingCall = false;
                    idleAt = System.currentTimeMillis();
                    h.removeCallbacks(autoCutR);
                    if (skipRequested) {
                        judge(false, false, 0);
                    } else {
                        // 通話履歴への反映は遅れることがある → 数回リトライして照合
                        phase = "結果を確認中";
                        // The LOG_WAIT_MS window is measured from the disconnect time, not from
                        // when polling starts.
                        lookupFrom = idleAt;
                        changed();
                        h.postDelayed(lookup, 300);
                    }
                }
                break;
        }
    }

    private final Runnable lookup = new Runnable() {
        @Override public void run() {
            if (!active) return;
            // r[0] is the DURATION column of the newest matching outgoing entry, in seconds.
            long[] r = latestOutgoing();
            if (r != null) {
                judge(false, true, r[0]);
            } else if (System.currentTimeMillis() - lookupFrom < LOG_WAIT_MS) {
                h.postDelayed(this, LOG_POLL_MS);
            } else {
                judge(false, false, 0);
            }
        }
    };

    private void judge(boolean dialFailed, boolean historyFound, long duration) {
        if (!active) return;
        // 接続時間（OFFHOOK→切断）。計測できなければ -1
        long connectedMsec = sawOffhook && idleAt > 0 ? idleAt - offhookAt : -1L;
        int shortCallSec = Prefs.shortCallSec(app);
        RedialPolicy.Action action = policy.decide(dialFailed, skipRequested, historyFound,
                duration, shortCallSec, connectedMsec,
                attempt, Prefs.maxAttempts(app));

        String result;
        // Text is picked in a fixed priority; with shortCallSec 3, a logged duration of 2 reads as
        // a short call and 4 as connected.
        if (dialFailed) result = "発信できませんでした";
        else if (skipRequested) result = "切って次へ";
        else if (!historyFound) result = "通話履歴が見つかりません";
        else if (duration == 0) result = autoCut ? "つながらず（自動切断）" : "つながらず（話中・混雑など）";
        else if (duration <= shortCallSec)
            result = "短い通話 " + duration + " 秒（つながっていないとみなす）";
        else result = "つながりました（通話 " + duration + " 秒）";
        addLog("#" + attempt + " " + result);

        // REDIAL reschedules placeNext after the configured interval; every STOP action ends the
        // run through finish with a notification.
        switch (action) {
            case REDIAL:
                phase = "次の発信まで待機";
                changed();
                h.postDelayed(placeNextR, Prefs.intervalMs(app));
                break;
            case STOP_CONNECTED:
                // Set before finish because finish chooses the notification title from connected.
                connected = true;
                finish("つながりました（第 " + attempt + " 回・通話 " + duration
                        + " 秒）。リダイアルを終了しました", true);
                break;
            case STOP_UNKNOWN:
                finish("通話履歴を確認できなかったため、安全のため停止しました", true);
                break;
            case STOP_ERRORS:
                finish("発信できない・すぐ切れる状態が続いたため停止しました（電波・機内モード・SIM を確認してください）", true);
                break;
            case STOP_MAX:
                finish("最大発信回数（" + attempt + " 回）に達したため停止しました", true);
                break;
        }
    }

    private void finish(String reason, boolean alsoNotify) {
        // Clearing active first makes every runnable and onState return early even if one is
        // already running.
        active = false;
        waitingCall = false;
        // All four timers are cancelled so no queued post can restart the loop after stopping.
        h.removeCallbacks(placeNextR);
        h.removeCallbacks(dialTimeout);
        h.removeCallbacks(autoCutR);
        h.removeCallbacks(lookup);
        unregister();
        detail = reason;
        phase = "";
        addLog(reason);
        RedialService.stop(app);
        if (alsoNotify)
            Notifier.result(app, connected ? "つながりました" : "リダイアルを停止しました", reason);
        changed();
    }

    // ===== 通話履歴の読み取り =====

    /** 直近の発信記録を照合。@return {duration}  null:未記録 */
    private long[] latestOutgoing() {
        // Queries outgoing entries dated from 10 s before dialAt, newest first, and returns the
        // first whose number matches via RedialPolicy.numbersMatch.
        Cursor c = null;
        try {
            c = app.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION,
                            CallLog.Calls.DATE},
                    CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.DATE + ">=?",
                    new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE),
                            String.valueOf(dialAt - 10000)},
                    CallLog.Calls.DATE + " DESC");
            if (c == null) return null;
            while (c.moveToNext()) {
                if (RedialPolicy.numbersMatch(c.getString(0), number)) {
                    return new long[]{c.getLong(1)};
                }
            }
        } catch (RuntimeException ignored) {
        } finally {
            // Closed in finally so the early return inside the loop still releases the cursor.
            if (c != null) c.close();
        }
        return null;
    }

    // ===== 通話状態の観測 =====

    static final class CallStateCb extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {
        /**
         * Forwards every state to onState, which ignores events while the manager is inactive.
         */
        private final RedialManager m;
        CallStateCb(RedialManager m) { this.m = m; }
        @Override public void onCallStateChanged(int state) { m.onState(state); }
    }

    @SuppressWarnings("deprecation")
    private void register() {
        // Dropping any earlier observer first prevents two observers delivering each event twice.
        unregister();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        if (tm == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                CallStateCb cb = new CallStateCb(this);
                tm.registerTelephonyCallback(app.getMainExecutor(), cb);
                callback = cb;
            } else {
                PhoneStateListener l = new PhoneStateListener() {
                    @Override public void onCallStateChanged(int state, String num) {
                        onState(state);
                    }
                };
                tm.listen(l, PhoneStateListener.LISTEN_CALL_STATE);
                callback = l;
            }
        } catch (SecurityException e) {
            addLog("通話状態を監視できません（電話の許可を確認してください）");
        }
    }

    @SuppressWarnings("deprecation")
    private void unregister() {
        // callback is cleared even when unregistering throws, so the next register starts fresh.
        if (callback == null) return;
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && callback instanceof TelephonyCallback) {
                tm.unregisterTelephonyCallback((TelephonyCallback) callback);
            } else if (callback instanceof PhoneStateListener) {
                tm.listen((PhoneStateListener) callback, PhoneStateListener.LISTEN_NONE);
            }
        } catch (RuntimeException ignored) {}
        callback = null;
    }

    // ===== 通話中・切断 =====

    private boolean isInCall() {
        // A SecurityException counts as no call in progress, letting placeNext proceed.
        try {
            TelecomManager tm = app.getSystemService(TelecomManager.class);
            return tm != null && tm.isInCall();
        } catch (SecurityException e) {
            return false;
        }
    }

    private boolean endCall() {
        // Returns true only when TelecomManager reports the call ended; a missing permission or
        // any exception gives false.
        if (!canEndCall(app)) return false;
        try {
            TelecomManager tm = app.getSystemService(TelecomManager.class);
            return tm != null && tm.endCall();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ===== SIM選択 =====

    public static List<PhoneAccountHandle> accounts(Context c) {
        // Returns an empty list without READ_PHONE_STATE, which makes selectedAccount fall back to
        // null.
        List<PhoneAccountHandle> out = new ArrayList<>();
        if (c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                out.addAll(c.getSystemService(TelecomManager.class).getCallCapablePhoneAccounts());
            } catch (SecurityException ignored) {
            }
        }
        return out;
    }

    public static String accountLabel(Context c, PhoneAccountHandle h) {
        try {
            PhoneAccount pa = c.getSystemService(TelecomManager.class).getPhoneAccount(h);
            if (pa != null && pa.getLabel() != null) return pa.getLabel().toString();
        } catch (SecurityException ignored) {
        }
        // Fallback label when the account has no label or cannot be read.
        return "SIM";
    }

    /** 設定で選んだSIM（未選択/見つからなければnull＝プラットフォーム既定） */
    public static PhoneAccountHandle selectedAccount(Context c) {
        // An empty saved id, or one no longer among the call-capable accounts, returns null so the
        // platform default is used.
        String id = Prefs.simId(c);
        if (id.isEmpty()) return null;
        for (PhoneAccountHandle h : accounts(c)) {
            if (id.equals(h.getId())) return h;
        }
        return null;
    }

    // ===== その他 =====

    private void addLog(String line) {
        String t = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN).format(new Date());
        // Each line is prefixed with the local time as HH:mm:ss; once over 200 entries the oldest
        // are dropped from the end.
        log.addFirst(t + "  " + line);
        while (log.size() > 200) log.removeLast();
    }

    private void changed() {
        Notifier.update(app);
        // Iterating a copy lets a listener add or remove listeners inside onRedialChanged without
        // disturbing the loop.
        List<Listener> copy = new ArrayList<>(listeners);
        for (Listener l : copy) l.onRedialChanged();
    }
}
