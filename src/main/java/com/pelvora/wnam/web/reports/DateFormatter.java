/*
 * Turns a label's index and timestamp into display text.
 */
package com.pelvora.wnam.web.reports;

public interface DateFormatter {

    String format(int idx, long time);
}
