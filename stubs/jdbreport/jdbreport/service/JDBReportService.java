/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves. It keeps only
 * what WNAM calls: fill a template with the datasets and variables given, and write the result as
 * HTML or XLS (Apache POI). It writes no PDF, since no PDF library is part of this build.
 */
package jdbreport.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import jdbreport.GenerateProcessor;
import jdbreport.model.ReportBook;
import jdbreport.model.ReportException;
import jdbreport.model.io.FileType;
import jdbreport.model.io.LoadReportException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills a template (.jdbr) and writes it. The template is plain XML:
 *
 * <pre>
 * &lt;report title="${labels.reports.time}"&gt;        (or &lt;report&gt; holding several &lt;sheet title=".."&gt;)
 *   &lt;row&gt;&lt;cell&gt;${labels.reports.period}&lt;/cell&gt;&lt;cell&gt;${report.startPeriod} - ${report.endPeriod}&lt;/cell&gt;&lt;/row&gt;
 *   &lt;image var="chart"/&gt;                        (a java.awt.image.BufferedImage variable; skipped when null)
 *   &lt;table dataset="data"&gt;                      (a header row of titles, then one row per dataset item)
 *     &lt;column title="${labels.sessions.sent}" value="${data.sent}"/&gt;
 *   &lt;/table&gt;
 * &lt;/report&gt;
 * </pre>
 *
 * An expression ${a.b.c} starts from the current row of a table (named after its dataset), then a
 * variable, then a dataset, and follows getters (getB/isB/b()) or map keys; on a map the rest of the
 * path is tried whole first, so ${labels.reports.period} reads the key "reports.period". A cell that
 * is one expression keeps a number as a number; dates print as dd.MM.yyyy HH:mm; null prints empty.
 */
public class JDBReportService {

    private static final Pattern EXPR = Pattern.compile("\\$\\{([^}]*)\\}");

    public byte[] getReportBuf(URL template, Map<String, Object> dataSets, Map<Object, Object> vars, String format,
            GenerateProcessor processor) throws ReportException {
        FileType type = FileType.find(format);
        if (type == null) {
            throw new ReportException("Unknown format: " + format);
        }
        ReportBook book = getReportBook(template, dataSets, vars);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            type.getWriter().save(out, book);
        } catch (IOException e) {
            throw new ReportException(e);
        }
        return out.toByteArray();
    }

    public ReportBook getReportBook(URL template, Map<String, Object> dataSets, Map<Object, Object> vars)
            throws LoadReportException {
        Element root;
        try (InputStream in = template.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new LoadReportException(e);
        }
        Filler filler = new Filler(dataSets == null ? Collections.emptyMap() : dataSets,
                vars == null ? Collections.emptyMap() : vars);
        ReportBook book = new ReportBook();
        List<Element> sheets = children(root, "sheet");
        for (Element sheet : sheets.isEmpty() ? Collections.singletonList(root) : sheets) {
            book.getSheets().add(filler.fill(sheet));
        }
        return book;
    }

    public String getMimeType(String format) {
        FileType type = FileType.find(format);
        return type != null ? type.getMimeType() : "application/octet-stream";
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new java.util.ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static final class Filler {
        private final Map<String, Object> dataSets;
        private final Map<Object, Object> vars;
        private final Map<String, Object> rows = new HashMap<>();

        Filler(Map<String, Object> dataSets, Map<Object, Object> vars) {
            this.dataSets = dataSets;
            this.vars = vars;
        }

        ReportBook.Sheet fill(Element sheetElement) {
            ReportBook.Sheet sheet = new ReportBook.Sheet(text(sheetElement.getAttribute("title")));
            for (Element e : children(sheetElement, null)) {
                if ("row".equals(e.getNodeName())) {
                    ReportBook.Row row = new ReportBook.Row("true".equals(e.getAttribute("header")));
                    for (Element cell : children(e, "cell")) {
                        row.getCells().add(value(cell.getTextContent()));
                    }
                    sheet.getRows().add(row);
                } else if ("image".equals(e.getNodeName())) {
                    Object image = lookup(e.getAttribute("var"));
                    if (image != null) {
                        ReportBook.Row row = new ReportBook.Row(false);
                        row.getCells().add(image);
                        sheet.getRows().add(row);
                    }
                } else if ("table".equals(e.getNodeName())) {
                    table(sheet, e);
                }
            }
            return sheet;
        }

        private void table(ReportBook.Sheet sheet, Element table) {
            String name = table.getAttribute("dataset");
            List<Element> columns = children(table, "column");
            ReportBook.Row header = new ReportBook.Row(true);
            for (Element c : columns) {
                header.getCells().add(text(c.getAttribute("title")));
            }
            sheet.getRows().add(header);
            for (Object item : items(dataSets.get(name))) {
                rows.put(name, item);
                ReportBook.Row row = new ReportBook.Row(false);
                for (Element c : columns) {
                    row.getCells().add(value(c.getAttribute("value")));
                }
                sheet.getRows().add(row);
            }
            rows.remove(name);
        }

        private static Collection<?> items(Object ds) {
            if (ds instanceof Collection) {
                return (Collection<?>) ds;
            } else if (ds instanceof Map) {
                return ((Map<?, ?>) ds).values();
            } else if (ds instanceof Object[]) {
                return Arrays.asList((Object[]) ds);
            }
            return Collections.emptyList();
        }

        /** A cell's value: the raw value when the text is one expression, else the text filled in. */
        private Object value(String text) {
            Matcher m = EXPR.matcher(text.trim());
            if (m.matches()) {
                Object v = lookup(m.group(1).trim());
                return v instanceof Number || v instanceof java.awt.image.BufferedImage ? v : print(v);
            }
            return text(text);
        }

        private String text(String text) {
            Matcher m = EXPR.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(print(lookup(m.group(1).trim()))));
            }
            m.appendTail(sb);
            return sb.toString();
        }

        private static String print(Object v) {
            if (v == null) {
                return "";
            }
            return v instanceof Date ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format((Date) v) : v.toString();
        }

        private Object lookup(String path) {
            String[] parts = path.split("\\.");
            Object obj = rows.containsKey(parts[0]) ? rows.get(parts[0])
                    : vars.containsKey(parts[0]) ? vars.get(parts[0]) : dataSets.get(parts[0]);
            for (int i = 1; i < parts.length && obj != null; i++) {
                if (obj instanceof Map) {
                    Object whole = ((Map<?, ?>) obj).get(String.join(".", Arrays.asList(parts).subList(i, parts.length)));
                    if (whole != null) {
                        return whole;
                    }
                    obj = ((Map<?, ?>) obj).get(parts[i]);
                } else {
                    obj = property(obj, parts[i]);
                }
            }
            return obj;
        }

        private static Object property(Object obj, String name) {
            String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (String m : new String[] {"get" + cap, "is" + cap, name}) {
                try {
                    Method method = obj.getClass().getMethod(m);
                    method.setAccessible(true);
                    return method.invoke(obj);
                } catch (Exception e) {
                    // try the next form
                }
            }
            try {
                Field field = obj.getClass().getField(name);
                return field.get(obj);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
