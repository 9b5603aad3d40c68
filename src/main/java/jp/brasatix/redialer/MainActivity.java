/*
 * Builds the whole redialer screen in code and hands redial runs to the shared RedialManager,
 * whose state it mirrors in a status card and log. Typed numbers, ten stored entries and the
 * settings all go through Prefs, and each section is rebuilt from Prefs right after a change. The
 * activity registers as a RedialManager listener in onResume and removes itself in onPause, so
 * status updates arrive only between those calls; onResume also rebuilds every dynamic section.
 * Permissions are requested automatically only on first launch; after that the permission card's
 * button shows the system dialog or opens the app settings page.
 */
package jp.brasatix.redialer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * リダイアラーの画面。標準の電話アプリを変えずに、リダイアルを行います。
 */
public class MainActivity extends Activity implements RedialManager.Listener {

    /**
     * Request code for requestPermissions; onRequestPermissionsResult ignores the code and the
     * results, and re-reads every permission itself.
     */
    private static final int REQ_PERMS = 11;

    /**
     * Set in onCreate before any handler can run; all button handlers and refreshStatus read
     * redial state from it.
     */
    private RedialManager rm;

    // 画面部品
    private LinearLayout presetList, settingsBox, statusCard, permCard;
    /**
     * These views are created empty in build() and filled later by refreshPerms, refreshStatus and
     * the render methods.
     */
    private TextView statusTitle, statusDetail, logView, permText;
    private EditText number;
    private Button startButton, stopButton, skipButton, permButton, onceButton;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        rm = RedialManager.get(this);
        getWindow().setStatusBarColor(Ui.BRAND_D);
        // setContentView(build()) assigns all view fields, so it must come before the first
        // onResume fills them.
        setContentView(build());
        // 初回起動時だけ許可を求める。以降は画面のカードの "許可する" ボタンから求める。
        if (!Prefs.askedPerms(this)) requestPerms();
    }

    /* ---------------- 画面を組み立てる ---------------- */

    private View build() {
        // A ScrollView takes one direct child, so every card is added to the vertical root
        // instead.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.vbox(this);
        int pad = Ui.dp(this, 14);
        root.setPadding(pad, pad, pad, Ui.dp(this, 30));
        sv.addView(root);

        // --- ヘッダ ---
        LinearLayout head = Ui.hbox(this);
        TextView title = Ui.text(this, "リダイアラー", 22, Ui.INK, true);
        head.addView(title, Ui.weight(1));
        head.addView(Ui.text(this, "v2.0", 13, Ui.SUB, false));
        root.addView(head);
        TextView tagline = Ui.text(this,
                "標準の電話アプリを変えずに使えます。通話画面と着信は、いつもの電話アプリのままです。", 13, Ui.SUB, false);
        root.addView(tagline, Ui.lp(this, 4));

        // --- 必要な許可のカード ---
        permCard = Ui.card(this);
        permText = Ui.text(this, "", 14, Ui.INK, false);
        permButton = Ui.primary(this, "許可する");
        permButton.setOnClickListener(v -> onPermButton());
        permCard.addView(permText);
        permCard.addView(permButton, Ui.lp(this, 10));
        root.addView(permCard, Ui.lp(this, 12));

        // --- 発信カード（リダイアル開始）---
        LinearLayout call = Ui.card(this);
        call.addView(Ui.text(this, "発信先", 13, Ui.SUB, true));
        number = Ui.input(this, "電話番号（例: 03-1234-5678）", true);
        number.setTextSize(22);
        // Prefilled from the saved last number; callOnce writes that value.
        number.setText(Prefs.lastNumber(this));
        call.addView(number, Ui.lp(this, 8));

        // 大きい主ボタン：リダイアル開始
        startButton = Ui.primary(this, "リダイアル開始");
        startButton.setTextSize(18);
        // The typed text goes to startRedial unchanged, together with whatever name
        // Prefs.presetNameFor finds for it, so a manually typed number can still be labelled with
        // a stored entry's name.
        startButton.setOnClickListener(v -> {
            String n = number.getText().toString();
            String preset = Prefs.presetNameFor(this, n);
            startRedial(n, preset);
        });
        call.addView(startButton, Ui.lp(this, 10));

        // 副：1回だけかける
        onceButton = Ui.plain(this, "1 回だけ発信する");
        // Only the raw text is passed, with no preset lookup; callOnce places a single call and
        // never involves the redial manager.
        onceButton.setOnClickListener(v -> callOnce(number.getText().toString()));
        call.addView(onceButton, Ui.lp(this, 8));
        root.addView(call, Ui.lp(this, 12));

        // --- 状況カード（動作中か詳細がある時だけ表示）---
        statusCard = Ui.card(this);
        statusTitle = Ui.text(this, "", 16, Ui.INK, true);
        statusDetail = Ui.text(this, "", 14, Ui.SUB, false);
        LinearLayout statusBtns = Ui.hbox(this);
        skipButton = Ui.plain(this, "切って次へ");
        skipButton.setOnClickListener(v -> {
            // skip returns an error message or null; only a non-null result is shown.
            String err = rm.skip();
            if (err != null) Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        });
        stopButton = Ui.button(this, "停止", Ui.RED, 0xFFFFFFFF, false);
        // refreshStatus is not called here, so the card changes only when the manager notifies
        // listeners or on the next resume.
        stopButton.setOnClickListener(v -> rm.stop());
        statusBtns.addView(skipButton, Ui.weight(1));
        LinearLayout.LayoutParams p2 = Ui.weight(1);
        p2.leftMargin = Ui.dp(this, 8);
        statusBtns.addView(stopButton, p2);
        statusCard.addView(statusTitle);
        statusCard.addView(statusDetail, Ui.lp(this, 4));
        statusCard.addView(statusBtns, Ui.lp(this, 10));
        root.addView(statusCard, Ui.lp(this, 12));

        // --- 使い方のメモ ---
        LinearLayout tips = Ui.card(this);
        tips.setBackground(Ui.round(this, Ui.OK_BG, 14, 0xFFBFE3CD));
        tips.addView(Ui.text(this, "使い方のポイント", 13, Ui.BRAND_D, true));
        tips.addView(Ui.text(this,
                "・発信すると、いつもの電話アプリの通話画面が開きます。スピーカーにして待つと、相手が出たときに気づきやすくなります。\n"
                        + "・話中・混雑で切れると、自動ですぐ再発信します。\n"
                        + "・呼び出しやアナウンスが長いときは、通知の［切って次へ］で次の発信へ。\n"
                        + "・相手と話し終えて電話を切ると、通話履歴の通話時間から「つながった」と判断して自動で止まります。\n"
                        + "・やめるときは［停止］を押します。",
                13, Ui.INK, false), Ui.lp(this, 4));
        root.addView(tips, Ui.lp(this, 12));

        // --- 登録先（10 件）---
        LinearLayout pre = Ui.card(this);
        LinearLayout preHead = Ui.hbox(this);
        preHead.addView(Ui.text(this, "登録先（10 件）", 13, Ui.SUB, true), Ui.weight(1));
        preHead.addView(Ui.text(this, "行を長押しで編集", 12, Ui.SUB, false));
        pre.addView(preHead);
        // 登録先の行を入れる（renderPresets で作り直す）
        presetList = Ui.vbox(this);
        pre.addView(presetList, Ui.lp(this, 6));
        root.addView(pre, Ui.lp(this, 12));

        // --- 設定カード ---
        LinearLayout set = Ui.card(this);
        set.addView(Ui.text(this, "設定", 13, Ui.SUB, true));
        // 選択を変えるたびに renderSettings で中を作り直す
        settingsBox = Ui.vbox(this);
        set.addView(settingsBox, Ui.lp(this, 4));
        root.addView(set, Ui.lp(this, 12));

        // --- ログ ---
        LinearLayout lg = Ui.card(this);
        lg.addView(Ui.text(this, "ログ", 13, Ui.SUB, true));
        // Filled by refreshStatus with at most 30 log entries.
        logView = Ui.text(this, "", 12, Ui.INK, false);
        logView.setTypeface(android.graphics.Typeface.MONOSPACE);
        lg.addView(logView, Ui.lp(this, 6));
        root.addView(lg, Ui.lp(this, 12));

        // --- 下の注意書き ---
        TextView foot = Ui.text(this, "緊急通報（110・119 など）はリダイアルできません。", 12, Ui.SUB, false);
        foot.setGravity(Gravity.CENTER);
        root.addView(foot, Ui.lp(this, 14));

        return sv;
    }

    /* ---------------- 各パーツの中身を作り直す ---------------- */

    private void renderPresets() {
        // Clearing first keeps repeated calls from adding the same rows twice.
        presetList.removeAllViews();
        // Ten fixed slots, indexed 0 to 9 and shown as 1 to 10. A slot counts as empty when its
        // number is empty, whatever its name, so a slot with only a name still shows as
        // unregistered.
        for (int i = 0; i < Prefs.PRESET_COUNT; i++) {
            final int idx = i;
            String name = Prefs.presetName(this, i);
            String num = Prefs.presetNumber(this, i);
            boolean empty = num.isEmpty();
            LinearLayout row = Ui.hbox(this);
            row.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
            TextView n = Ui.text(this, String.valueOf(i + 1), 13, Ui.SUB, false);
            n.setGravity(Gravity.END);
            // The width is a fixed dp value so the numbers line up.
            row.addView(n, new LinearLayout.LayoutParams(Ui.dp(this, 22),
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout mid = Ui.vbox(this);
            mid.setPadding(Ui.dp(this, 10), 0, 0, 0);
            // The no-name placeholder is used only when a number exists; empty slots show the
            // registration hint instead.
            String nm = name.isEmpty() ? "（名前なし）" : name;
            mid.addView(Ui.text(this, empty ? "（未登録・長押しで登録）" : nm,
                    15, empty ? Ui.SUB : Ui.INK, !empty));
            if (!empty) mid.addView(Ui.text(this, Prefs.format(num), 13, Ui.SUB, false));
            row.addView(mid, Ui.weight(1));

            if (!empty) {
                Button use = Ui.primary(this, "発信");
                // num and name are captured when the row is built, which is why editPreset calls
                // renderPresets after every save or delete.
                use.setOnClickListener(v -> { number.setText(num); startRedial(num, name); });
                row.addView(use, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40)));
            }
            // Tapping an empty row opens the editor; tapping a filled row only copies its number
            // into the field and does not dial.
            row.setOnClickListener(v -> {
                if (empty) editPreset(idx); else number.setText(num);
            });
            row.setOnLongClickListener(v -> { editPreset(idx); return true; });
            presetList.addView(row);
            // Dividers go only between rows, so ten rows get nine dividers.
            if (i < Prefs.PRESET_COUNT - 1) presetList.addView(Ui.divider(this));
        }
    }

    /**
     * Saving stores both fields exactly as typed; deleting stores two empty strings, which
     * renderPresets then shows as an empty slot. Cancel changes nothing.
     */
    private void editPreset(final int idx) {
        LinearLayout f = Ui.vbox(this);
        int p = Ui.dp(this, 20);
        f.setPadding(p, Ui.dp(this, 8), p, 0);
        EditText nm = Ui.input(this, "名前（例: チケット窓口）", false);
        nm.setText(Prefs.presetName(this, idx));
        EditText no = Ui.input(this, "電話番号", true);
        no.setText(Prefs.presetNumber(this, idx));
        f.addView(nm); f.addView(no, Ui.lp(this, 8));
        new AlertDialog.Builder(this)
                .setTitle("登録先 " + (idx + 1))
                .setView(f)
                .setPositiveButton("保存", (d, w) -> {
                    Prefs.setPreset(this, idx, nm.getText().toString(), no.getText().toString());
                    renderPresets();
                })
                .setNeutralButton("削除", (d, w) -> { Prefs.setPreset(this, idx, "", ""); renderPresets(); })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    /** 値の選択肢ダイアログをまとめて作る。labels と values は同じ順番。
     *  settingsBox を使うので onCreate 後にしか呼ばない（フィールド参照のため）。 */
    private void addChoice(final String label, String current, final String[] labels,
                           final int[] values, final IntSetter setter) {
        // current is display text already formatted by the caller. Tapping the row opens a list
        // where index which maps to values[which]; for example, picking "2 秒" at index 2 stores
        // 2000. renderSettings then rebuilds the whole box so the row shows the new value.
        LinearLayout row = Ui.hbox(this);
        row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        row.addView(Ui.text(this, label, 15, Ui.INK, false), Ui.weight(1));
        row.addView(Ui.text(this, current + "  ›", 15, Ui.BRAND, true));
        row.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(label)
                .setItems(labels, (d, which) -> { setter.set(values[which]); renderSettings(); })
                .show());
        settingsBox.addView(row);
        settingsBox.addView(Ui.divider(this));
    }

    /** スイッチを1つ作って settingsBox に足す（onCreate 後にしか呼ばない＝フィールド参照のため）。 */
    private void addSwitch(String label, boolean value,
                           CompoundButton.OnCheckedChangeListener listener) {
        // The listener is attached after setChecked, so setting the initial value does not fire
        // it.
        Switch sw = new Switch(this);
        sw.setText(label);
        sw.setTextSize(15);
        sw.setTextColor(Ui.INK);
        sw.setChecked(value);
        sw.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        sw.setOnCheckedChangeListener(listener);
        settingsBox.addView(sw);
        settingsBox.addView(Ui.divider(this));
    }

    /**
     * Lets each addChoice call pass a lambda that writes one int value to Prefs.
     */
    private interface IntSetter { void set(int v); }

    private void renderSettings() {
        // Clears the box and adds the rows again in a fixed order, so each call shows current
        // Prefs values.
        settingsBox.removeAllViews();

        // Stored in milliseconds and shown in seconds with one decimal: 1000 gives "1.0 秒". The
        // label comes from the stored value, so a value outside the offered list still displays.
        int iv = Prefs.intervalMs(this);
        addChoice("再発信までの間隔",
                String.format(Locale.JAPAN, "%.1f 秒", iv / 1000.0),
                new String[]{"0.5 秒", "1 秒（推奨）", "2 秒", "3 秒", "5 秒"},
                new int[]{500, 1000, 2000, 3000, 5000},
                v -> Prefs.setIntervalMs(this, v));

        // 0 means no limit and is shown as 無制限 instead of "0 回".
        int mx = Prefs.maxAttempts(this);
        addChoice("最大発信回数",
                mx == 0 ? "無制限" : mx + " 回",
                new String[]{"無制限", "30 回", "50 回", "100 回", "200 回", "500 回"},
                new int[]{0, 30, 50, 100, 200, 500},
                v -> Prefs.setMaxAttempts(this, v));

        // 0 turns the check off; any other value is shown as that many seconds or fewer.
        int sc = Prefs.shortCallSec(this);
        addChoice("短い通話を「つながっていない」とみなす",
                sc == 0 ? "しない（推奨）" : sc + " 秒以下",
                new String[]{"しない（推奨）", "5 秒以下", "10 秒以下", "15 秒以下", "20 秒以下", "30 秒以下"},
                new int[]{0, 5, 10, 15, 20, 30},
                v -> Prefs.setShortCallSec(this, v));
        addNote("相手先の自動音声（「ただいま混み合っています」など）が応答してすぐ切れる場合に使います。");

        // 発信から決めた秒数で自動で切る。0 は切らない。
        int ac = Prefs.autoCutSec(this);
        addChoice("発信から自動で切る",
                ac == 0 ? "切らない（推奨）" : ac + " 秒後",
                new String[]{"切らない（推奨）", "30 秒後", "45 秒後", "60 秒後", "90 秒後", "120 秒後"},
                new int[]{0, 30, 45, 60, 90, 120},
                v -> {
                    // The value is saved before the warning appears, and choosing 0 shows no
                    // warning. addChoice runs renderSettings after this setter returns, while the
                    // dialog stays on top.
                    Prefs.setAutoCutSec(this, v);
                    if (v > 0) new AlertDialog.Builder(this)
                            .setTitle("ご注意")
                            .setMessage("このアプリには相手が出たかどうかが分かりません。"
                                    + "相手と話している最中でも、設定した秒数がたつと電話を切ってしまいます。")
                            .setPositiveButton("わかりました", null)
                            .show();
                });

        // 発信に使う SIM（2つ以上ある時だけ出す）。
        List<PhoneAccountHandle> accts = RedialManager.accounts(this);
        // The SIM row appears only with two or more accounts; with one or none it is left out and
        // the stored choice is kept unchanged.
        if (accts.size() > 1) {
            PhoneAccountHandle cur = RedialManager.selectedAccount(this);
            String label = cur == null ? "端末の既定" : RedialManager.accountLabel(this, cur);
            // Index 0 is the device default, so list index which maps to accts.get(which - 1);
            // with two SIMs the array has 3 labels and which = 2 selects accts.get(1).
            String[] labels = new String[accts.size() + 1];
            labels[0] = "端末の既定";
            for (int i = 0; i < accts.size(); i++) labels[i + 1] = RedialManager.accountLabel(this, accts.get(i));
            LinearLayout row = Ui.hbox(this);
            row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
            row.addView(Ui.text(this, "発信に使う SIM", 15, Ui.INK, false), Ui.weight(1));
            row.addView(Ui.text(this, label + "  ›", 15, Ui.BRAND, true));
            row.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("発信に使う SIM")
                    .setItems(labels, (d, which) -> {
                        // An empty string is stored for the device default; a null from
                        // selectedAccount is shown with the same default label.
                        Prefs.setSimId(this, which == 0 ? "" : accts.get(which - 1).getId());
                        renderSettings();
                    }).show());
            // No divider is added here because the SIM row is always the last one.
            settingsBox.addView(row);
        }
    }

    private void addNote(String s) {
        // A small explanatory text placed under the row added before it, followed by its own
        // divider.
        TextView t = Ui.text(this, s, 12, Ui.SUB, false);
        settingsBox.addView(t);
        settingsBox.addView(Ui.divider(this));
    }

    /* ---------------- 動作 ---------------- */

    private void startRedial(String number, String presetName) {
        // A run is not started without the required permissions; the same button path then either
        // asks again or opens app settings.
        if (!RedialManager.hasRequired(this)) {
            Toast.makeText(this, "先に必要な許可を与えてください", Toast.LENGTH_LONG).show();
            onPermButton();
            return;
        }
        // start returns an error message or null. The status is refreshed either way, so a
        // successful start shows at once without waiting for a listener call.
        String err = rm.start(number, presetName);
        if (err != null) Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        refreshStatus();
    }

    private void callOnce(String raw) {
        // An input that normalizes to empty, for example blank text, is rejected before any
        // permission check.
        String num = RedialPolicy.normalize(raw);
        if (num.isEmpty()) { Toast.makeText(this, "電話番号を入力してください", Toast.LENGTH_SHORT).show(); return; }
        // Only CALL_PHONE is checked here, unlike startRedial, which checks the full required set.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            onPermButton();
            return;
        }
        // The raw text is saved, not the normalized number, so the field shows exactly what was
        // typed on the next launch.
        Prefs.setLastNumber(this, raw);
        // 選んだ SIM があれば extra で渡す。
        TelecomManager tm = getSystemService(TelecomManager.class);
        Bundle extras = new Bundle();
        PhoneAccountHandle pa = RedialManager.selectedAccount(this);
        // Without a selected account the extras stay empty and the system picks the account.
        if (pa != null) extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, pa);
        try {
            // A SecurityException, for example from a permission revoked at runtime, becomes a
            // toast with its message instead of a crash.
            tm.placeCall(Uri.fromParts("tel", num, null), extras);
        } catch (SecurityException e) {
            Toast.makeText(this, "発信できません: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /* ---------------- 権限 ---------------- */

    // 求める許可の一覧
    private String[] wantedPerms() {
        // The redial set, plus ANSWER_PHONE_CALLS for hanging up, plus POST_NOTIFICATIONS only on
        // API 33 and above, where that runtime permission exists.
        List<String> list = new ArrayList<>();
        for (String s : RedialManager.requiredPermissions()) list.add(s);
        list.add(Manifest.permission.ANSWER_PHONE_CALLS);                   // ［切って次へ］で切る
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            list.add(Manifest.permission.POST_NOTIFICATIONS);
        return list.toArray(new String[0]);
    }

    private List<String> missing() {
        // Keeps the order of wantedPerms, which sets the order of the list shown on the permission
        // card.
        List<String> m = new ArrayList<>();
        for (String p : wantedPerms())
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) m.add(p);
        return m;
    }

    private void requestPerms() {
        List<String> m = missing();
        // The asked flag is saved even when nothing is missing, so onCreate never asks
        // automatically again and onPermButton can tell a first request from a repeated one.
        Prefs.setAskedPerms(this);
        if (!m.isEmpty())
            requestPermissions(m.toArray(new String[0]), REQ_PERMS);
    }

    /**
     * 「許可する」ボタンを押した。
     *  - まだダイアログを出せる → システムの許可ダイアログを出す
     *  - 一度求めたうえで説明の表示も求められない(「許可しない」に固定) → アプリの設定画面を開く
     */
    private void onPermButton() {
        List<String> m = missing();
        // Does nothing once every wanted permission is granted.
        if (m.isEmpty()) return;
        boolean rationale = false;
        // rationale is true if any missing permission still allows the system to show an
        // explanation.
        for (String p : m) if (shouldShowRequestPermissionRationale(p)) rationale = true;
        // On the very first request rationale is false but the asked flag is not yet set, so the
        // dialog is shown. After one denial rationale becomes true and the dialog is shown again.
        // Only when asked before and no rationale is allowed does it go to the settings page.
        boolean blocked = Prefs.askedPerms(this) && !rationale;
        if (blocked) {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            try { startActivity(i); }
            catch (Exception e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            Toast.makeText(this, "「権限」で 電話・通話履歴・通知 を「許可」にしてください",
                    Toast.LENGTH_LONG).show();
        } else {
            requestPerms();
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Permission state is read again from checkSelfPermission, and the settings are rebuilt
        // because the SIM row depends on RedialManager.accounts.
        refreshPerms();
        renderSettings();
    }

    // 権限名を日本語化
    private static String permName(String p) {
        // Any permission not listed here is shown by its raw name.
        if (Manifest.permission.CALL_PHONE.equals(p)) return "電話の発信";
        if (Manifest.permission.READ_PHONE_STATE.equals(p)) return "電話の状態";
        if (Manifest.permission.READ_CALL_LOG.equals(p)) return "通話履歴の読み取り";
        if (Manifest.permission.ANSWER_PHONE_CALLS.equals(p)) return "通話の応答・切断（［切って次へ］用）";
        if (Manifest.permission.POST_NOTIFICATIONS.equals(p)) return "通知";
        return p;
    }

    /* ---------------- 画面の更新 ---------------- */

    private void refreshPerms() {
        List<String> m = missing();
        // With everything granted the card turns to the OK style and the button is hidden.
        if (m.isEmpty()) {
            // すべて許可済み：ボタンは隠す
            permCard.setBackground(Ui.round(this, Ui.OK_BG, 14, 0xFFBFE3CD));
            permText.setText("✓ 必要な許可はすべて与えられています。すぐにリダイアルを始められます。");
            permButton.setVisibility(View.GONE);
        } else {
            // 未許可：リダイアルに必須の許可が欠けているかで説明を変える
            boolean coreMissing = !RedialManager.hasRequired(this);
            permCard.setBackground(Ui.round(this, Ui.WARN_BG, 14, 0xFFF0D49B));
            StringBuilder s = new StringBuilder();
            s.append(coreMissing
                    ? "リダイアルには次の許可が必要です（標準の電話アプリに変える必要はありません）。\n"
                    : "次の許可がないと一部の機能が使えません。\n");
            for (String p : m) s.append("・").append(permName(p)).append("\n");
            // trim drops the newline after the last list entry.
            permText.setText(s.toString().trim());
            permButton.setVisibility(View.VISIBLE);
        }
    }

    private void refreshStatus() {
        boolean act = rm.isActive();
        // The card is shown while a run is active, or afterwards if the manager still has detail
        // text; stopped with empty detail hides it and none of the branches below change its
        // texts.
        boolean show = act || !rm.detail().isEmpty();
        statusCard.setVisibility(show ? View.VISIBLE : View.GONE);
        // Connected counts only when no run is active, so an active run always shows the attempt
        // count.
        boolean connected = !act && rm.isConnected();
        if (act) {
            statusCard.setBackground(Ui.round(this, 0xFFFFFFFF, 14, Ui.LINE));
            statusTitle.setText("リダイアル中（第 " + rm.attempt() + " 回）");
            statusDetail.setText(rm.label() + " ・ " + rm.phase());
        } else if (connected) {
            statusCard.setBackground(Ui.round(this, Ui.OK_BG, 14, 0xFFBFE3CD));
            statusTitle.setText("★ つながりました");
            statusDetail.setText(rm.detail());
        } else if (show) {
            statusCard.setBackground(Ui.round(this, 0xFFFFFFFF, 14, Ui.LINE));
            statusTitle.setText("リダイアルは停止中");
            statusDetail.setText(rm.detail());
        }
        skipButton.setVisibility(act ? View.VISIBLE : View.GONE);
        stopButton.setVisibility(act ? View.VISIBLE : View.GONE);
        // Skip is enabled only while a call is in progress and dimmed to half opacity otherwise;
        // start is disabled for the whole active run.
        skipButton.setEnabled(rm.isCalling());
        skipButton.setAlpha(rm.isCalling() ? 1f : 0.5f);
        startButton.setEnabled(!act);
        startButton.setAlpha(act ? 0.5f : 1f);
        List<String> log = rm.log();
        // Shows at most the first 30 entries, joined by newlines, or a placeholder when the log is
        // empty.
        logView.setText(log.isEmpty() ? "（まだありません）"
                : TextUtils.join("\n", log.subList(0, Math.min(30, log.size()))));
    }

    /* ---------------- ライフサイクル ---------------- */

    @Override public void onRedialChanged() { refreshStatus(); }

    @Override protected void onResume() {
        super.onResume();
        // The listener is added before refreshing, so changes made while paused are caught by the
        // refresh and later ones arrive through onRedialChanged.
        rm.addListener(this);
        refreshPerms();
        renderPresets();
        renderSettings();
        refreshStatus();
    }

    @Override protected void onPause() {
        super.onPause();
        // Removing the listener stops refreshStatus calls on this activity's views while it is not
        // in the foreground.
        rm.removeListener(this);
    }
}
