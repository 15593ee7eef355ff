/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves.
 */
package jdbreport.model.io;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import jdbreport.model.ReportBook;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

/** Writes an Excel 97 (.xls) workbook through Apache POI, one worksheet per report sheet. */
public class XlsWriter implements ReportWriter {

    /** Default column width and row height in pixels, used to size pictures in cells. */
    private static final int COL_PX = 64;
    private static final int ROW_PX = 20;

    @Override
    public void save(OutputStream out, ReportBook book) throws IOException {
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            CellStyle bold = wb.createCellStyle();
            Font font = wb.createFont();
            font.setBold(true);
            bold.setFont(font);
            Set<String> names = new HashSet<>();
            for (ReportBook.Sheet rs : book.getSheets()) {
                Sheet sheet = wb.createSheet(sheetName(rs.getTitle(), names, wb));
                HSSFPatriarch drawing = null;
                int r = 0;
                for (ReportBook.Row row : rs.getRows()) {
                    Row xr = sheet.createRow(r);
                    int rowSpan = 1;
                    int c = 0;
                    for (Object v : row.getCells()) {
                        if (v instanceof BufferedImage) {
                            BufferedImage img = (BufferedImage) v;
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            ImageIO.write(img, "png", png);
                            int pic = wb.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG);
                            if (drawing == null) {
                                drawing = (HSSFPatriarch) sheet.createDrawingPatriarch();
                            }
                            int cols = Math.max(1, img.getWidth() / COL_PX);
                            int rows = Math.max(1, img.getHeight() / ROW_PX);
                            drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) c, r, (short) (c + cols), r + rows), pic);
                            rowSpan = Math.max(rowSpan, rows + 1);
                            c += cols;
                            continue;
                        }
                        Cell cell = xr.createCell(c++);
                        if (v instanceof Number) {
                            cell.setCellValue(((Number) v).doubleValue());
                        } else {
                            cell.setCellValue(v == null ? "" : v.toString());
                        }
                        if (row.isHeader()) {
                            cell.setCellStyle(bold);
                        }
                    }
                    r += rowSpan;
                }
            }
            if (wb.getNumberOfSheets() == 0) {
                wb.createSheet();
            }
            wb.write(out);
        }
    }

    private static String sheetName(String title, Set<String> used, Workbook wb) {
        String base = WorkbookUtil.createSafeSheetName(title == null || title.isEmpty() ? "Sheet" + (wb.getNumberOfSheets() + 1) : title);
        String name = base;
        for (int i = 2; !used.add(name.toLowerCase()); i++) {
            String suffix = " (" + i + ")";
            name = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
        }
        return name;
    }
}
