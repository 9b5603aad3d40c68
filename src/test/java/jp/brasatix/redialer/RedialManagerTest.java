package jp.brasatix.redialer;

import static android.Manifest.permission.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.brasatix.redialer", shadows = Phone.EndCallShadow.class)
public class RedialManagerTest {
    private static final String NUMBER = "03-1234-5678";

    private Application app;
    private RedialManager m;
    private Phone.EndCallShadow telecom;
    private Phone.CallLogProvider callLog;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.resetManager();
        m = RedialManager.get(app);
        telecom = Shadow.extract(app.getSystemService(TelecomManager.class));
        callLog = Robolectric.setupContentProvider(Phone.CallLogProvider.class, CallLog.AUTHORITY);
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE, READ_CALL_LOG, ANSWER_PHONE_CALLS);
    }

    @After public void closeCallLog() { callLog.shutdown(); }

    private void state(int s) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(s);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private int placed() { return telecom.getAllOutgoingCalls().size(); }

    private String lastLog() { return m.log().get(0); }

    /** The call connects on the phone, lasts ten seconds and ends; the log gets durationSec. */
    private void callEnds(long durationSec) {
        state(CALL_STATE_OFFHOOK);
        idleFor(10000);
        state(CALL_STATE_IDLE);
        if (durationSec >= 0) callLog.logOutgoing("+81312345678", durationSec);
    }

    private void receive(String action) {
        new ActionReceiver().onReceive(app, new Intent(action));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test public void startRefusesWithItsMessage() {
        assertEquals("電話番号を入力してください", m.start(" - ", ""));
        assertEquals("緊急通報・特殊番号はリダイアルできません", m.start("1-1-9", ""));
        telecom.setIsInCall(true);
        assertTrue(m.start(NUMBER, "").startsWith("通話中は開始できません"));
        shadowOf(app).denyPermissions(READ_CALL_LOG);
        assertTrue(m.start(NUMBER, "").startsWith("必要な許可（電話・通話履歴）がありません"));
        assertFalse(m.isActive());
        assertEquals(0, placed());
    }

    @Test public void startSavesTheNumberStartsTheServiceAndPlacesTheCall() {
        assertNull(m.start(NUMBER, ""));
        assertEquals(NUMBER, Prefs.lastNumber(app));
        assertEquals(RedialService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("tel:0312345678", telecom.getAllOutgoingCalls().get(0).address.toString());
        assertEquals("すでにリダイアル中です", m.start("0120-000-000", ""));
        assertEquals(1, placed());
    }

    @Test public void aCallThatDidNotConnectRedialsAfterTheIntervalOnceTheLineIsFree() {
        m.start(NUMBER, "");
        callEnds(0);
        idleFor(400);
        assertTrue(lastLog().endsWith("#1 つながらず（話中・混雑など）"));
        telecom.setIsInCall(true);
        idleFor(1000);
        assertEquals("前の通話が終わるのを待っています", m.phase());
        assertEquals(1, placed());
        telecom.setIsInCall(false);
        idleFor(1000);
        assertEquals(2, placed());
        assertEquals(2, m.attempt());
    }

    @Test public void aLongCallStopsAsConnectedWithAResultNotification() {
        Prefs.setShortCallSec(app, 5);
        m.start(NUMBER, "");
        callEnds(6);
        idleFor(400);
        assertFalse(m.isActive());
        assertTrue(m.isConnected());
        assertEquals(1, notifications().getAllNotifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("つながりました", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void noLogEntryStopsAfterTheSixSecondPoll() {
        m.start(NUMBER, "");
        callEnds(-1);
        idleFor(6000);
        assertTrue(m.isActive());
        idleFor(400);
        assertFalse(m.isActive());
        assertTrue(m.detail().startsWith("通話履歴を確認できなかった"));
    }

    @Test public void dialsWithoutOffhookFailAndFiveInARowStopTheRun() {
        m.start(NUMBER, "");
        idleFor(15000);
        assertTrue(lastLog().endsWith("#1 発信できませんでした"));
        assertTrue(m.isActive());
        idleFor(4 * 16000);
        assertFalse(m.isActive());
        assertEquals(5, placed());
        assertTrue(m.detail().startsWith("発信できない・すぐ切れる状態が続いた"));
    }

    @Test public void theMaximumAttemptsStopTheRun() {
        Prefs.setMaxAttempts(app, 1);
        m.start(NUMBER, "");
        idleFor(15000);
        assertFalse(m.isActive());
        assertEquals("最大発信回数（1 回）に達したため停止しました", m.detail());
    }

    @Test public void anIncomingCallStopsTheRun() {
        m.start(NUMBER, "");
        state(CALL_STATE_RINGING);
        assertFalse(m.isActive());
        assertEquals("着信があったため、リダイアルを停止しました", m.detail());
    }

    @Test public void skipFromTheNotificationEndsTheCallAndDialsAgainWithoutTheLogWait() {
        m.start(NUMBER, "");
        receive(ActionReceiver.SKIP);
        assertEquals("まだ発信中です。少し待ってから押してください", ShadowToast.getTextOfLatestToast());
        state(CALL_STATE_OFFHOOK);
        shadowOf(app).denyPermissions(ANSWER_PHONE_CALLS);
        receive(ActionReceiver.SKIP);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("「通話の応答・切断」の許可がない"));
        shadowOf(app).grantPermissions(ANSWER_PHONE_CALLS);
        receive(ActionReceiver.SKIP);
        assertEquals(1, telecom.ended);
        assertEquals("切断しています", m.phase());
        state(CALL_STATE_IDLE);
        assertTrue(lastLog().endsWith("#1 切って次へ"));
        idleFor(1000);
        assertEquals(2, placed());
    }

    @Test public void stopFromTheNotificationEndsTheRunAndRemovesTheCard() {
        m.start(NUMBER, "");
        receive(ActionReceiver.STOP);
        assertFalse(m.isActive());
        assertEquals(RedialService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notifications().getNotification(Notifier.ID));
        idleFor(20000);
        assertEquals(1, placed());
    }

    @Test public void autoCutHangsUpAfterTheSetSecondsAndRedials() {
        Prefs.setAutoCutSec(app, 30);
        m.start(NUMBER, "");
        state(CALL_STATE_OFFHOOK);
        idleFor(29999);
        assertEquals(0, telecom.ended);
        idleFor(1);
        assertEquals(1, telecom.ended);
        state(CALL_STATE_IDLE);
        callLog.logOutgoing(NUMBER, 0);
        idleFor(400);
        assertTrue(lastLog().endsWith("#1 つながらず（自動切断）"));
        idleFor(1000);
        assertEquals(2, placed());
    }

    @Test public void theServiceAndTheOngoingCardMirrorTheRun() {
        m.start(NUMBER, "窓口");
        Intent started = shadowOf(app).getNextStartedService();
        RedialService s = Robolectric.buildService(RedialService.class, started).create().startCommand(0, 1).get();
        assertEquals(Notifier.ID, shadowOf(s).getLastForegroundNotificationId());
        Notification n = notifications().getNotification(Notifier.ID);
        assertEquals("リダイアル中（第 1 回）", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("窓口（03-1234-5678） ・ 発信中", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        state(CALL_STATE_OFFHOOK);
        n = notifications().getNotification(Notifier.ID);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("呼び出し中または通話中（端末の通話画面）"));
    }
}
