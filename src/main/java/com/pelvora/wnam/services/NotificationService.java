/*
 * Delivers notifications to the targets configured for them, off the caller's thread. Callers put
 * notifications on a bounded queue, and one daemon thread takes each in turn and asks the target
 * manager which targets match. Targets that ask for it skip notifications similar to earlier ones,
 * by MAC or by MAC and site; the earlier ones are held in a cluster-wide Hazelcast map. Each
 * remaining target gets a Worker on a fixed pool. The Worker gathers the customer, session and
 * site data the target wants, then runs a script or sends an HTTP GET or POST.
 */
package com.pelvora.wnam.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.Notification;
import com.pelvora.wnam.documents.NotificationTarget;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.NotificationTargetManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class NotificationService implements Runnable {

  /**
   * Pool size is min(MAX_THREAD, processors * THREAD_PER_PROCESSOR), so 4 cores give 4 threads and
   * 16 cores give 8.
   */
  private static final int THREAD_PER_PROCESSOR = 1;
  private static final int MAX_THREAD = 8;
  private final Logger log = LoggerFactory.getLogger(getClass());
  @Autowired
  private NotificationTargetManager notificationTargetManager;
  private volatile boolean running;
  private ExecutorService pool;
  @Autowired
  private CounterManager counterManager;
  @Autowired
  private CustomerManager customerManager;
  @Autowired
  private SessionManager sessionManager;
  @Autowired
  private SiteManager siteManager;
  @Autowired
  private Config config;
  @Qualifier("hazelcastInstance")
  @Autowired
  private HazelcastInstance hazelcastInstance;
  /**
   * When 10000 notifications are waiting, put() blocks the caller until the loop takes one.
   */
  private final BlockingQueue<Notification> queue = new ArrayBlockingQueue<>(10000);
  /**
   * Shared map from the Hazelcast instance, so earlier notifications are visible across cluster
   * members. Keys are insertion times in milliseconds, so two inserts in the same millisecond keep
   * only the later one.
   */
  private Map<Long, Notification> repeatCache;

  @PostConstruct
  private void init() {
    // Set before the thread starts so that the loop's first check of the flag passes.
    running = true;
    repeatCache = hazelcastInstance.getMap("notification_map");
    int processors = Math.min(MAX_THREAD, Runtime.getRuntime().availableProcessors() * THREAD_PER_PROCESSOR);
    pool = Executors.newFixedThreadPool(processors);
    // A daemon thread, so a loop blocked in take() does not keep the JVM alive.
    Thread t = new Thread(this, "NotificationService");
    t.setDaemon(true);
    t.start();
  }

  @PreDestroy
  void done() {
    // Clears the flag and stops the handler pool. The loop sees the flag after the next take()
    // returns.
    running = false;
    pool.shutdown();
  }

  /**
   * Blocks while the queue is full. If the wait is interrupted, the notification is dropped and
   * only an error is logged.
   */
  public void put(Notification notification) {
    try {
      queue.put(notification);
    } catch (Exception e) {
      log.error("Failed to put notification onto a queue, {}", e.toString());
    }
  }

  @Override
  public void run() {
    while (running) {
      try {
        Notification n = queue.take();
        // The snapshot is taken once per notification, before any target is checked. A
        // notification stored for one target in this pass therefore does not cause a skip for a
        // later target in the same pass.
        List<Notification> cached = new ArrayList<>(repeatCache.values());
        for (NotificationTarget nt : notificationTargetManager.getNotificationTargets(n)) {
          if (nt.getEnabled() && nt.getHandlerType() != null) {
            boolean skip = false;
            if (nt.getNotHandleSimilar()) {
              for (Notification c : cached) {
                // With MAC a match on device MAC alone is enough. MAC_SITE also needs the same
                // site. Any other criterion never skips.
                if (nt.getUniqueCriteria().equals(NotificationTarget.UniqueCriteria.MAC)) {
                  if (c.getMac().equals(n.getMac())) {
                    skip = true;
                    break;
                  }
                } else if (nt.getUniqueCriteria().equals(NotificationTarget.UniqueCriteria.MAC_SITE)) {
                  if (c.getMac().equals(n.getMac()) && c.getSiteId().equals(n.getSiteId())) {
                    skip = true;
                    break;
                  }
                }
              }
              if (!skip) {
                // Only targets with similar-suppression enabled record the notification, and only
                // when it was not itself skipped.
                repeatCache.put(System.currentTimeMillis(), n);
              }
            }
            if (!skip) {
              // The Worker constructor runs here on the loop thread, so counters and target usage
              // are updated before the pool runs the handler.
              pool.execute(new Worker(n, nt));
            }
          }
        }
      } catch (InterruptedException | HazelcastInstanceNotActiveException e) {
        log.info("Notification service interrupted");
        return;
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Handles one notification for one target. The constructor records the use, and run() does the
   * delivery.
   */
  private class Worker implements Runnable {

    private final Notification notification;
    private final NotificationTarget nt;

    Worker(Notification notification, NotificationTarget nt) {
      this.notification = notification;
      this.nt = nt;
      // Counts one NBN event for the notification's site. It also bumps the target's execution
      // count and last-use time and saves the target, all before delivery is tried.
      counterManager.countEvent(CounterType.NBN, notification.getSiteId());
      nt.incNumberExecute();
      nt.setLastUseDate(System.currentTimeMillis());
      notificationTargetManager.update(nt);
    }

    @Override
    public void run() {
      try {
        log.debug("Execute notification '" + nt.getName() + "', handler " + nt.getHandlerType().name()
            + ", event type " + notification.getType().name() + ", object: {" + notification.getMac() + "}");
        Customer cust = null;
        Session sess = null;
        Site site = null;
        if (nt.getSendCustomer()) {
          cust = customerManager.findByMac(notification.getMac());
        }
        if (nt.getSendSession()) {
          // Falls back to the most recent session for the notification's IP when no active session
          // matches its MAC.
          sess = sessionManager.findActiveByMac(notification.getMac());
          if (sess == null) {
            sess = sessionManager.findRecentByIp(notification.getIp());
          }
        }
        if (nt.getSendSite()) {
          // Site data is fetched only when the target asks for it. The same holds for customer and
          // session above, and each stays null otherwise.
          site = (Site) siteManager.find(notification.getSiteId());
        }
        if (nt.getHandlerType() == NotificationTarget.HandlerType.SCRIPT) {
          String scriptPath = nt.getScriptPath();
          if (scriptPath == null || scriptPath.isEmpty()) {
            log.debug("Script path for notification target {} is empty", nt.getName());
            return;
          }
          List<String> params = prepareParameters(cust, sess, site, notification.getType().name());
          // The script path becomes argv[0] and each key=value pair is a separate argument.
          // ProcessBuilder does not go through a shell.
          params.add(0, scriptPath);
          // Output and errors are read and discarded until the process exits.
          Process p = new ProcessBuilder(params).redirectErrorStream(true).start();
          p.getOutputStream().close();
          try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[4096];
            while (in.read(buf) != -1) {
              // discard
            }
          }
          p.waitFor();
        } else if (nt.getHandlerType() == NotificationTarget.HandlerType.GET) {
          String url = nt.getRequestUrl();
          if (url == null || url.isEmpty()) {
            log.debug("URL for notification target {} is empty", nt.getName());
            return;
          }
          RestTemplate restTemplate = new RestTemplate();
          List<String> params = prepareParameters(cust, sess, site, notification.getType().name());
          List<String> query = new ArrayList<>();
          for (String s : params) {
            // A limit of 2 splits at the first '=' only, so JSON values containing '=' stay whole:
            // "cust={...}" gives key "cust" and the full JSON.
            String[] kv = s.split("=", 2);
            query.add(kv[0] + "=" + URLEncoder.encode(kv[1], "UTF-8"));
          }
          // Values are URL-encoded as UTF-8 and joined with '&'. "?" is always appended, so the
          // configured URL should carry no query of its own.
          url += "?" + StringUtils.collectionToDelimitedString(query, "&");
          restTemplate.getForEntity(URI.create(url), String.class);
        } else if (nt.getHandlerType() == NotificationTarget.HandlerType.POST) {
          String url = nt.getRequestUrl();
          if (url == null || url.isEmpty()) {
            log.debug("URL for notification target {} is empty", nt.getName());
            return;
          }
          RestTemplate restTemplate = new RestTemplate();
          Map<String, Object> map = new HashMap<>();
          for (String s : prepareParameters(cust, sess, site, notification.getType().name())) {
            String[] kv = s.split("=", 2);
            // The key/value pairs become the request body map. Keys are distinct because
            // prepareParameters adds each key at most once.
            map.put(kv[0], kv[1]);
          }
          restTemplate.postForEntity(url, map, String.class);
        } else if (nt.getHandlerType() == NotificationTarget.HandlerType.MLA) {
          // This branch returns early when no MLA address is set, and sends nothing either way.
          String mlaAddress = nt.getMlaAddress();
          if (mlaAddress == null || mlaAddress.isEmpty()) {
            log.debug("MLA address for notification target {} is empty", nt.getName());
            return;
          }
          //TODO implement MLA notification
        }
      } catch (Exception e) {
        // Any failure, such as a script that fails to start or an HTTP error, is printed to stderr
        // and ends only this delivery.
        e.printStackTrace();
      }
    }

    /**
     * Builds "key=value" strings in a fixed order with "type" always first. Each other key is
     * added only when the target's matching send flag is set. Customer, session and site are added
     * as JSON and only when found. "sessId" also needs a session, which exists only when session
     * sending is on.
     */
    private List<String> prepareParameters(Customer cust, Session sess, Site site, String type) throws JsonProcessingException {
      ArrayList<String> params = new ArrayList<>();
      params.add("type=" + type);
      if (nt.getSendIP()) {
        params.add("ip=" + notification.getIp());
      }
      if (nt.getSendCustomer() && cust != null) {
        params.add("cust=" + new ObjectMapper().writeValueAsString(cust));
      }
      if (nt.getSendSession() && sess != null) {
        params.add("sess=" + new ObjectMapper().writeValueAsString(sess));
      }
      if (nt.getSendSite() && site != null) {
        params.add("site=" + new ObjectMapper().writeValueAsString(site));
      }
      if (nt.getSendMac()) {
        params.add("mac=" + notification.getMac());
      }
      if (nt.getSendApMac()) {
        params.add("apmac=" + notification.getApMac());
      }
      if (nt.getSendSessionId() && sess != null) {
        params.add("sessId=" + sess.getId());
      }
      if (nt.getSendSiteId()) {
        params.add("siteId=" + notification.getSiteId());
      }
      return params;
    }
  }
}
