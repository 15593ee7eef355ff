/*
 * Serves the access-server page and its JSON endpoints under two URL prefixes, leaving storage to
 * the server manager and recording create, update and delete with the audit manager under the
 * current web user. Listings can be narrowed by a bclient request parameter, and each listed
 * server gets its last-reachable minute value before being returned. Other endpoints reassign
 * bclient values in bulk, flush sessions through the handler the vendor service picks for a
 * server's type, and report a RADIUS counter.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.DomruBillingManager;
import com.pelvora.wnam.services.vendors.VendorService;
import com.pelvora.wnam.web.dto.SelectedObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping({"/wnam/access_servers", "/lk/access_servers"})
public class AccessServerController extends BaseController {

    @Autowired
    private AccessServerManager manager;
    @Autowired
    private DomruBillingManager domruBillingManager;
    @Autowired
    private BClientManager bClientManager;
    @Autowired
    private VendorService vendorService;
    @Autowired
    private AuditManager auditManager;

    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model) {
        model.addAttribute("domru_billings", domruBillingManager.findAll());
        return getPageName();
    }

    @RequestMapping(method = RequestMethod.GET, value = "/page")
    @ResponseBody
    public AjaxData<AccessServer> getDocuments(HttpServletRequest request) {
        String bclient = request.getParameter("bclient");
        Collection<AccessServer> list;
        // Three cases: with no parameter every server is listed, with an empty one an empty list
        // returns at once, otherwise servers are filtered by the client ids the client manager
        // resolves for that value.
        if (bclient != null) {
            if (bclient.isEmpty())
                return new AjaxData<>(Collections.emptyList());

            list = manager.findByClients(bClientManager.getClientsId(bclient));
        }
        else list = manager.findAll();
        // The reachability map is fetched once per request, and only when there are servers to
        // annotate; a server missing from the map gets -1.
        if (list.size() > 0) {
            Map<String, Integer> reachables = manager.getLastReachableMin();
            for (AccessServer as : list)
                as.setLastReachableMin(reachables.getOrDefault(as.getId(), -1));
        }
        return new AjaxData<>(list);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/select")
    @ResponseBody
    public AjaxData<SelectedObject> getSelectedServers(HttpServletRequest request) {
        String bclient = request.getParameter("bclient");
        // Any bclient value, even an empty one, returns every server as a select option labelled
        // by type, IP and place joined with spaces; without the parameter an AjaxData built with
        // no list is returned.
        if (bclient != null) {
            return new AjaxData<>(manager.findAll().stream()
                    .map(s -> new SelectedObject(s.getId(),s.getType()+" "+s.getIp()+" "+ s.getPlace(), s.getBclient()))
                    .collect(Collectors.toList()));
        }
        else return new AjaxData<>();
    }

    @RequestMapping(method = RequestMethod.POST, value = "/select")
    @ResponseBody
    public void selectedServers(@RequestBody List<SelectedObject> servers) {
        // Each submitted pair sets that server's bclient, in list order.
        for (SelectedObject ss : servers)
            manager.updateBClient(ss.getId(), ss.getBclient());
    }

    @RequestMapping(method = RequestMethod.POST, value = "/create")
    @ResponseBody
    public void create(AccessServer server) throws WnamException {
        // The audit event is written only after create returns, so a failed create is not audited.
        manager.create(server);
        auditManager.createEvent(getWebInterfaceUser(), server);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/update")
    @ResponseBody
    public void update(AccessServer server) throws Exception {
        // A null or empty id means a new server: the id is set to null before create, so this
        // endpoint also creates.
        if (StringUtils.isEmpty(server.getId())) {
            server.setId(null);
            manager.create(server);
            auditManager.createEvent(getWebInterfaceUser(), server);
        }
        else {
            // The stored copy is read before update so the audit event can hold both the old and
            // the new state; an unknown id throws instead of creating a server.
            AccessServer oldServer = manager.find(server.getId());
            if (oldServer == null) {
                throw new Exception("C\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d");
            }
            manager.update(server);
            auditManager.updateEvent(getWebInterfaceUser(), oldServer, server);
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "/delete")
    @ResponseBody
    public void delete(@RequestParam("serverId") String id) throws Exception {
        // Looking the server up first makes an unknown id raise an exception rather than reach
        // remove.
        AccessServer server = manager.find(id);
        if (server == null) {
            throw new Exception("Сервер не найден");
        }
        manager.remove(server);
        auditManager.deleteEvent(getWebInterfaceUser(), server);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/flush")
    @ResponseBody
    public String flush(@RequestParam("serverId") String id) throws Exception {
        AccessServer server = manager.find(id);
        if (server == null) {
            throw new Exception("Сервер не найден");
        }
        // The session handler is chosen by the server's type, and its count is returned as text,
        // so 3 flushed sessions give "3".
        int count = vendorService.getSessionCloseable(server.getType()).flushSessions(server);
        return "" + count;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{id}")
    @ResponseBody
    public AccessServer get(@PathVariable String id) {
        // Returns whatever find gives, with no not-found check, unlike delete and flush.
        return manager.find(id);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/stat/{id}")

    @ResponseBody
    public Map<String, Long> getStat(@PathVariable String id) {
        // Wrapping the value in a map puts it under the radiusCounter key in the JSON response.
        Map<String, Long> map = new HashMap<>();
        map.put("radiusCounter", manager.getRadiusCounter(id));
        return map;
    }

    // The view name that get renders; a subclass can override it to render another page.
    protected String getPageName() {
        return "access_servers";
    }
}
