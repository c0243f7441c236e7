/*
 * Checks the milliseconds HttpDate gives for RFC 1123 and RFC 850 date strings, including under a
 * non-English default locale.
 */
package com.soldetix.muse.proxy.core;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/**
 * HttpDate, which the cache uses to read the Date, Last-Modified and Expires headers of a reply.
 */
public class HttpDateTest {

    @Test
    public void noonAndAfternoonHoursAreReadAsTheyStand() throws Exception {
        // The two expected values differ by 28800000 ms, eight hours, as 12:49:37 and 20:49:37 on
        // the same day do, so afternoon hours are not folded into the morning and "94" is read as
        // 1994.
        assertEquals(784126177000L, new HttpDate("Sun, 06 Nov 1994 12:49:37 GMT").getTime());
        assertEquals(784154977000L, new HttpDate("Sunday, 06-Nov-94 20:49:37 GMT").getTime());
    }

    @Test
    public void englishNamesAreReadWhateverTheDefaultLocale() throws Exception {
        Locale saved = Locale.getDefault();
        // The default locale is restored in finally, so the German setting cannot leak into other
        // tests in the same JVM.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(784126177000L, new HttpDate("Sun, 06 Nov 1994 12:49:37 GMT").getTime());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
