package jp.brasatix.redialer;

import static jp.brasatix.redialer.RedialPolicy.Action.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class RedialPolicyTest {
    @Test public void normalizeKeepsDigitsAndLeadingPlus() {
        assertEquals("0312345678", RedialPolicy.normalize(" (03) 1234-5678 "));
        assertEquals("+81312345678", RedialPolicy.normalize("+81 3-1234-5678"));
        assertEquals("0312", RedialPolicy.normalize("03+12"));
        assertEquals("", RedialPolicy.normalize(null));
    }

    @Test public void protectedNumbersAreThreeDigitsStartingWithOne() {
        assertTrue(RedialPolicy.isProtectedNumber("110"));
        assertTrue(RedialPolicy.isProtectedNumber("177"));
        assertFalse(RedialPolicy.isProtectedNumber("1100"));
        assertFalse(RedialPolicy.isProtectedNumber("210"));
    }

    @Test public void numbersMatchTreatsPlus81AsZero() {
        assertTrue(RedialPolicy.numbersMatch("+81312345678", "03-1234-5678"));
        assertTrue(RedialPolicy.numbersMatch("0312345678", "+81312345678"));
        assertFalse(RedialPolicy.numbersMatch("0312345679", "0312345678"));
        assertFalse(RedialPolicy.numbersMatch(null, "0312345678"));
        assertFalse(RedialPolicy.numbersMatch("", ""));
    }

    @Test public void decideStopsOnlyForALongLoggedCallOrAMissingLog() {
        RedialPolicy p = new RedialPolicy();
        assertEquals(STOP_CONNECTED, p.decide(false, false, true, 6, 5, 8000, 1, 0));
        assertEquals(REDIAL, p.decide(false, false, true, 5, 5, 8000, 1, 0));
        assertEquals(REDIAL, p.decide(false, true, true, 60, 0, 8000, 1, 0));
        assertEquals(STOP_UNKNOWN, p.decide(false, false, false, 0, 0, 8000, 1, 0));
        assertEquals(REDIAL, p.decide(false, true, false, 0, 0, 8000, 1, 0));
    }

    @Test public void decideStopsAfterFiveFailuresInARowAndOtherResultsClearTheCount() {
        RedialPolicy p = new RedialPolicy();
        for (int i = 0; i < 4; i++) assertEquals(REDIAL, p.decide(true, false, false, 0, 0, -1, 1, 0));
        assertEquals(REDIAL, p.decide(false, false, true, 0, 0, 5000, 1, 0));
        for (int i = 0; i < 4; i++) assertEquals(REDIAL, p.decide(false, false, true, 0, 0, 200, 1, 0));
        p.reset();
        for (int i = 0; i < 4; i++) assertEquals(REDIAL, p.decide(true, false, false, 0, 0, -1, 1, 0));
        assertEquals(STOP_ERRORS, p.decide(false, false, true, 0, 0, 999, 1, 0));
    }

    @Test public void decideStopsAtTheMaximumUnlessUnlimited() {
        RedialPolicy p = new RedialPolicy();
        assertEquals(REDIAL, p.decide(false, false, true, 0, 0, 5000, 2, 3));
        assertEquals(STOP_MAX, p.decide(false, false, true, 0, 0, 5000, 3, 3));
        assertEquals(REDIAL, p.decide(false, false, true, 0, 0, 5000, 500, 0));
    }
}
