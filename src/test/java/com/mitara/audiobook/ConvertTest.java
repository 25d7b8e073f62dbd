/*
 * Checks that durations of a day or more show the total hours, 25, instead of wrapping at 24.
 */
package com.mitara.audiobook;

import com.mitara.audiobook.utils.Convert;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConvertTest {

    @Test
    public void aDayOrMoreShowsItsWholeHours() {
        assertEquals("25:01:02", Convert.toFormattedTimeWithoutZeros(((25 * 60 + 1) * 60 + 2) * 1000));
    }
}
