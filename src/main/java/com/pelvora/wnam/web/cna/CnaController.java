/*
 * Answers the well-known captive-portal probe paths /hotspot-detect.html and /generate_204. For
 * the first path, a Hazelcast map counts probes per client IP, with expiring entries, and a
 * cluster-wide PNCounter counts all probes. The first probe from an IP within the window gets a
 * bare HTML page, and later probes get the configured portal page. Both handlers build that page
 * with getCnaPage. It follows the CNA form setting to a page container and its page, then fills
 * the page's template with parameters for the client's language. init must run before any request,
 * because it creates both counters.
 */
package com.pelvora.wnam.web.cna;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.services.TemplatePageService;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.BaseController;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping
public class CnaController extends BaseController {

    @Autowired
    private PageContainerManager pageContainerManager;

    @Autowired
    private PageManager pageManager;

    @Autowired
    private TemplatePageService templatePageService;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private Config config;

    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;

    /**
     * Cluster-wide count of Apple-path probes, used only in the debug log.
     */
    private PNCounter totalAttempts;
    /**
     * Per-IP probe counts for the Apple path, keyed by the client IP.
     */
    private Map<String, Integer> ipAttempts;

    @PostConstruct
    public void init() {
        createCache();
    }


    // Per-IP attempt counters expire after 10 seconds
    private void createCache() {
        MapConfig conf = new MapConfig("ip_attempts_map")
                .setEvictionPolicy(EvictionPolicy.LRU)
                .setTimeToLiveSeconds(10);
        // The MapConfig is registered under the same name the map is fetched with on the next
        // line, which ties the LRU and TTL settings to that map.
        this.config.addMapConfig(conf);
        ipAttempts = hazelcastInstance.getMap("ip_attempts_map");
        totalAttempts = hazelcastInstance.getPNCounter("attempts_counter");
    }

    @RequestMapping(method = RequestMethod.GET, value = {"/hotspot-detect.html"})
    public ResponseEntity<byte[]> apple(final HttpServletRequest request) {
        String ip = Utils.getIpFromRequest(request);
        // No entry means a new IP or one whose entry has expired, so the count starts from 0.
        Integer ip_a = ipAttempts.get(ip);
        if (ip_a == null) {
            ip_a = 0;
        }
        log.debug("Request {} from {} attempt {} total {} UA='{}'", request.getRequestURI(), ip, ip_a,  totalAttempts.get(), request.getHeader("User-Agent"));

        String response = "<HTML></HTML>\n";
        totalAttempts.incrementAndGet();

        // Stores the incremented count, so the first probe stores 1 and the second stores 2.
        ipAttempts.put(ip, ++ip_a);

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));

        // Only the first probe in the window keeps the bare page. From the second on (2, 3, ...)
        // the portal page replaces it if one can be built, and otherwise the bare page stays.
        if (ip_a != 1) {
            String cna_response = getCnaPage(request);
            if (!StringUtils.isEmpty(cna_response)) {
                response = cna_response;
            }
        }
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, value = {"/generate_204"})
    public ResponseEntity<byte[]> google(final HttpServletRequest request) {
        log.debug("Request: {} from {} UA='{}'", request.getRequestURI(), Utils.getIpFromRequest(request), request.getHeader("User-Agent"));

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));

        // Has no per-IP counting. A non-empty portal page is returned with status 200, and
        // otherwise the response is 204 with no body.
        String response = getCnaPage(request);
        if (!StringUtils.isEmpty(response)) {
            return new ResponseEntity<>(response.getBytes(StandardCharsets.UTF_8), responseHeaders, HttpStatus.OK);
        } else {
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.NO_CONTENT);
        }
    }

    /**
     * Returns null if any step fails: the CNA form setting is empty, the container or page is not
     * found, the content type is not exactly text/html, or the template throws, which is logged.
     */
    private String getCnaPage(HttpServletRequest request) {
        Settings settings = settingsManager.find();
        if (!StringUtils.isEmpty(settings.getCnaForm())) {
            PageContainer pc = pageContainerManager.find(settings.getCnaForm());
            if (pc != null) {
                Page page = pageManager.find(pc.getId(), pc.getPageName());
                if (page != null) {
                    byte[] content = page.getContent();
                    String lang = request.getHeader("Accept-Language");
                    // Keeps only the first two characters, so "en-US,en;q=0.9" becomes "en". A
                    // two-character value is kept as is, and a null header is passed on to
                    // getLangParameters unchanged.
                    if (lang != null && lang.length() > 2) { // removing country part
                        lang = lang.substring(0, 2);

                    }
                    if ("text/html".equals(page.getContentType())) {

                        Map<String, String> parameters = pc.getLangParameters(lang);
                        try {
                            String template = templatePageService.prepareTemplate(new String(content, StandardCharsets.UTF_8), parameters);
                            // Adds a base element after every literal <head>, so relative links
                            // resolve under /cp/<container id>/.
                            template = template.replace("<head>", "<head>\n<base href='/cp/"+pc.getId()+"/' >");
                            return template;
                        } catch (Exception e) {
                            log.error(e.toString());
                        }
                    }
                }
            }
        }
        return null;
    }


}
