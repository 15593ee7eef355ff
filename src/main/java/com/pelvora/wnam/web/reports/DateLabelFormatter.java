/*
 * Picks chart axis labels: index 0 uses startFormat, and other indices get a label only when
 * divisible by mod, otherwise an empty string. Spans under 172800000 ms show only the time after a
 * full first label, spans up to 604800000 ms show date and time, and longer spans use DateUtils'
 * date format.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateLabelFormatter implements DateFormatter {

    private SimpleDateFormat format;
    private SimpleDateFormat startFormat;
    private int mod;

    DateLabelFormatter(long interval, int count) {
        // This aims at about 20 labels: count 100 gives mod 5, and count 9 rounds 0.45 to 0, which
        // becomes 1.
        mod = (int) Math.round((double)count / 20);
        if (mod == 0) {
            mod = 1;
        }
        if (interval < 172800000L) {
            format = new SimpleDateFormat("HH:mm");
            startFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        } else if (interval <= 604800000L) {
            format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            startFormat = format;
        } else {
            format = DateUtils.getDateFormat();
            startFormat = format;
        }

    }

    @Override
    public String format(int idx, long t) {
        if (idx == 0) {
            return startFormat.format(new Date(t));
        } else if (idx % mod == 0) {
            return format.format(new Date(t));
        } else {
            return "";
        }
    }
}
