/*
 * Wraps a JDBReport service that builds reports from ".jdbr" templates on the classpath. Reports
 * can be generated straight to bytes in a named format, or built as a ReportBook and converted
 * later. The same format name also yields the HTTP media type for the result. At startup a font
 * directory from the application parameters is registered for PDF output.
 */
package com.pelvora.wnam.services;

import com.pelvora.wnam.manager.AppParameterManager;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Map;

import javax.annotation.PostConstruct;

import jdbreport.GenerateProcessor;
import jdbreport.model.ReportBook;
import jdbreport.model.ReportException;
import jdbreport.model.io.FileType;
import jdbreport.model.io.LoadReportException;
import jdbreport.model.io.ReportWriter;
import jdbreport.model.io.pdf.itext2.ReportFontMapper;
import jdbreport.service.JDBReportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

@Service
public class ReportService {

  @Autowired
  private AppParameterManager env;
  private static final String TEMPLATES = "/templates/";
  private final JDBReportService reportService = new JDBReportService();

  @PostConstruct
  void init() {
    // A missing "pdf_fonts" parameter or a failed registration is ignored, so startup goes on
    // without extra fonts.
    try {
      String fontPath = env.getProperty("pdf_fonts");
      if (fontPath != null) {
        ReportFontMapper.addFontPath(fontPath);
      }
    } catch (Exception e) {
    }
  }

  public byte[] generateReport(String template, Map<String, Object> dataSetList, Map<Object, Object> vars,
          String format) throws ReportException {
    // Same as the five-argument form with no GenerateProcessor.
    return generateReport(template, dataSetList, vars, format, null);
  }

  public byte[] generateReport(String template, Map<String, Object> dataSetList, Map<Object, Object> vars,
          String format, GenerateProcessor generateProcessor) throws ReportException {
    return reportService.getReportBuf(getUrl(template), dataSetList, vars, format, generateProcessor);
  }

  URL getUrl(String template) throws LoadReportException {
    // The leading slash resolves from the classpath root. Template "sales" is looked up as
    // /templates/sales.jdbr, and a missing file throws LoadReportException naming it.
    URL url = this.getClass().getResource(TEMPLATES + template + ".jdbr");
    if (url == null) {
      throw new LoadReportException("Не найден шаблон отчета - " + template);
    }
    return url;
  }

  public ReportBook getReportBook(String template, Map<String, Object> dataSetList, Map<Object, Object> vars) throws LoadReportException {
    return reportService.getReportBook(getUrl(template), dataSetList, vars);
  }

  public byte[] convert(ReportBook book, String format) throws LoadReportException {
    // An unknown format name throws "Unknown format". A failure while writing is wrapped in
    // LoadReportException.
    FileType fileType = ReportBook.getFileTypeClass(format);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (fileType != null) {
      ReportWriter writer = fileType.getWriter();
      try {
        writer.save(out, book);
      } catch (Exception e) {
        throw new LoadReportException(e);
      }
      return out.toByteArray();
    }
    throw new LoadReportException("Unknown format");
  }

  public MediaType getContentType(String format) {
    // The format's MIME string from the report service is parsed into a Spring MediaType.
    return MediaType.parseMediaType(reportService.getMimeType(format));
  }
}
