/*
 * Fetches access-point details for a user session from an external HTTP service in the background.
 * submit queues work without blocking in a bounded queue of 1000 and drops it when the queue is
 * full. A single worker thread started in init takes tasks one at a time and calls requestWnamEM.
 * That method signs the query with an MD5 of the query plus a configured key. A successful JSON
 * reply fills the session's AP MAC, RSSI and AP name, and the session is then saved. Any follow-up
 * task is handed to SormService afterwards, whether or not the lookup worked.
 */
package com.pelvora.wnam.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.ClientInfo;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ArrayBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WnamEmQueryService {

    /**
     * Logging
     */
    private static final Logger log = LoggerFactory.getLogger(WnamEmQueryService.class);

    @Autowired
    private AppParameterManager env;
    @Autowired
    private CounterManager counterManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private SormService sormService;

    private ArrayBlockingQueue<WnamEmQueryService.EmTask> queue;
    private boolean canWork = true;
    private Thread sendEmThread;
    private String wnam_em_url;
    private String wnam_em_key;

    @PostConstruct
    public void init() {
        wnam_em_url = env.getProperty("wnam_em_url");
        wnam_em_key = env.getProperty("wnam_em_key");

        // Fair mode makes blocked threads acquire the queue in FIFO order.
        queue = new ArrayBlockingQueue<>(1000, true);

        Runnable emRunnable = () -> {
            while (canWork) {
                try {
                    // Blocks while the queue is empty; the interrupt sent by stop ends the wait
                    // with InterruptedException, which is the normal exit path.
                    EmTask t = queue.take();
                    requestWnamEM(t);
                } catch (InterruptedException e) {
                    log.info("Task interrupted, exiting...");
                    break;
                } catch (Exception e) {
                    log.debug("Task processing exception " + e);
                    e.printStackTrace();
                }
            }
        };

        sendEmThread = new Thread(emRunnable, "WnamEmQueryService");
        sendEmThread.start();

        log.info("WnamEmQueryService started");
    }

    @PreDestroy
    public void stop() {
        canWork = false;
        sendEmThread.interrupt();
    }


    public void submit(String type, Site site, Session sess, SormService.SormTask sorm_task) {
        EmTask t = new EmTask(type, site, sess, sorm_task);
        if (!queue.offer(t)) log.debug("EmTask queue is full, skipping this task");
    }

    private void requestWnamEM(EmTask task) {
        String req = "get_ap_mac"
                + "?mac=" + task.getSess().getMac()
                + "&ip=" + task.getSess().getIp()
                + "&site_id=" + task.getSite().getId()
                + "&site_extid=" + (task.getSite().getAccess_server_ext() != null ? task.getSite().getAccess_server_ext() : "");
        // The signature covers only the query plus the key, not the base URL that is prepended
        // afterwards.
        String url = wnam_em_url + req + "&sign=" + Utils.printMD5(req + wnam_em_key);
        log.debug("request_em: {}", url);
        // Counted before the call, while WNAM_EM_RESPOK is counted only after a parsed reply, so
        // comparing the two shows how many lookups failed.
        counterManager.countEvent(CounterType.WNAM_EM_REQ, task.getSite() != null ? task.getSite().getId() : "");

        HttpGet get = new HttpGet(url);
        try {
            // A new client is built for each request with 3000 as its timeout and is closed
            // together with the response by try-with-resources.
            try (CloseableHttpClient client = Utils.createCloseableHttpClient(3000);
                 CloseableHttpResponse response_em = client.execute(get)) {
                HttpEntity entity = response_em.getEntity();

                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
                // Only the first line of the body is read; a line starting with {"error" is
                // treated as a failed lookup and leaves the session unchanged.
                String em = br.readLine();
                br.close();
                EntityUtils.consume(entity);
                log.debug("response_em: {}", em);

                if (!em.startsWith("{\"error\"")) {
                    ObjectMapper m = new ObjectMapper();
                    ClientInfo cli = m.readValue(em, ClientInfo.class);
                    if (cli != null) {
                        task.getSess().setAp_mac(cli.getApMac());
                        task.getSess().addRssi(Integer.toString(cli.getRssi()));
                        // Joins name, model and serial with spaces, skipping the empty ones, e.g.
                        // "Lobby AP-200 SN123".
                        StringBuilder an = new StringBuilder();
                        an.append(cli.getApName());
                        if (Utils.isData(cli.getApModel())) an.append(" ").append(cli.getApModel());
                        if (Utils.isData(cli.getApSerial())) an.append(" ").append(cli.getApSerial());
                        task.getSess().setAp_name(an.toString());

                        counterManager.countEvent(CounterType.WNAM_EM_RESPOK, task.getSite() != null ? task.getSite().getId() : "");
                        sessionManager.update(task.getSess());
                    }
                }
            }
        } catch (Exception x) {
            log.debug("response_em: exception {}", x.getMessage());
        }

        // Placed outside the try so the follow-up task is submitted even when the HTTP lookup
        // failed.
        if (task.getSorm_task() != null) sormService.submit(task.getSorm_task());
    }

    /**
     * Carries the arguments of submit to the worker thread; the follow-up task is final and may be
     * null.
     */
    static class EmTask {
        private String type;
        private Site site;
        private Session sess;
        private final SormService.SormTask sorm_task;

        EmTask (String type, Site site, Session sess, SormService.SormTask sorm_task) {
            this.type = type;
            this.site = site;
            this.sess = sess;
            this.sorm_task = sorm_task;
        }

        public String getType() { return type;}
        public void setType(String type) { this.type = type;}
        public Site getSite() { return site;}
        public void setSite(Site site) { this.site = site;}
        public Session getSess() { return sess;}
        public void setSess(Session sess) { this.sess = sess;}
        SormService.SormTask getSorm_task() { return sorm_task;}
    }

}
