/*
 * Exports subscriber records for recent sessions and reports session events over RADIUS
 * accounting. A scheduled SaveTask calls saveSormFile, which picks a time window ending at the top
 * of the current hour and writes three semicolon-separated CSV files (ABONENT, ABONENT_IDENT,
 * ABONENT_SRV) to a local path or remote URL. Callers build a SormTask with prepare and pass it to
 * submit, which adds it to a bounded queue. A single worker thread started in init takes tasks
 * from that queue and sends one AccountingRequest per matching SormDestination. The last export
 * time is kept in settings, so each run starts where the previous successful run ended.
 */
package com.pelvora.wnam.services;

import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SormDestination;
import com.pelvora.wnam.documents.SormParams;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.SormDestinationManager;
import com.pelvora.wnam.manager.VoucherManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;

@Service
public class SormService {
    private static final Logger log = LoggerFactory.getLogger(SormService.class);

    /**
     * Header rows for the three CSV files. Each data row ends every field with ';', so the final
     * header column is always left empty; for example, ABONENT rows write 30 fields and
     * INTERNAL_ID2 stays blank.
     */
    private static final String ABONENT_TITLE = "ID;REGION_ID;CONTRACT_DATE;CONTRACT;ACTUAL_FROM;ACTUAL_TO;ABONENT_TYPE;NAME_INFO_TYPE;FAMILY_NAME;GIVEN_NAME;INITIAL_NAME;UNSTRUCT_NAME;BIRTH_DATE;IDENT_CARD_TYPE_ID;IDENT_CARD_TYPE;IDENT_CARD_SERIAL;IDENT_CARD_NUMBER;IDENT_CARD_DESCRIPTION;IDENT_CARD_UNSTRUCT;BANK;BANK_ACCOUNT;FULL_NAME;INN;CONTACT;PHONE_FAX;STATUS;ATTACH;DETACH;NETWORK_TYPE;INTERNAL_ID1;INTERNAL_ID2";
    private static final String ABONENT_IDENT_TITLE = "ABONENT_ID;REGION_ID;IDENT_TYPE;PHONE;INTERNAL_NUMBER;IMSI;IMEI;ICC;MIN;ESN;EQUIPMENT_TYPE;MAC;VPI;VCI;LOGIN;E_MAIL;PIN;USER_DOMAIN;RESERVED;ORIGINATOR_NAME;IP_TYPE;IPV4;IPV6;IP_MASK;IP_RANGE_START;IP_RANGE_END;INTERNAL_ID1;INTERNAL_ID2;BEGIN_TIME;END_TIME;LINE_OBJECT;LINE_CROSS;LINE_BLOCK;LINE_PAIR;LINE_RESERVED;LOC_TYPE;LOC_LAC;LOC_CELL;LOC_TA;LOC_CELL_WIRELESS;LOC_MAC;LOC_LATITUDE;LOC_LONGITUDE;LOC_PROJECTION_TYPE";
    private static final String ABONENT_SERVICE_TITLE = "ABONENT_ID;REGION_ID;ID;BEGIN_TIME;END_TIME;PARAMETER;INTERNAL_ID1;INTERNAL_ID2";

    /**
     * Shared by appendDate for every date column; init sets it to UTC, so exported times do not
     * depend on the server's zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private AppParameterManager env;

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private CustomerManager customerManager;

    @Autowired
    private VoucherManager voucherManager;

    @Autowired
    private ScheduledService scheduledService;

    @Autowired
    private Config config;

    @Autowired
    @Qualifier("hazelcastInstance")
    private HazelcastInstance hazelcastInstance;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private SormDestinationManager sormDestinationManager;

    /**
     * Holds at most 1000 pending RADIUS tasks between submit (producer) and the worker thread
     * started in init (consumer).
     */
    private final BlockingQueue<SormTask> queue = new ArrayBlockingQueue<SormTask>(1000);

    /**
     * Checked by the worker loop and cleared by stop; the interrupt in stop wakes the worker if it
     * is blocked in take().
     */
    private boolean canWork = true;
    private Thread sendSormThread;

    /**
     * Export directory or URL, stored with a trailing '/' after init; together with
     * sormFilePTemplate it must be non-empty for saveSormFile to write anything.
     */
    private String sormFilePath;
    private String sormFilePTemplate;

    private String sormRegion;

    /**
     * Counts of Start and Stop packets sent without a local error, one per destination. Only the
     * worker thread updates them.
     */
    private long packets_start, packets_stop;

    @PostConstruct
    public void init() {
        // Must run before any export, because appendDate formats through this shared instance.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        sormFilePath = env.getProperty("sorm_upload_path");
        // Appends the separator so file names can be concatenated directly, e.g. "/var/sorm"
        // becomes "/var/sorm/".
        if (!StringUtils.isEmpty(sormFilePath) && !sormFilePath.endsWith("/")) {
            sormFilePath = sormFilePath + "/";
        }
        sormFilePTemplate = env.getProperty("sorm_file_name");
        sormRegion = env.getProperty("sorm_region", "");
        // Missing settings are only logged here; saveSormFile later returns early on the same
        // check, so exports stay off while RADIUS sending still runs.
        if (StringUtils.isEmpty(sormFilePath) || StringUtils.isEmpty(sormFilePTemplate)) {
            log.debug("Parameters 'sorm_upload_path' or 'sorm_file_name' are empty");
        }

        // Настраиваем список SORM-адресов
        updateConfig();

        // Worker loop that drains the queue one task at a time. Interruption or a Hazelcast
        // shutdown ends the thread; any other exception is logged and the loop goes on to the next
        // task.
        Runnable sormRunnable = () -> {
            while (canWork) {
                try {
                    SormTask task = queue.take();
                    sendSorm(task);
                } catch (HazelcastInstanceNotActiveException | InterruptedException e) { // service is stopped
                    log.info("Task interrupted, exiting...");
                    break;
                } catch (Exception e) {
                    log.debug("Task processing exception " + e);
                    e.printStackTrace();
                }
            }
        };

        sendSormThread = new Thread(sormRunnable, "SormService");
        sendSormThread.start();

        // Sets the first run to about one minute past an hour, then repeats hourly. The offset is
        // the number of seconds past the current hour. Example: at 10:20:00 it is 1200, which
        // becomes 3600-1200=2400, giving a delay of 2460 s and a first run at 11:01:00. At
        // 10:02:00 (120, not above 180) it becomes 0, giving a 60 s delay and a run at 10:03:00.
        long offset = System.currentTimeMillis() % 3600000 / 1000;
        if (offset > 180) {
            offset = 3600 - offset;
        } else {
            offset = 0;
        }
        scheduledService.scheduleTask("sorm_save_task", new SaveTask(),
                60 + offset, 60 * 60);
        log.info("SormService started");
    }

    /**
     * Moves the three legacy RADIUS target slots in SormParams into SormDestination records, then
     * clears SormParams on the settings object from find(), so later calls skip the move. A target
     * that Utils.stringToLong turns into 0 counts as an unset slot and is not created.
     */
    public void updateConfig() {
        SormParams sp = settingsManager.find().getSormParams();
        if (sp != null) {
            long target = Utils.stringToLong(sp.getRadTarget1());
            SormDestination dest1 = new SormDestination(
                    Utils.longToString(target), sp.getRadPort1(),
                    sp.getRadSecret1());
            if (target != 0) {
                sormDestinationManager.create(dest1);
            }

            target = Utils.stringToLong(sp.getRadTarget2());
            SormDestination dest2 = new SormDestination(
                    Utils.longToString(target), sp.getRadPort2(),
                    sp.getRadSecret2());
            if (target != 0) {
                sormDestinationManager.create(dest2);
            }

            target = Utils.stringToLong(sp.getRadTarget3());
            SormDestination dest3 = new SormDestination(
                    Utils.longToString(target), sp.getRadPort3(),
                    sp.getRadSecret3());
            if (target != 0) {
                sormDestinationManager.create(dest3);
            }

            // отключаем использование старого параметра
            settingsManager.find().setSormParams(null);
        }

        // Logs the total number of stored destinations, including any that existed before this
        // call.
        log.info("SORM RADIUS targets: {}", sormDestinationManager.getRepository().count());
    }

    @PreDestroy
    public void stop() {
        canWork = false;
        sendSormThread.interrupt();
    }

    /**
     * Writes one export window unless scheduled tasks are denied, the "sorm" license is off, or
     * the path or template is unset. Without immediate, it also waits until an hour has passed
     * since the last saved end time. lastSormFileTime moves forward only after all three files
     * succeed, so a failed window is covered again by the next run.
     */
    public void saveSormFile(boolean immediate) {
        if (scheduledService.isDenyRunTasks()) {
            return;
        }
        if (!licenseManager.isEnabled("sorm")) {
            return;
        }
        if (StringUtils.isEmpty(sormFilePath) || StringUtils.isEmpty(sormFilePTemplate)) {
            return;
        }
        long startTime = settingsManager.getLastSormFileTime();
        if (!(immediate || System.currentTimeMillis() - startTime >= 3600000)) {
            return;
        }
        // First run, with no saved time: the window starts one hour before now. Example: at 10:20
        // this gives 09:20:00.001 to 10:00:00.000.
        if (startTime == 0) {
            startTime = System.currentTimeMillis() - 3600000;
        }
        // The previous window already covered its end millisecond, so the new window starts 1 ms
        // later. Example: a saved time of 10:00:00.000 gives a start of 10:00:00.001.
        startTime += 1;
        // Truncates now to the start of the hour in the JVM default time zone; minutes after that
        // hour wait for the next window.
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long endTime = calendar.getTimeInMillis();
        try {
            saveToCsv(startTime, endTime);
            settingsManager.setLastSormFileTime(endTime);
        } catch (Exception e) {
            log.error("Failed to save sessions onto a SORM file:", e);
        }
    }

    String getAbonentFileName(String prefix, long endTime) {
        // The template is a java.util.Formatter pattern and gets the window end as a Date
        // argument. The prefix and '_' become part of that pattern, so a template such as
        // "%1$tY%1$tm%1$td%1$tH.csv" produces names like ABONENT_2024010110.csv.
        return sormFilePath + String.format(prefix + "_" + sormFilePTemplate, new Date(endTime));
    }

    /**
     * Runs one session query and writes all three files from it, in order. An exception in any
     * file goes to the caller, which stops the later files and keeps lastSormFileTime unchanged.
     * flush is called inside each try so a remote upload finishes before the writer is closed.
     */
    void saveToCsv(long startTime, long endTime) throws Exception {
        log.info("Save SORM-3 files ...");
        List<Session> sessions = sessionManager.findActive(new Date(startTime), new Date(endTime));

        String sormFileName = getAbonentFileName("ABONENT", endTime);
        log.info("Save ABONENT to SORM csv from " + DateUtils.dtf(startTime) + " to " + DateUtils.dtf(endTime));
        URLWriter urlWriter = openWriter(sormFileName);
        try (Writer writer = urlWriter.getWriter()) {
            writer.append(ABONENT_TITLE).append('\n');

            write_ABONENT_records(sessions, writer);
            urlWriter.flush();

            // The count logged is the number of sessions, not the number of rows written; rows are
            // skipped for repeated MACs and for sessions with no customer.
            log.info("Saved {} records to SORM ABONENT csv", sessions.size());
        }

        sormFileName = getAbonentFileName("ABONENT_IDENT", endTime);
        log.info("Save ABONENT_IDENT to SORM csv from " + DateUtils.dtf(startTime) + " to " + DateUtils.dtf(endTime));
        urlWriter = openWriter(sormFileName);
        try (Writer writer = urlWriter.getWriter()) {

            writer.append(ABONENT_IDENT_TITLE).append('\n');

            write_ABONENT_IDENT_records(sessions, writer);
            urlWriter.flush();

            log.info("Saved {} records to SORM ABONENT_IDENT csv", sessions.size());
        }

        sormFileName = getAbonentFileName("ABONENT_SRV", endTime);
        log.info("Save ABONENT_SRV to SORM csv from " + DateUtils.dtf(startTime) + " to " + DateUtils.dtf(endTime));
        urlWriter = openWriter(sormFileName);
        try (Writer writer = urlWriter.getWriter()) {

            writer.append(ABONENT_SERVICE_TITLE).append('\n');

            write_ABONENT_SERVICE_records(sessions, writer);
            urlWriter.flush();

            log.info("Saved {} records to SORM ABONENT_SRV csv", sessions.size());
        }
    }

    /**
     * Writes one row per distinct session MAC, for sessions that have a customer ID. The MAC is
     * marked as seen before the customer lookup, so an unknown customer also skips later sessions
     * with that MAC. The ID is the absolute MAC hashCode; the other two files use the same
     * formula, so their rows link to these by ABONENT_ID.
     */
    private void write_ABONENT_records(Collection<Session> sessions, Writer writer) throws IOException {
        Set<String> customers = new HashSet<>();
        for (Session s : sessions) {
            if (s.getCustomerId() != null && !customers.contains(s.getMac())) {
                customers.add(s.getMac());
                Customer customer = customerManager.findByMac(s.getMac());
                if (customer == null) continue;

                appendField(Math.abs(customer.getMac().hashCode()) + "", writer);    // ID
                appendField(sormRegion, writer);                                             // REGION_ID
                appendField("31.12.1970 23:59:59", writer);                   // CONTRACT_DATE
                appendField("-", writer);                                     // CONTRACT
                appendDate(customer.getCreateDate(), writer);                                         // ACTUAL_FROM
                appendField("31.12.2099 23:59:59", writer);                   // ACTUAL_TO
                appendField("42", writer);                                    // ABONENT_TYPE
                appendField("1", writer);                                     // NAME_INFO_TYPE
                appendField("", writer);                                      // FAMILY_NAME
                appendField("", writer);                                      // GIVEN_NAME
                appendField("", writer);                                      // INITIAL_NAME
                appendField("Абонент Wi-Fi", writer);                         // UNSTRUCT_NAME
                appendField("31.12.1970 23:59:59", writer);                   // BIRTH_DATE
                appendField("0", writer);                                     // IDENT_CARD_TYPE_ID
                appendField("1", writer);                                      // IDENT_CARD_TYPE
                appendField("", writer);                 // IDENT_CARD_SERIAL
                appendField("", writer);                      // IDENT_CARD_NUMBER
                appendField("", writer);             // IDENT_CARD_DESCRIPTION
                appendField(customer.getLogin(), writer);                           // IDENT_CARD_UNSTRUCT
                appendField("", writer);                                      // BANK
                appendField("", writer);                     // BANK_ACCOUNT
                appendField("", writer);                                      // FULL_NAME
                appendField("", writer);                                      // INN
                appendField("", writer);                                      // CONTACT
                appendField("", writer);                                      // PHONE_FAX
                // The status comes from the first session seen for this MAC: a positive end time
                // writes "0", an open session writes "1".
                appendField(s.getEndTime() > 0 ? "0" : "1", writer);                                      // STATUS (active=1, inactive=0)
                appendField("", writer);                                      // ATTACH
                appendField("", writer);                                      // DETACH
                appendField("7", writer);                                     // NETWORK_TYPE
                appendField("", writer);                                      // INTERNAL_ID1
                writer.append('\n');
            }
        }
    }

    /**
     * Uses the same selection and ID rules as the ABONENT file. The phone is written both as PHONE
     * and LOGIN, and the 43 fields written leave LOC_PROJECTION_TYPE as the empty last column.
     */
    private void write_ABONENT_IDENT_records(Collection<Session> sessions, Writer writer) throws IOException {
        Set<String> customers = new HashSet<>();
        for (Session s : sessions) {
            if (s.getCustomerId() != null && !customers.contains(s.getMac())) {
                customers.add(s.getMac());
                Customer customer = customerManager.findByMac(s.getMac());
                if (customer == null) continue;

                appendField(Math.abs(customer.getMac().hashCode()) + "", writer);    // ABONENT_ID
                appendField(sormRegion, writer);                                             // REGION_ID
                appendField("5", writer);                                     // IDENT_TYPE
                appendField(customer.getPhone(), writer);                                      // PHONE
                appendField("", writer);                                      // INTERNAL_NUMBER
                appendField("", writer);                                      // IMSI
                appendField("", writer);                                      // IMEI
                appendField("", writer);                                      // ICC
                appendField("", writer);                                      // MIN
                appendField("", writer);                                      // ESN
                appendField("0", writer);                                     // EQUIPMENT_TYPE
                // Removes the colons, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                appendField(customer.getMac().replaceAll(":",""), writer);    // MAC
                appendField("", writer);                                      // VPI
                appendField("", writer);                                      // VCI
                appendField(customer.getPhone(), writer);                                      // LOGIN
                appendField("", writer);                                      // E_MAIL
                appendField("", writer);                                      // PIN
                appendField("", writer);                                      // USER_DOMAIN
                appendField("", writer);                                      // RESERVED
                appendField("", writer);                                      // ORIGINATOR_NAME
                appendField("", writer);                                      // IP_TYPE
                appendField("", writer);                                      // IPV4
                appendField("", writer);                                      // IPV6
                appendField("", writer);                                      // IP_MASK
                appendField("", writer);                                      // IP_RANGE_START
                appendField("", writer);                                      // IP_RANGE_END
                appendField("", writer);                                      // INTERNAL_ID1
                appendField("", writer);                                      // INTERNAL_ID2
                appendField("", writer);                                      // BEGIN_TIME
                appendField("", writer);                                      // END_TIME
                appendField("", writer);                                      // LINE_OBJECT
                appendField("", writer);                                      // LINE_CROSS
                appendField("", writer);                                      // LINE_BLOCK
                appendField("", writer);                                      // LINE_PAIR
                appendField("", writer);                                      // LINE_RESERVED
                appendField("", writer);                                      // LOC_TYPE
                appendField("", writer);                                      // LOC_LAC
                appendField("", writer);                                      // LOC_CELL
                appendField("", writer);                                      // LOC_TA
                appendField("", writer);                                      // LOC_CELL_WIRELESS
                appendField("", writer);                                      // LOC_MAC
                appendField("", writer);                                      // LOC_LATITUDE
                appendField("", writer);                                      // LOC_LONGITUDE
                writer.append('\n');
            }
        }
    }

    /**
     * Writes one service row per distinct MAC with the first matching session's times. The 7
     * fields written leave INTERNAL_ID2 as the empty last column.
     */
    private void write_ABONENT_SERVICE_records(Collection<Session> sessions, Writer writer) throws IOException {
        Set<String> customers = new HashSet<>();
        for (Session s : sessions) {
            if (s.getCustomerId() != null && !customers.contains(s.getMac())) {
                customers.add(s.getMac());
                Customer customer = customerManager.findByMac(s.getMac());
                if (customer == null) continue;

                appendField(Math.abs(customer.getMac().hashCode()) + "", writer);    // ABONENT_ID
                appendField(sormRegion, writer);                                             // REGION_ID
                appendField("1", writer);                                     // ID
                appendDate(s.getStartTime(), writer);                                    // BEGIN_TIME
                // An open session (end time 0 or less) gets the fixed far-future end that the
                // ABONENT file also uses for ACTUAL_TO.
                if (s.getEndTime() <= 0) {
                    appendField("31.12.2099 23:59:59", writer);  // END_TIME
                } else {
                    appendDate(s.getEndTime(), writer);    // END_TIME
                }
                appendField("", writer);                     // PARAMETER
                appendField("", writer);                     // INTERNAL_ID1
                writer.append('\n');
            }
        }
    }

    /**
     * Always ends with the separator, so a null value still takes its column as an empty field.
     */
    private void appendField(String value, Writer writer) throws IOException {
        if (value != null)
            writer.write(value);
        writer.append(';');
    }

    /**
     * Formats epoch milliseconds in UTC as dd.MM.yyyy HH:mm:ss, e.g. 0 becomes "01.01.1970
     * 00:00:00". A null value gives an empty field.
     */
    private void appendDate(Long value, Writer writer) throws IOException {
        if (value != null)
            writer.write(dateFormat.format(new Date(value)));
        writer.append(';');
    }

    private URLWriter openWriter(String destUri) throws Exception {
        if (destUri.contains("://") && !destUri.toLowerCase().startsWith("file://")) {
            return new RemoteURlWriter(destUri);
        }
        return new FileURlWriter(destUri);
    }

    /**
     * Pairs a Writer with its destination. A subclass constructor sets writer; callers close it
     * through getWriter() in try-with-resources and must call flush before closing so that remote
     * uploads finish.
     */
    private static abstract class URLWriter {
        Writer writer;

        public void flush() throws IOException {
            writer.flush();
        }

        public Writer getWriter() {
            return writer;
        }
    }

    private static class FileURlWriter extends URLWriter {
        FileURlWriter(String uri) throws IOException {
            if (uri.startsWith("file://"))
                uri = uri.substring(7);
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(uri), StandardCharsets.UTF_8));
        }
    }

    private static class RemoteURlWriter extends URLWriter {
        private final URLConnection connection;

        RemoteURlWriter(String uri) throws Exception {
            URL url = new URL(uri);
            connection = url.openConnection();
            // For HTTP(S) the file goes as a POST body. setDoOutput must come before
            // getOutputStream, or the connection will not allow writing.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
            }
            connection.setDoOutput(true);

            writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));
        }

        @Override
        public void flush() throws IOException {
            writer.flush();
            if (connection instanceof HttpURLConnection) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    log.info(line);
                }
            }
        }
    }

    /**
     * Sends one accounting packet for the task to each destination whose regions match the
     * session's site. Customer, session and site are read again here, when the task is processed,
     * so byte counts and end time reflect that moment. If any lookup fails or there are no
     * destinations, nothing is sent.
     */
    private void sendSorm(SormTask task) {
        Collection<SormDestination> targets = sormDestinationManager.findAll();

        if (targets.isEmpty()) {
            return;
        }


        Customer cust = customerManager.find(task.custId);
        if (cust == null) {
            return;
        }

        Session session = sessionManager.find(task.sessId);
        if (session == null) {
            return;
        }
        Site site = siteManager.find(session.getSiteId());
        if (site == null) {
            return;
        }
        // The site tag chooses the region. An empty tag becomes "*", which only destinations
        // listing "*" accept. Example: tag " msk " becomes "msk" and matches destinations listing
        // "msk" or "*".
        String region = site.getTag();
        if (StringUtils.isEmpty(region)) {
            region = "*";
        } else {
            region = region.trim();
        }

        for (SormDestination sd : targets) {
            if (!sd.getRegions().contains(region) && !sd.getRegions().contains("*")) {
                continue;
            }

            log.debug("SORM-2 prepare: " + sd.getIp() +
                    ", type=" + task.type + ", sess=" + session.getId() +
                    ", MAC=" + session.getMac() + ", IP=" + session.getIp() +
                    ", Region='" + region + "'"
            );
            // A new packet with its own identifier is built for each destination.
            AccountingRequest ar = new AccountingRequest();
            ar.setPacketType(RadiusPacket.ACCOUNTING_REQUEST);
            ar.setPacketIdentifier(RadiusPacket
                    .getNextPacketIdentifier());

            String user;
            // User-Name uses the first of phone, login and MAC that has data.
            if (Utils.isData(cust.getPhone()))
                user = cust.getPhone();
            else if (Utils.isData(cust.getLogin()))
                user = cust.getLogin();
            else
                user = cust.getMac();

            ar.addAttribute("User-Name", user);
            ar.addAttribute("NAS-IP-Address", session.getServer());
            ar.addAttribute("NAS-Identifier",
                    Utils.isData(task.serverAddress) ? task.serverAddress : "undefined");

            if (Utils.isData(cust.getLogin()))
                ar.addAttribute("Callback-Id", cust.getLogin());

            ar.addAttribute("Acct-Status-Type", task.type);
            ar.addAttribute("Acct-Session-Id", session.getId());
            // Octet counters are capped at Integer.MAX_VALUE, e.g. 5,000,000,000 bytes is sent as
            // 2147483647.
            ar.addAttribute("Acct-Input-Octets",
                    (session.getReceived() < Integer.MAX_VALUE ? session
                            .getReceived() : Integer.MAX_VALUE) + "");
            ar.addAttribute("Acct-Output-Octets",
                    (session.getSent() < Integer.MAX_VALUE ? session.getSent()
                            : Integer.MAX_VALUE) + "");


            ar.addAttribute("Calling-Station-Id", session.getMac());

            if (Utils.isData(session.getAp_mac()))
                ar.addAttribute("Called-Station-Id", session.getAp_mac());

            // If both login and AP name have data, the packet carries two Callback-Id attributes.
            if (Utils.isData(session.getAp_name()))
                ar.addAttribute("Callback-Id", session.getAp_name());

            if (Utils.isData(session.getIp()))
                ar.addAttribute("Framed-IP-Address", session.getIp());

            ar.addAttribute("Event-Timestamp", (System.currentTimeMillis() / 1000) + "");
            ar.addAttribute("Connect-Info",
                    Utils.isData(cust.getClientId()) ? cust.getClientId() : "undefined");

            // attribute 61 (NAS-Port-Type) with value 19
            ar.addAttribute(new IntegerAttribute(61, 19));

            ar.addAttribute("WISPr-Location-ID", session.getSiteId());
            ar.addAttribute("WISPr-Location-Name",
                    Utils.isData(task.siteAddress) ? task.siteAddress : "undefined");

            if (Utils.isData(task.siteTag))
                ar.addAttribute("WISPr-Billing-Class-Of-Service", task.siteTag);

            // Zero while the session is still open; otherwise whole seconds, e.g. an end 90,500 ms
            // after the start gives 90.
            ar.addAttribute("Acct-Session-Time",
                    (session.getEndTime() == 0 ? 0 : ((session.getEndTime() - session
                            .getStartTime()) / 1000)) + "");

            // customer creation time in seconds is passed in Password-Retry
            ar.addAttribute("Password-Retry", cust.getCreateDate() / 1000 + "");

            // send only to destinations with a configured secret
            boolean fail = false;
            // UDP send with no reply, using a new socket that closes after each packet. fail
            // covers only local errors such as encoding, name lookup or send.
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                if (!StringUtils.isEmpty(sd.getSecret())) {
                    ar.encodeRequestPacket(bos, sd.getSecret());
                    byte[] data = bos.toByteArray();
                    InetAddress address = InetAddress.getByName(sd.getIp());
                    DatagramPacket datagram = new DatagramPacket(data,
                            data.length, address, sd.getPort());
                    try (DatagramSocket socket = new DatagramSocket()) {
                        socket.send(datagram);
                    }
                }
            } catch (Exception e) {
                log.error(e.toString());
                e.printStackTrace();
                fail = true;
            }

            // Only "Start" and "Stop" types are counted; other status types are sent but not
            // counted.
            if (!fail) {
                if ("Start".equals(task.type)) {
                    setPackets_start(getPackets_start() + 1);
                } else if ("Stop".equals(task.type)) {
                    setPackets_stop(getPackets_stop() + 1);
                }
            } else {
                log.debug("SORM-2 status: fail");
            }
        }
    }

    /**
     * Keeps only IDs and strings, so the task stays small and serializable; sendSorm looks up the
     * current customer and session again.
     */
    public SormTask prepare(String type, Customer cust, Session sess, String serverAddress,
                            String siteAddress, String siteTag) {
        return new SormTask(type, cust.getId(), sess.getId(), serverAddress, siteAddress, siteTag);
    }

    /**
     * Does not block: when 1000 tasks are already waiting, the new one is dropped with a debug
     * log.
     */
    public void submit(SormTask t) {
        if (!queue.offer(t)) {
            log.debug("SormTask queue is full, skipping this task");
        }
    }

    public long getPackets_start() {
        return packets_start;
    }

    private void setPackets_start(long packets_start) {
        this.packets_start = packets_start;
    }

    public long getPackets_stop() {
        return packets_stop;
    }

    private void setPackets_stop(long packets_stop) {
        this.packets_stop = packets_stop;
    }

    /**
     * Data for one accounting event. Its package-private fields are read directly by sendSorm.
     */
    public static class SormTask implements Serializable {
        private static final long serialVersionUID = -1039107034462295305L;
        String sessId;
        String type;
        String custId;
        String serverAddress;
        String siteAddress;
        String siteTag;

        SormTask(String type, String custId, String sessId, String serverAddress,
                 String siteAddress, String siteTag) {
            this.type = type;
            this.custId = custId;
            this.sessId = sessId;
            this.serverAddress = serverAddress;
            this.siteAddress = siteAddress;
            this.siteTag = siteTag;
        }

        @Override
        public String toString() {
            return "type=" + type + ", cust=" + custId + ", server='" +
                    serverAddress + "', site='" + siteAddress + "', tag=" + siteTag;
        }
    }

    /**
     * Hazelcast's Spring integration sets the transient sormService after deserialization, which
     * this scheduled task needs because the field is not serialized. run passes false, so the
     * one-hour check in saveSormFile still applies.
     */
    @SpringAware
    static class SaveTask implements Runnable, Serializable {
        private transient SormService sormService;

        @Autowired
        public void setSormService(SormService sormService) {
            this.sormService = sormService;
        }

        @Override
        public void run() {
            sormService.saveSormFile(false);
        }
    }
}
