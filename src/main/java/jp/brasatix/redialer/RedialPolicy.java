/*
 * The redial rules: how a typed number is cleaned for dialing and call-log matching, which numbers
 * may never be redialed, and, after each attempt, whether to dial again or stop. decide keeps one
 * piece of state, the count of failed or instantly dropped dials in a row; reset clears it.
 */
package jp.brasatix.redialer;

/** リダイアルの判定。 */
final class RedialPolicy {
    /** 発信失敗・即切断がこの回数続いたら止める。 */
    static final int MAX_FAILURES = 5;
    /** OFFHOOK からこの時間未満で切れた通話は「すぐ切れた」とみなす。 */
    static final long INSTANT_DROP_MS = 1000;

    enum Action { REDIAL, STOP_CONNECTED, STOP_UNKNOWN, STOP_ERRORS, STOP_MAX }

    private int failures;

    /** 数字と先頭の + だけを残す。null は空。 */
    static String normalize(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') b.append(ch);
            else if (ch == '+' && b.length() == 0) b.append(ch);
        }
        return b.toString();
    }

    /** 110・118・119 など 1 で始まる 3 桁の緊急・特殊番号。 */
    static boolean isProtectedNumber(String normalized) {
        return normalized.length() == 3 && normalized.charAt(0) == '1';
    }

    /** 通話履歴の番号が発信した番号か（+81 と先頭 0 は同じとみなす）。 */
    static boolean numbersMatch(String logNumber, String dialed) {
        String a = domestic(normalize(logNumber));
        return !a.isEmpty() && a.equals(domestic(normalize(dialed)));
    }

    private static String domestic(String n) {
        return n.startsWith("+81") ? "0" + n.substring(3) : n;
    }

    void reset() { failures = 0; }

    Action decide(boolean dialFailed, boolean skipRequested, boolean historyFound, long duration,
                  int shortCallSec, long connectedMsec, int attempt, int maxAttempts) {
        boolean judged = !dialFailed && !skipRequested;
        if (judged && historyFound && duration > shortCallSec) return Action.STOP_CONNECTED;
        if (judged && !historyFound) return Action.STOP_UNKNOWN;
        if (dialFailed || (connectedMsec >= 0 && connectedMsec < INSTANT_DROP_MS)) {
            if (++failures >= MAX_FAILURES) return Action.STOP_ERRORS;
        } else {
            failures = 0;
        }
        if (maxAttempts > 0 && attempt >= maxAttempts) return Action.STOP_MAX;
        return Action.REDIAL;
    }
}
