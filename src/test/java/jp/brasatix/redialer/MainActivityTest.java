package jp.brasatix.redialer;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private TelecomManager telecom;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        telecom = app.getSystemService(TelecomManager.class);
        Phone.resetManager();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void grantRequired() {
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE, READ_CALL_LOG);
    }

    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), type, out);
        }
        return out;
    }

    /** The first view of the type on the screen whose text starts with prefix. */
    private static <T extends TextView> T find(MainActivity a, Class<T> type, String prefix) {
        for (T t : views(a.getWindow().getDecorView(), type, new ArrayList<>()))
            if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    private static TextView find(MainActivity a, String prefix) { return find(a, TextView.class, prefix); }

    private static Button button(MainActivity a, String prefix) { return find(a, Button.class, prefix); }

    private static EditText numberField(MainActivity a) {
        return views(a.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
    }

    /** The tappable row that holds the text. */
    private static View rowOf(MainActivity a, String prefix) {
        View v = find(a, prefix);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void launchRegistersTheChannelsPrefillsTheNumberAndAsksForPermissionsOnce() {
        Prefs.setLastNumber(app, "03-1111-2222");
        MainActivity a = launch();
        assertTrue(a.getApplication() instanceof App);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("ongoing"));
        assertNotNull(nm.getNotificationChannel("result"));
        assertEquals("03-1111-2222", numberField(a).getText().toString());
        assertNotNull(find(a, "発信から自動で切る"));
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertTrue(List.of(r.requestedPermissions).containsAll(List.of(CALL_PHONE, READ_CALL_LOG, POST_NOTIFICATIONS)));
        assertTrue(Prefs.askedPerms(app));
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test public void permissionCardListsWhatIsMissingAndTurnsGreenOnceAllAreGranted() {
        MainActivity a = launch();
        TextView card = find(a, "リダイアルには次の許可が必要です");
        assertTrue(card.getText().toString().contains("・通話履歴の読み取り\n・通話の応答・切断"));
        Button allow = button(a, "許可する");
        assertEquals(View.VISIBLE, allow.getVisibility());
        grantRequired();
        shadowOf(app).grantPermissions(ANSWER_PHONE_CALLS, POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(11, new String[0], new int[0]);
        assertTrue(card.getText().toString().startsWith("✓ 必要な許可はすべて与えられています"));
        assertEquals(View.GONE, allow.getVisibility());
    }

    @Test public void allowShowsTheSystemDialogWhileItMayAndTheSettingsPageOnceRefusedForGood() {
        MainActivity a = launch();
        Button allow = button(a, "許可する");
        ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        allow.performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:jp.brasatix.redialer", settings.getDataString());
        assertSame(first, shadowOf(a).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL_PHONE, true);
        allow.performClick();
        assertNotSame(first, shadowOf(a).getLastRequestedPermission());
    }

    @Test public void callOncePlacesOneCallAndSavesTheNumberButNotWhenBlank() {
        shadowOf(app).grantPermissions(CALL_PHONE);
        MainActivity a = launch();
        Button once = button(a, "1 回だけ発信する");
        numberField(a).setText("090-1111-2222");
        once.performClick();
        assertEquals("tel:09011112222", shadowOf(telecom).getAllOutgoingCalls().get(0).address.toString());
        assertEquals("090-1111-2222", Prefs.lastNumber(app));
        numberField(a).setText("  ");
        once.performClick();
        assertEquals(1, shadowOf(telecom).getAllOutgoingCalls().size());
        assertEquals("電話番号を入力してください", ShadowToast.getTextOfLatestToast());
        assertFalse(RedialManager.get(app).isActive());
    }

    @Test public void entriesAreSavedDialledMatchedAndDeleted() {
        grantRequired();
        MainActivity a = launch();
        RedialManager rm = RedialManager.get(app);
        rowOf(a, "（未登録・長押しで登録）").performClick();
        AlertDialog d = dialog();
        List<EditText> fields = views(shadowOf(d).getView(), EditText.class, new ArrayList<>());
        fields.get(0).setText("窓口");
        fields.get(1).setText("0312345678");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(a, "03-1234-5678"));

        numberField(a).setText("");
        rowOf(a, "窓口").performClick();
        assertEquals("0312345678", numberField(a).getText().toString());
        button(a, "発信").performClick();
        assertEquals("窓口（03-1234-5678）", rm.label());
        rm.stop();

        numberField(a).setText("03 1234 5678");
        button(a, "リダイアル開始").performClick();
        assertEquals("窓口", rm.name());
        rm.stop();

        rowOf(a, "窓口").performLongClick();
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(a, "窓口"));
        assertEquals("", Prefs.presetNumber(app, 0));
    }

    @Test public void settingsRowsStoreTheChoiceAndAutoCutWarns() {
        MainActivity a = launch();
        rowOf(a, "再発信までの間隔").performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(2000, Prefs.intervalMs(app));
        assertNotNull(find(a, "2.0 秒"));
        rowOf(a, "発信から自動で切る").performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(30, Prefs.autoCutSec(app));
        assertEquals("ご注意", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void theSimRowAppearsWithTwoAccountsAndStoresTheChosenOne() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        ComponentName cn = new ComponentName(app, MainActivity.class);
        telecom.registerPhoneAccount(PhoneAccount.builder(new PhoneAccountHandle(cn, "sim1"), "SIM 1")
                .setIsEnabled(true).build());
        MainActivity a = launch();
        assertNull(find(a, "発信に使う SIM"));
        telecom.registerPhoneAccount(PhoneAccount.builder(new PhoneAccountHandle(cn, "sim2"), "SIM 2")
                .setIsEnabled(true).build());
        a.onRequestPermissionsResult(11, new String[0], new int[0]);
        rowOf(a, "発信に使う SIM").performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("sim2", Prefs.simId(app));
        assertNotNull(find(a, "SIM 2  ›"));
    }

    @Test public void theStatusCardAndLogFollowTheRunAndStopEndsIt() {
        grantRequired();
        MainActivity a = launch();
        assertNull(find(a, "リダイアル中"));
        numberField(a).setText("03-1234-5678");
        button(a, "リダイアル開始").performClick();
        assertTrue(find(a, "リダイアル中（第 1 回）").isShown());
        assertNotNull(find(a, "03-1234-5678 ・ 発信中"));
        assertTrue(RedialManager.get(app).log().get(0).endsWith("開始: 03-1234-5678"));
        assertNotNull(find(a, RedialManager.get(app).log().get(0)));
        Button stop = button(a, "停止");
        stop.performClick();
        assertFalse(RedialManager.get(app).isActive());
        assertTrue(find(a, "リダイアルは停止中").isShown());
        assertEquals(View.GONE, stop.getVisibility());
        assertNotNull(find(a, "停止しました（通話中の電話は切っていません）"));
    }
}
