/*
 * Wraps one private SharedPreferences file. It holds ten favorites, the last number entered,
 * redial timing and limits, the SIM choice and a one-time permission flag. Getters fall back to
 * defaults when a key is unset, and setters clamp numbers before storing. Writes use apply, which
 * returns before the disk write completes.
 */
package jp.brasatix.redialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;

/** 端末内に保存する設定。 */
public final class Prefs {
    private Prefs() {}

    private static final String FILE = "redialer";
    public static final int PRESET_COUNT = 10;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // --- お気に入り（10 件） ---
    public static String presetName(Context c, int i) { return sp(c).getString("p" + i + "_name", ""); }
    /**
     * Keys are built as "p<i>_num" and "p<i>_name". An index outside 0..PRESET_COUNT-1 simply
     * reads an unset key and returns "".
     */
    public static String presetNumber(Context c, int i) { return sp(c).getString("p" + i + "_num", ""); }
    public static void setPreset(Context c, int i, String name, String number) {
        // Both values are trimmed, so a null name or number throws NullPointerException.
        sp(c).edit().putString("p" + i + "_name", name.trim()).putString("p" + i + "_num", number.trim()).apply();
    }

    // --- 最後に入れた番号 ---
    public static String lastNumber(Context c) { return sp(c).getString("last_number", ""); }
    public static void setLastNumber(Context c, String n) { sp(c).edit().putString("last_number", n).apply(); }

    // --- ダイアル間隔 ms（既定 1000、最小 300） ---
    public static int intervalMs(Context c) { return sp(c).getInt("interval_ms", 1000); }
    public static void setIntervalMs(Context c, int ms) {
        // For example, setIntervalMs(c, 100) stores 300.
        sp(c).edit().putInt("interval_ms", Math.max(300, ms)).apply();
    }

    // --- 成功後に自動でこちらから切る秒数。0=OFF（既定）。 ---
    public static int autoCutSec(Context c) { return sp(c).getInt("auto_cut_sec", 0); }
    public static void setAutoCutSec(Context c, int sec) {
        // A negative value is stored as 0, which means auto-cut is off.
        sp(c).edit().putInt("auto_cut_sec", Math.max(0, sec)).apply();
    }

    // --- 短すぎる通話は無視して回し続ける閾値（秒）。0=OFF（既定）。 ---
    public static int shortCallSec(Context c) { return sp(c).getInt("short_call_sec", 0); }
    public static void setShortCallSec(Context c, int sec) {
        sp(c).edit().putInt("short_call_sec", Math.max(0, sec)).apply();
    }

    // --- 最大試行回数。0=無制限（既定）。 ---
    public static int maxAttempts(Context c) { return sp(c).getInt("max_attempts", 0); }
    /**
     * For example, setMaxAttempts(c, -5) stores 0, which means unlimited attempts.
     */
    public static void setMaxAttempts(Context c, int n) {
        sp(c).edit().putInt("max_attempts", Math.max(0, n)).apply();
    }

    // --- 使用する SIM の ID（空 = 既定） ---
    public static String simId(Context c) { return sp(c).getString("sim_id", ""); }
    /**
     * The id is stored as given, with no trimming or check.
     */
    public static void setSimId(Context c, String id) { sp(c).edit().putString("sim_id", id).apply(); }

    // --- 一度だけパーミッションを尋ねたかのフラグ ---
    public static boolean askedPerms(Context c) { return sp(c).getBoolean("asked_perms", false); }
    public static void setAskedPerms(Context c) { sp(c).edit().putBoolean("asked_perms", true).apply(); }

    /** この番号がお気に入りなら名前、なければ空。 */
    public static String presetNameFor(Context c, String number) {
        // Both the input and each preset are passed through RedialPolicy.normalize before
        // comparing. An empty normalized input returns "" without scanning.
        String n = RedialPolicy.normalize(number);
        if (n.isEmpty()) return "";
        for (int i = 0; i < PRESET_COUNT; i++) {
            // The first match in index order wins, so a duplicated number yields the lower slot's
            // name.
            if (n.equals(RedialPolicy.normalize(presetNumber(c, i)))) return presetName(c, i);
        }
        return "";
    }

    /** 日本の番号形式で見やすく整形する。整形できなければそのまま返す。 */
    static String format(String number) {
        // formatNumber returns null when it cannot format for the JP region, and then the raw
        // input is returned.
        String f = PhoneNumberUtils.formatNumber(number, "JP");
        return f != null ? f : number;
    }
}
