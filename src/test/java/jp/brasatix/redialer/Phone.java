/*
 * The phone's parts that Robolectric lacks, supplied to the tests as the phone's own: a call-log
 * provider and a TelecomManager whose endCall succeeds. Also clears RedialManager's process-wide
 * instance, which would otherwise keep an earlier test's Application.
 */
package jp.brasatix.redialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelecomManager;

import java.lang.reflect.Field;

final class Phone {
    private Phone() {}

    static void resetManager() throws Exception {
        Field f = RedialManager.class.getDeclaredField("inst");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The call log, in memory; queries run as SQL on its one table. */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (number TEXT, duration INTEGER, date INTEGER, type INTEGER)");
            return true;
        }

        @Override public void shutdown() { db.close(); }

        /** An outgoing call just ended, dated now. */
        void logOutgoing(String number, long durationSec) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, number);
            v.put(CallLog.Calls.DURATION, durationSec);
            v.put(CallLog.Calls.DATE, ShadowSystem.currentTimeMillis());
            v.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            insert(CallLog.Calls.CONTENT_URI, v);
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection,
                                      String[] args, String sortOrder) {
            return db.query("calls", projection, selection, args, null, null, sortOrder);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            db.insert("calls", null, values);
            return uri;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A TelecomManager that can hang up, as a phone with ANSWER_PHONE_CALLS does. */
    @Implements(TelecomManager.class)
    public static class EndCallShadow extends ShadowTelecomManager {
        int ended;

        @Implementation @Override public boolean endCall() {
            ended++;
            return true;
        }
    }
}
