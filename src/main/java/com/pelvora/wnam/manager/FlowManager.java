/*
 * Reads network flow data from two sources: flow documents in MongoDB, and the nfdump tool run as
 * a child process over a capture directory. getFlows filters stored flows by time window, optional
 * customer and optional URL pattern, then folds them into one entry per URL path. getNfdumpStat
 * and getNfdFlows start nfdump (and df) and parse their text output line by line. Both process
 * methods use the binary path and directory that init reads at startup, so they rely on init
 * having run first.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.Flow;
import com.pelvora.wnam.NfdFlow;
import com.pelvora.wnam.repository.FlowRepository;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.reports.NfdumpInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FlowManager extends BaseManager<Flow> {
    @Autowired
    private FlowRepository repository;
    @Autowired
    private MongoOperations mongoTemplate;
    @Autowired
    private AppParameterManager environment;
    /**
     * Path of the nfdump binary and the directory it reads with -R; both are set in init and are
     * null until then.
     */
    private String nfdump_path;
    private String nfdump_db;

    @PostConstruct
    public void init() {
        // The second argument is the default handed to getProperty for each setting.
        nfdump_path = environment.getProperty("nfdump_path", "/usr/bin/nfdump");
        nfdump_db = environment.getProperty("nfdump_db", "/var/cache/nfdump");
    }

    @Override
    public FlowRepository getRepository() {
        return repository;
    }

    public Page<Flow> findBySession(String sessionId, Pageable pageable) {
        return getRepository().findBySessionId(sessionId, pageable);
    }

    /**
     * Query bounds are inclusive and compare against the stored time in epoch milliseconds, so
     * startTime and endTime must be non-null. Addresses are joined into one regex alternation,
     * e.g. [a.com, b.org] gives a.com|b.org, which matches any url containing either.
     */
    public Collection<Flow> getFlows(String customerId, Date startTime, Date endTime, List<String> addresses) {
        String raddresses = StringUtils.collectionToDelimitedString(addresses, "|");
        Query query;
        // Four branches build the same AND of time bounds, adding the customer match only for a
        // non-empty customerId and the url regex only for a non-empty address list.
        if (customerId != null && !customerId.isEmpty()) {
            if (addresses != null && !addresses.isEmpty()) {
                query = new Query(new Criteria().andOperator(
                        new Criteria("customerId").is(customerId),
                        new Criteria("time").gte(startTime.getTime()),
                        new Criteria("time").lte(endTime.getTime()),
                        new Criteria("url").regex(raddresses)
                ));
            } else {
                query = new Query(new Criteria().andOperator(
                        new Criteria("customerId").is(customerId),
                        new Criteria("time").gte(startTime.getTime()),
                        new Criteria("time").lte(endTime.getTime())
                ));
            }
        } else {
            if (addresses != null && !addresses.isEmpty()) {
                query = new Query(new Criteria().andOperator(
                        new Criteria("time").gte(startTime.getTime()),
                        new Criteria("time").lte(endTime.getTime()),
                        new Criteria("url").regex(raddresses)
                ));
            } else {
                query = new Query(new Criteria().andOperator(
                        new Criteria("time").gte(startTime.getTime()),
                        new Criteria("time").lte(endTime.getTime())
                ));
            }
        }
        // The cap is applied before grouping, so the per-path totals below cover at most the first
        // 1000 matching records.
        query.limit(1000);
        List<Flow> list = mongoTemplate.find(query, Flow.class);
        Map<String, Flow> map = new HashMap<>();
        // Records are merged by url without its query string. The first record for a path is kept
        // and its url is rewritten to the path, and later records add their frames and octets to
        // it. E.g. x?id=1 with 3 frames and x?id=2 with 4 frames yield one flow x with 7 frames.
        for (Flow f : list) {
            String path = getPath(f.getUrl());
            Flow flow = map.get(path);
            if (flow == null) {
                f.setUrl(path);
                map.put(path, f);
            } else {
                flow.setFrames(flow.getFrames() + f.getFrames());
                flow.setOctets(flow.getOctets() + f.getOctets());
            }
        }
        return map.values();
    }

    /**
     * Returns everything before the first '?', or the whole url when there is none; a url of ?q
     * alone gives an empty path.
     */
    private String getPath(String url) {
        int i = url.indexOf("?");
        if (i >= 0) {
            return url.substring(0, i);
        }
        return url;
    }

    /**
     * Removes every flow whose time in milliseconds lies between the two dates, both ends
     * included.
     */
    public void deleteFromPeriod(Date date1, Date date2) {
        mongoTemplate.remove(
                new Query(new Criteria().andOperator(
                        new Criteria("time").gte(date1.getTime()),
                        new Criteria("time").lte(date2.getTime())
                ))
                , Flow.class
        );
    }

    /**
     * Fills an NfdumpInfo in two independent steps: nfdump statistics, then disk usage of the
     * capture directory. An exception in either step only leaves that step's fields unset, and the
     * db path is set before both.
     */
    public NfdumpInfo getNfdumpStat() {
        NfdumpInfo ni = new NfdumpInfo();
        ni.setDb(nfdump_db);
        Process p = null;
        try {
            p = new ProcessBuilder(nfdump_path, "-R", nfdump_db, "-I").start();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // A First: or Last: line made of exactly two tokens holds a count of seconds. It
                // is multiplied by 1000 to get milliseconds and the formatted date is appended in
                // parentheses, e.g. First: 1500000000 is formatted from 1500000000000.
                if (line.startsWith("First:") || line.startsWith("Last:")) {
                    String[] d = line.split("\\s+");
                    if (d.length == 2) {
                        line = line + " ( " + DateUtils.dtf(1000 * Utils.parseLong(d[1])) + " )";
                    }
                }
                builder.append(line);
                // Lines are rejoined with the platform line separator, since readLine strips the
                // original ones.
                builder.append(System.getProperty("line.separator"));
            }
            ni.setStat(builder.toString());
        } catch (Exception e) {
        } finally {
            Utils.release(p);
        }
        try {
            p = new ProcessBuilder("df", "-k", nfdump_db).start();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // The first df line is the header; only the next line is parsed, and only if it has at
            // least six whitespace-separated fields.
            reader.readLine();
            line = reader.readLine();
            if (line != null) {
                String[] d = line.split("\\s+");
                if (d.length >= 6) {
                    ni.setFs(d[0]);
                    // df -k reports 1 KiB blocks, so dividing twice by 1024 gives GiB, e.g.
                    // 2097152 becomes 2.0.
                    ni.setBlocks_total(1f * Utils.parseLong(d[1]) / 1024 / 1024);
                    ni.setBlocks_use(1f * Utils.parseLong(d[2]) / 1024 / 1024);
                    // Integer arithmetic truncates the percentage: 1500 used of 2048 gives 150000
                    // / 2048 = 73.
                    ni.setBlocks_percent((int) (100 * (Utils.parseLong(d[2])) / Utils.parseLong(d[1])));
                }
            }
        } catch (Exception e) {
        } finally {
            Utils.release(p);
        }
        return ni;
    }

    /**
     * Returns an empty list without starting nfdump when there are no addresses.
     */
    public List<NfdFlow> getNfdFlows(Date startDate, Date endDate, List<String> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return Collections.emptyList();
        }
        String iplist = StringUtils.collectionToDelimitedString(addresses, " or ip ");
        // This command string only feeds the debug log. The process below gets the same values as
        // separate arguments, so the filter reaches nfdump as one argument with its spaces intact.
        String cmd = nfdump_path + " -R " + nfdump_db + " -o csv -t " +
                DateUtils.getNfdumpFormat().format(startDate) + "-" + DateUtils.getNfdumpFormat().format(endDate)
                + " -N \"ip " + iplist + "\"";
        log.debug(cmd);
        List<NfdFlow> ret = new ArrayList<>();
        Process p = null;
        try {
            p = new ProcessBuilder(nfdump_path, "-R", nfdump_db, "-o", "csv", "-t",
                    DateUtils.getNfdumpFormat().format(startDate) + "-" + DateUtils.getNfdumpFormat().format(endDate),
                    "-N", "ip " + iplist
            ).start();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            reader.readLine();// skip the first line
            while ((line = reader.readLine()) != null) {
                // CSV rows end at the Summary line; rows with 14 or fewer columns are skipped.
                if ("Summary".equals(line)) break;
                String[] d = line.split(",");
                if (d.length > 14) {
                    NfdFlow nfd = new NfdFlow();
                    // A date that fails to parse throws and ends the loop, and the rows gathered
                    // so far are still returned.
                    nfd.setTime_start(DateUtils.getNfdumpOutFormat().parse(d[0]).getTime());
                    nfd.setTime_end(DateUtils.getNfdumpOutFormat().parse(d[1]).getTime());
                    nfd.setSrc_ip(Utils.stringToLong(d[3]));
                    nfd.setDst_ip(Utils.stringToLong(d[4]));
                    nfd.setSrc_port(Utils.parseInt(d[5]));
                    nfd.setDst_port(Utils.parseInt(d[6]));
                    nfd.setProto(d[7]);
                    // Frames and octets each add two columns: 11 plus 13, and 12 plus 14.
                    nfd.setFrames(Utils.parseInt(d[11]) + Utils.parseInt(d[13]));
                    nfd.setOctets(Utils.parseInt(d[12]) + Utils.parseInt(d[14]));
                    ret.add(nfd);
                    // At 10000 rows the reader is closed and nfdump destroyed before returning, so
                    // at most 10000 flows come back.
                    if (ret.size() == 10000) {
                        reader.close();
                        p.destroy();
                        return ret;
                    }
                }
            }
            reader.close();
        } catch (Exception x) {
            // ProcessBuilder.start reports a missing binary with a Cannot run program message.
            // That case is only logged at debug level and other failures print a stack trace;
            // either way the rows parsed so far are returned.
            if (x.getMessage().startsWith("Cannot run program")) {
                log.debug(x.getMessage());
            } else {
                x.printStackTrace();
            }
        } finally {
            Utils.release(p);
        }
        return ret;
    }
}
