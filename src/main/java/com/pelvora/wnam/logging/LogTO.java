/*
 * An immutable snapshot of one log event for the logs screen, keeping the MDC map as the reference
 * it was given; getFormattedMessage joins the parts into a single display line.
 */
package com.pelvora.wnam.logging;

import com.pelvora.wnam.utils.DateUtils;

import java.util.Date;
import java.util.Map;

/**
 * One log event of the logs screen.
 */
public class LogTO {

    private final Date date;

    private final String logger;

    private final int line;

    private final String message;

    private final Map<String, String> mdc;

    public LogTO(Date date, String logger, int line, String message, Map<String, String> mdc) {
        this.date = date;
        this.logger = logger;
        this.line = line;
        this.message = message;
        this.mdc = mdc;
    }

    public Date getDate() {
        return date;
    }

    public String getLogger() {
        return logger;
    }

    public int getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getMdc() {
        return mdc;
    }

    /**
     * "time logger:line message", the logger by its simple class name.
     */
    public String getFormattedMessage() {
        // Keeps the text after the last dot: "a.b.Foo" gives "Foo", a name with no dot stays whole
        // because -1 + 1 is 0, and a null logger gives an empty name.
        String name = logger == null ? "" : logger.substring(logger.lastIndexOf('.') + 1);
        return DateUtils.getLogFormat().format(date) + " " + name + ":" + line + " " + message;
    }
}
