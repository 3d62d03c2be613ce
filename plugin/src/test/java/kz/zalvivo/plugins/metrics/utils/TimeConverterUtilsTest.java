/*
 * Checks how TimeConverterUtils turns an H:MM:SS string or a count of seconds into a short label,
 * and parses such a string back into seconds.
 */
package kz.zalvivo.plugins.metrics.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TimeConverterUtilsTest {

    @Test
    void showsHoursAndMinutesOrMinutesOrSeconds() {
        assertEquals("2 h 5 m", TimeConverterUtils.getTimeAsString("2:05:59"));
        // Zero minutes are left out, and leftover seconds are dropped once the time reaches a
        // minute.
        assertEquals("3 h", TimeConverterUtils.getTimeAsString("3:00:10"));
        assertEquals("7 m", TimeConverterUtils.getTimeAsString("0:07:30"));
        assertEquals("42 s", TimeConverterUtils.getTimeAsString("0:00:42"));
        assertEquals("1 h 1 m", TimeConverterUtils.getTimeAsString(3661));
        assertEquals(3661, TimeConverterUtils.convertDateStringToSeconds("1:01:01"));
    }
}
