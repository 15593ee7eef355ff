/*
 * Serves the flow list for one network session. A GET renders the flows page with the session, its
 * customer and its site. A POST to /page returns one page of flows as AJAX data. Rows come from
 * stored flows for the session when any exist; otherwise they are built from raw flow records for
 * the session's IP over its time span and paged in memory.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Flow;
import com.pelvora.wnam.NfdFlow;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.FlowManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/flows")
public class FlowSessionController extends BaseController
{
    @Autowired
    private FlowManager flowManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private SiteManager siteManager;
    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model, @RequestParam(required = false) String sessionId)
    {
        // With no sessionId, or an unknown one, the page renders without session, customer or site
        // attributes.
        if (sessionId != null)
        {
            Session s = sessionManager.find(sessionId);
            if (s != null)
            {
                model.addAttribute("session", s);
                model.addAttribute("customer", customerManager.find(s.getCustomerId()));
                model.addAttribute("site", siteManager.find(s.getSiteId()));
            }
        }
        return getPageName();
    }

    private static final String[] FIELDS = { "url", "time", "frames", "octets" };

    @Override
    protected String[] getFields()
    {
        return FIELDS;
    }

    protected String getPageName()
    {
        return "flows";
    }

    private Page<Flow> loadPage(String sessionId, Pageable page)
    {
        Session sess = sessionManager.find(sessionId);
        // A missing session yields an empty page instead of an error.
        if (sess == null) return new PageImpl<>(Collections.emptyList());
        String ip = sess.getIp();
        if (ip == null || "0.0.0.0".equals(ip)) return new PageImpl<>(Collections.emptyList());
        Page<Flow> ret = flowManager.findBySession(sessionId, page);
        if (ret.getTotalElements() == 0)
        {
            // No stored flows for this session: build the page from the raw flow data of its IP
            long endMs = sess.getEndTime() > 0 ? sess.getEndTime() : System.currentTimeMillis();
            // An open session, whose end time is not above zero, is read up to the current time.
            List<NfdFlow> nfdFlows = flowManager.getNfdFlows(new Date(sess.getStartTime()), new Date(endMs), Collections.singletonList(ip));
            long start = page.getOffset();
            // end is clamped to the list size. For example, offset 20, size 10 and 25 raw flows
            // give end 25, so items 20 to 24 are copied. An offset past the list leaves end below
            // start, and the page is empty.
            long end = start + page.getPageSize() > nfdFlows.size() ? nfdFlows.size() : (start + page.getPageSize());
            List<Flow> flowList = new ArrayList<>((int)Math.max(0, end - start));
            int j = 0;
            for (NfdFlow f : nfdFlows)
            {
                if (j == end) break;
                // Records before the offset are only counted, because raw flows are paged here in
                // memory and not by the store.
                if (j >= start)
                {
                    Flow flow = new Flow();
                    flow.setTime(f.getTime_start());
                    flow.setUrl(f.getUrl());
                    flow.setOctets(f.getOctets());
                    flow.setFrames(f.getFrames());
                    flowList.add(flow);
                }
                j++;
            }
            // The total is the full raw count, so the client can page through all of it.
            ret = new PageImpl<>(flowList, page, nfdFlows.size());
        }
        return ret;
    }

    @RequestMapping(method = RequestMethod.POST, value = "/page")
    @ResponseBody
    public AjaxData<Flow> getDocuments(HttpServletRequest request)
    {
        String sessionId = request.getParameter("sessionId");
        Pageable page = getPageable(request);

        Page<Flow> docList = loadPage(sessionId, page);

        // Only the content and the total element count reach the client.
        return new AjaxData<>(docList.getContent(), docList.getTotalElements());
    }
}
