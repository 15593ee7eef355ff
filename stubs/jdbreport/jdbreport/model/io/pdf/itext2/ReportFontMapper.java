/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves. The real library
 * writes PDF through iText 2; no PDF library is in this build, so this stand-in writes no PDF and the
 * font paths are only kept.
 */
package jdbreport.model.io.pdf.itext2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Folders searched for PDF fonts. */
public final class ReportFontMapper {

    private static final List<String> FONT_PATHS = Collections.synchronizedList(new ArrayList<>());

    private ReportFontMapper() {
    }

    public static void addFontPath(String path) {
        FONT_PATHS.add(path);
    }
}
