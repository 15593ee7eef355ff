/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves.
 */
package jdbreport.model.io;

import jdbreport.model.ReportException;

/** A template that can't be found or read, or a book that can't be written. */
public class LoadReportException extends ReportException {

    private static final long serialVersionUID = 1L;

    public LoadReportException(String message) {
        super(message);
    }

    public LoadReportException(Throwable cause) {
        super(cause);
    }
}
