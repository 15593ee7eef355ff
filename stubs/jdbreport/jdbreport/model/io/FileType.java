/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves. PDF is not
 * offered: no PDF library is part of this build.
 */
package jdbreport.model.io;

/** The formats a ReportBook can be written in. */
public enum FileType {
    HTML("html", "text/html;charset=UTF-8"),
    XLS("xls", "application/vnd.ms-excel");

    private final String extension;
    private final String mimeType;

    FileType(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public ReportWriter getWriter() {
        return this == HTML ? new HtmlWriter() : new XlsWriter();
    }

    public static FileType find(String format) {
        for (FileType t : values()) {
            if (t.extension.equalsIgnoreCase(format)) {
                return t;
            }
        }
        return null;
    }
}
