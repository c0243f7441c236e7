/*
 * Checks Validation.isIBMSDateValid: a real leap day passes, while an impossible month and day, or
 * a valid date with text after it, fail.
 */
package com.soldetix.muse.factory.infobase.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidationTest {

	@Test
	public void datesOutOfRangeOrWithTrailingTextAreInvalid() {
		assertTrue(Validation.isIBMSDateValid("2020-02-29"));
		assertFalse(Validation.isIBMSDateValid("2020-13-45"));
		assertFalse(Validation.isIBMSDateValid("2020-01-01x"));
	}
}
