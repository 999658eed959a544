package com.drarera.cuckoo.utils;

import java.util.Locale;

/**
 * Converts a Gregorian date (month 1 to 12) to the solar Hijri (Jalali) calendar. toString gives
 * yyyy/mm/dd, e.g. 2017-03-21 converts to 1396/01/01.
 */
public class DateFormatter {

    private static final int[] GREGORIAN_MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final int[] JALALI_MONTH_DAYS = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

    private int year, month, day;

    public DateFormatter(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Counts the days since 1600-01-01 and lays them out in 33-year Jalali cycles from 979/01/01,
     * which fell 79 days later.
     */
    public DateFormatter convert() {
        int gy = year - 1600;
        int dayNumber = 365 * gy + (gy + 3) / 4 - (gy + 99) / 100 + (gy + 399) / 400;
        for (int i = 0; i < month - 1; i++) {
            dayNumber += GREGORIAN_MONTH_DAYS[i];
        }
        if (month > 2 && ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)) {
            dayNumber++;
        }
        dayNumber += day - 1;

        int jDayNumber = dayNumber - 79;
        int cycles = jDayNumber / 12053;
        jDayNumber %= 12053;
        int jy = 979 + 33 * cycles + 4 * (jDayNumber / 1461);
        jDayNumber %= 1461;
        if (jDayNumber >= 366) {
            jy += (jDayNumber - 1) / 365;
            jDayNumber = (jDayNumber - 1) % 365;
        }
        int i = 0;
        for (; i < 11 && jDayNumber >= JALALI_MONTH_DAYS[i]; i++) {
            jDayNumber -= JALALI_MONTH_DAYS[i];
        }
        return new DateFormatter(jy, i + 1, jDayNumber + 1);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
