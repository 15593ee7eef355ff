/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves.
 */
package jdbreport.model;

import java.util.ArrayList;
import java.util.List;

import jdbreport.model.io.FileType;

/**
 * A filled report: one or more sheets, each a list of rows. A cell holds a String, a Number or a
 * java.awt.image.BufferedImage.
 */
public class ReportBook {

    private final List<Sheet> sheets = new ArrayList<>();

    public List<Sheet> getSheets() {
        return sheets;
    }

    /** Appends the sheets of another book after this one's. */
    public void add(ReportBook book) {
        sheets.addAll(book.getSheets());
    }

    /** The file type for a format name such as "html" or "xls"; null when it can't be written. */
    public static FileType getFileTypeClass(String format) {
        return FileType.find(format);
    }

    public static class Sheet {
        private final String title;
        private final List<Row> rows = new ArrayList<>();

        public Sheet(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public List<Row> getRows() {
            return rows;
        }
    }

    public static class Row {
        private final List<Object> cells = new ArrayList<>();
        private final boolean header;

        public Row(boolean header) {
            this.header = header;
        }

        public List<Object> getCells() {
            return cells;
        }

        public boolean isHeader() {
            return header;
        }
    }
}
