/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves.
 */
package jdbreport.model;

/** Any failure while loading, filling or writing a report. */
public class ReportException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportException(String message) {
        super(message);
    }

    public ReportException(Throwable cause) {
        super(cause);
    }
}
