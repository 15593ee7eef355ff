/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves.
 */
package jdbreport.model.io;

import java.io.IOException;
import java.io.OutputStream;

import jdbreport.model.ReportBook;

/** Writes a filled ReportBook in one file format. */
public interface ReportWriter {

    void save(OutputStream out, ReportBook book) throws IOException;
}
