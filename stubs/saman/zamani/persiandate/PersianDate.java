// Stand-in for the PersianDate library (com.github.samanzamani:PersianDate), which no registry
// here serves. Not the real library: the Persian (Solar Hijri) calendar work is done by Android's
// ICU calendar, in the device's time zone.
package saman.zamani.persiandate;

import android.icu.util.Calendar;
import android.icu.util.ULocale;

public class PersianDate {

    final Calendar calendar = Calendar.getInstance(new ULocale("@calendar=persian"));

    /** The moment given in milliseconds since the epoch. */
    public PersianDate(long millis) {
        calendar.setTimeInMillis(millis);
    }
}
