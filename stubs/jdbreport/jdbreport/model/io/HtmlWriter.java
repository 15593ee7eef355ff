/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves.
 */
package jdbreport.model.io;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import jdbreport.model.ReportBook;

/** Writes each sheet as a heading and a table; images are embedded as PNG data URLs. */
public class HtmlWriter implements ReportWriter {

    @Override
    public void save(OutputStream out, ReportBook book) throws IOException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>");
        if (!book.getSheets().isEmpty()) {
            sb.append(escape(book.getSheets().get(0).getTitle()));
        }
        sb.append("</title></head><body>\n");
        for (ReportBook.Sheet sheet : book.getSheets()) {
            if (sheet.getTitle() != null && !sheet.getTitle().isEmpty()) {
                sb.append("<h2>").append(escape(sheet.getTitle())).append("</h2>\n");
            }
            sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">\n");
            for (ReportBook.Row row : sheet.getRows()) {
                String tag = row.isHeader() ? "th" : "td";
                sb.append("<tr>");
                for (Object cell : row.getCells()) {
                    sb.append('<').append(tag).append(cell instanceof Number ? " align=\"right\">" : ">");
                    if (cell instanceof BufferedImage) {
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        ImageIO.write((BufferedImage) cell, "png", png);
                        sb.append("<img src=\"data:image/png;base64,")
                                .append(Base64.getEncoder().encodeToString(png.toByteArray())).append("\"/>");
                    } else {
                        sb.append(escape(cell == null ? "" : cell.toString()));
                    }
                    sb.append("</").append(tag).append('>');
                }
                sb.append("</tr>\n");
            }
            sb.append("</table>\n");
        }
        sb.append("</body></html>\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
