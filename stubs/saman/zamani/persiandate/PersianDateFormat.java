// Stand-in for the PersianDate library's PersianDateFormat (com.github.samanzamani:PersianDate),
// which no registry here serves. Not the real library: it knows the pattern letters Y (year),
// m (month 01-12), d (day), H (hour 00-23), i (minute) and s (second), all with Latin digits;
// every other character is copied as it is.
package saman.zamani.persiandate;

import android.icu.util.Calendar;

public class PersianDateFormat {

    private final String pattern;

    public PersianDateFormat(String pattern) {
        this.pattern = pattern;
    }

    public String format(PersianDate date) {
        Calendar c = date.calendar;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            switch (ch) {
                case 'Y': out.append(c.get(Calendar.YEAR)); break;
                case 'm': twoDigits(out, c.get(Calendar.MONTH) + 1); break;
                case 'd': twoDigits(out, c.get(Calendar.DAY_OF_MONTH)); break;
                case 'H': twoDigits(out, c.get(Calendar.HOUR_OF_DAY)); break;
                case 'i': twoDigits(out, c.get(Calendar.MINUTE)); break;
                case 's': twoDigits(out, c.get(Calendar.SECOND)); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    private static void twoDigits(StringBuilder out, int value) {
        if (value < 10)
            out.append('0');
        out.append(value);
    }
}
