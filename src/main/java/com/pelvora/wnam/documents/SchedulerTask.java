/*
 * Stores a scheduled report job in the schedulerTasks collection: its schedule (fixed DAY, WEEK or
 * MONTH, or a cron expression), who receives it, and which report covers what period. getDates
 * turns these settings into the report window at the moment it is called. For CRON the window is
 * the last period.getHours() hours ending now, widened to whole hours or whole days. Otherwise it
 * is the calendar day, week or month containing now. Each call reads the system clock and the
 * default time zone, so the result depends on when the job fires.
 */
package com.pelvora.wnam.documents;

import java.util.Calendar;
import java.util.Date;

import com.pelvora.wnam.reports.Period;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "schedulerTasks")
public class SchedulerTask extends BaseDocument {
    private static final long serialVersionUID = 5683607855082966064L;

    public enum ScheduleType {
        DAY, WEEK, MONTH, CRON
    }

    public enum RecipientType {
        ADMIN, SITE_OWNER, USER
    }

    public enum PeriodType {
        /**
         * The length of each period in hours. MONTH is a flat 30 days (720 hours) whatever the
         * calendar month.
         */
        HOUR(1), DAY(24), WEEK(7*24), MONTH(30*24);

        private int hours;

        PeriodType(int hours) {
            this.hours = hours;
        }

        public int getHours() {
            return hours;
        }
    }

    public enum ReportType {
        ACTIVITY_PERIOD
    }

    private ScheduleType    schedule;
    private String          cron;

    private RecipientType recipient;
    private String user;

    private ReportType reportType;
    private String report;
    /**
     * getDates reads this only for CRON schedules. It must be non-null then, or getDates throws a
     * NullPointerException.
     */
    private PeriodType period;

    public ScheduleType getSchedule() {
        return schedule;
    }

    public void setSchedule(ScheduleType schedule) {
        this.schedule = schedule;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public PeriodType getPeriod() {
        return period;
    }

    public void setPeriod(PeriodType period) {
        this.period = period;
    }

    public RecipientType getRecipient() {
        return recipient;
    }

    public void setRecipient(RecipientType recipient) {
        this.recipient = recipient;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public Period getDates() {
        if( schedule == ScheduleType.CRON ) {
            long time = System.currentTimeMillis();
            // Going back hours-1 makes the current hour the last one counted. For DAY (24) at
            // 14:30, the start is 15:30 yesterday, floored below to 15:00, and the end is
            // 14:59:59.999 today: 24 whole hours. The long cast stops the product overflowing int;
            // 719 hours for MONTH is about 2.6 billion ms.
            Date startTime = new Date(time - 60*60*1000 * ((long)period.getHours() - 1));
            Date endTime = new Date(time);

            Calendar b = Calendar.getInstance();
            b.setTime(startTime);
            b.set(Calendar.MINUTE, 0);
            b.set(Calendar.SECOND, 0);
            b.set(Calendar.MILLISECOND, 0);

            Calendar c = Calendar.getInstance();
            c.setTime(endTime);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 999);

            // Periods longer than a day snap to whole days. For WEEK (168) fired at 14:30 on the
            // 8th, the start of 15:30 on the 1st becomes 00:00 on the 1st, and the end becomes
            // 23:59:59.999 on the 8th. DAY (24) is not over 24, so it stays hour-aligned.
            if( period.getHours() > 24 ) {
                b.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.HOUR_OF_DAY, 23);
            }

            startTime = b.getTime();
            endTime = c.getTime();

            return new Period(startTime, endTime);
        }

        // Non-CRON schedules ignore period and cover the calendar unit that contains now; b
        // becomes the start and c the end.
        Calendar b = Calendar.getInstance();
        b.set(Calendar.MINUTE, 0);
        b.set(Calendar.SECOND, 0);
        b.set(Calendar.MILLISECOND, 0);

        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        // A null schedule gets past the CRON check above and then throws a NullPointerException
        // here.
        switch(this.schedule) {
            case DAY:
                b.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.HOUR_OF_DAY, 23);
                break;
            case WEEK:
                b.set(Calendar.HOUR_OF_DAY, 0);
                // The week runs Monday to Sunday whatever the default locale says, so the WEEK run
                // on Sunday at 23:59 covers the whole week.
                b.setFirstDayOfWeek(Calendar.MONDAY);
                b.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.setFirstDayOfWeek(Calendar.MONDAY);
                // c gets the same Monday-first week as b, so a run on Wednesday the 10th gives
                // Monday the 8th through Sunday the 14th.
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                break;
            case MONTH:
                b.set(Calendar.HOUR_OF_DAY, 0);
                b.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 23);
                // getActualMaximum uses the month c currently holds, for example 29 for February
                // in a leap year, so the end is the last millisecond of the month.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
        }

        return new Period(b.getTime(), c.getTime());
    }

    @Override
    public String toString() {
        return "SchedulerTask{" +
                "schedule=" + schedule +
                ", cron='" + cron + '\'' +
                ", recipient=" + recipient +
                ", user='" + user + '\'' +
                ", reportType='" + reportType + '\'' +
                ", report_template='" + report + '\'' +
                '}';
    }
}
