/*
 * Stand-in for the jdbreport library (JDBReport), which no package registry serves. It keeps only the
 * types and members WNAM calls; see jdbreport.service.JDBReportService for the template format.
 */
package jdbreport;

/**
 * Generation hook that ReportService may pass to JDBReportService.getReportBuf. The project never
 * passes one, and this stand-in defines no generation events to report to it.
 */
public interface GenerateProcessor {
}
