/*
 * Wipes generated data and refills the database with a synthetic hierarchy of clients, access
 * servers, sites, customers, sessions and SMS records for load testing. The POST handler validates
 * the parameters and holds an AtomicBoolean so that only one generate run proceeds at a time.
 * generate clears the stores, restores the admin, demo and owner accounts, and builds the top
 * clients through createTopClients. Under each leaf it then creates clients, each with cloned
 * pages, servers and sites. createSite creates customers, and each customer gets an SMS record and
 * numSessions sessions. The counters bclientNum and userNum are instance fields shared by the
 * helper methods and reset at the start of each run.
 */
package com.pelvora.wnam.web.test;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.BClient;
import com.pelvora.wnam.documents.ContainerPermission;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.SmsDirection;
import com.pelvora.wnam.documents.UserTemplatePermission;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.BaseController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam")
public class FillDbController extends BaseController {
    @Autowired
    private WebInterfaceUserManager webInterfaceUserManager;
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private AccessServerManager accessServerManager;
    @Autowired
    private PageContainerManager pageContainerManager;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private SmsStatManager smsStatManager;
    @Autowired
    private BClientManager bClientManager;

    /**
     * Sequence for the names of top-level clients made by createTopClients; generate resets it to
     * zero.
     */
    private int bclientNum = 0;
    /**
     * Shared counter numbering both manager users and leaf clients, so their numbers interleave:
     * with one manager per client and one top client, the top client's manager is user_1, the
     * first leaf client is BClient_2 and its manager is user_3.
     */
    private int userNum;
    /**
     * Set while a generation runs; fillDatabase rejects a second request until the first ends.
     */
    private AtomicBoolean generate = new AtomicBoolean();


    /**
     * Renders the filldb view, with enable_test telling it whether test interfaces are enabled in
     * settings.
     */
    @RequestMapping(method = RequestMethod.GET, value = "filldb")
    public String get(ModelMap model) {
        model.addAttribute("enable_test", settingsManager.find().isTestInterfaces());
        return "filldb";
    }

    @RequestMapping(method = RequestMethod.POST, value = "filldb")
    @ResponseBody
    public void fillDatabase(GenerateParams params) throws Exception {
        // Refuses to generate unless test interfaces are enabled in settings.
        if (!settingsManager.find().isTestInterfaces()) {
            throw new WnamException("Генерация запрещена");
        }
        // numClients is the only parameter checked for null; the others are unboxed in arithmetic
        // and must be present.
        if (params.getNumClients() == null || params.getNumClients() < 1 || params.getNumClients() > 25000) {
            throw new Exception("invalid number of clients, " + params.getNumClients());
        }
        // Any sites need at least one access server; this also guarantees that generate's trailing
        // site loop has a non-null server to attach to.
        if (params.getNumSites() > 0 && params.getNumServers() < 1) {
            throw new Exception("invalid number of servers, " + params.getNumServers());
        }
        // compareAndSet lets only one caller in; the finally clears the flag even when generation
        // throws, so a failed run does not block later ones.
        if (generate.compareAndSet(false, true)) {
            try {
                generate(params);
            } finally {
                generate.set(false);
            }
        } else {
            throw new Exception("Генерация уже запущена");
        }
    }


    /**
     * The three accounts are read before the wipe because deleteAll on users would otherwise lose
     * them.
     */
    protected void generate(GenerateParams params) throws WnamException {

        WebInterfaceUser admin = webInterfaceUserManager.find("admin");
        WebInterfaceUser demo = webInterfaceUserManager.find("demo");
        WebInterfaceUser owner = webInterfaceUserManager.find("owner");



        smsStatManager.deleteAll();
        sessionManager.deleteAll();
        customerManager.deleteAll();
        siteManager.deleteAll();
        accessServerManager.deleteAll();
        webInterfaceUserManager.deleteAll();
        bClientManager.deleteAll();


        // Only non-default page containers are removed, since createPage clones the defaults; a
        // container that still has dependents is logged and left in place.
        for(PageContainer pc : pageContainerManager.findAll()) {
            if (!pc.isDef()) {
                try {
                    pageContainerManager.remove(pc);
                } catch (DependException e) {
                    log.error(e.getMessage());
                }
            }
        }



        // Re-inserts the accounts read before the wipe; demo and owner are optional.
        webInterfaceUserManager.create(admin);
        if(demo != null) {
            webInterfaceUserManager.create(demo);
        }
        if(owner != null) {
            webInterfaceUserManager.create(owner);
        }

        long serverIp = Utils.stringToLong("172.16.0.1");
        long siteIp = Utils.stringToLong("10.0.0.0");
        int serverNum = 1;
        int siteNum = 1;
        userNum = 0;
        bclientNum = 0;
        // Starting MAC value; it advances by custCount per site so that every customer across all
        // sites gets a distinct MAC.
        long mac = 10000000000L;

        // Customers per site, spreading the total over every site of every client: 1000 customers,
        // 10 clients and 5 sites give round(1000/50) = 20.
        int custCount = (int) Math.round((double) params.getNumCustomers() / (params.getNumSites() * params.getNumClients()));
        // Rounded sites per server: 5 sites on 2 servers gives 3, so the first server gets 3 and
        // the second 2 because siteCount caps the inner loop.
        int sitesPerServer = (int) Math.round((double) (params.getNumSites()) / params.getNumServers());

        List<BClient> bclients = new ArrayList<BClient>();
        // Fills bclients with the leaf clients of the top hierarchy; the loop below hangs new
        // clients under each of them.
        createTopClients(bclients, params, 1, null);

        // Clients per leaf, rounded, so the total can differ from numClients: 10 clients over 2
        // leaves gives 5 each, while 10 over 6 leaves gives 2 each, 12 in all.
        int clientCount = (int) Math.round((double) (params.getNumClients()) / bclients.size());

        for (BClient parent : bclients) {
            for (int i = 0; i < clientCount; i++) {
                int siteCount = 0;
                BClient client = createBClient(++userNum, parent.getId(), params);
                // Each client gets its own copies of the SMS, redirect and over-limit page
                // containers, shared by all its sites.
                String authPageId = createPage(client, PageContainerType.SMS);
                String redirectPageId = createPage(client, PageContainerType.REDIRECT );
                String limitPageId = createPage(client, PageContainerType.OVERLIMIT);
                AccessServer as = null;
                for (int s = 0; s < params.getNumServers(); s++) {
                    as = createAccessServer(serverNum++, client.getId(), serverIp++);
                    for (int n = 0; n < sitesPerServer; n++) {
                        if (siteCount < params.getNumSites()) {
                            createSite(siteNum++, client.getId(), as.getId(), as.getIp(), siteIp, custCount, mac, params.getNumSessions(), authPageId, redirectPageId, limitPageId);
                            // createSite advances only its own copy of mac, so the caller skips
                            // the block of values it used.
                            mac += custCount;
                            // Moves to the next /24 subnet for the next site.
                            siteIp += 0x100;
                            siteCount++;
                        }
                    }
                }
                // Sites left over when rounding gave too few per server all go to the last server
                // created; 7 sites on 3 servers gives 2 per server, and the seventh is added here.
                while (siteCount < params.getNumSites()) {
                    createSite(siteNum++, client.getId(), as.getId(), as.getIp(), siteIp, custCount, mac, params.getNumSessions(), authPageId, redirectPageId, limitPageId);
                    mac += custCount;
                    siteIp += 0x100;
                    siteCount++;
                }
                log.info("Created client " + userNum);
            }
        }
    }

    /**
     * Clones the default container of the given type for a client, with permission PERMIT_ALL and
     * a name such as SMS_BClient_4, then copies the default's pages into the clone. The clone is
     * created first so that its id is available to clonePages. Fails when no default of that type
     * exists.
     */
    private String createPage(BClient client, PageContainerType type) throws WnamException {

        PageContainer pageContainer = pageContainerManager.findDefault(type);
        if(pageContainer == null) {
            throw new WnamException("Шаблон не найден");
        }
        PageContainer cloneContainer = new PageContainer(pageContainer);
        cloneContainer.setBclient(client.getId());
        cloneContainer.setPermission(ContainerPermission.PERMIT_ALL);
        cloneContainer.setName(type.name() + "_" + client.getName());
        pageContainerManager.create(cloneContainer);
        pageManager.clonePages(pageContainer.getId(), cloneContainer.getId());
        return cloneContainer.getId();

    }

    /**
     * Builds the top of the client tree recursively: depth level creates level children under its
     * parent, and only nodes at depth clientLevels - 1 or deeper become leaves. With clientLevels
     * = 3 there is one root with two children, both leaves; with 4 each of those gets three
     * children, giving six leaves and nine clients; 1 or 2 give a single root as the only leaf.
     */
    private void createTopClients(List<BClient> users, GenerateParams params, int level, String bclientId) {
        for (int i = 0; i < level; i++) {
            BClient bclient = createBClient(++bclientNum, bclientId, params);
            if (level >= params.getClientLevels() - 1) {
                users.add(bclient);
            } else {
                createTopClients(users, params, level + 1, bclient.getId());
            }
        }
    }


    /**
     * Creates and saves a client named from the given number under the given parent (null for a
     * root), plus numManagers manager users that each take the next userNum.
     */
    private BClient createBClient(int bclientNum, String bclientId, GenerateParams params) {
        BClient bclient = new BClient();
        bclient.setParent(bclientId);

        bclient.setName(getClientName(bclientNum));
        bClientManager.create(bclient);
        for (int i = 0; i < params.getNumManagers(); i++) {
            createWebinterfaceUser(++userNum, params.getNumPages(), bclient.getId());
        }
        return bclient;
    }


    private String getClientName(int num) {
        return "BClient_" + num;
    }

    private Customer createCustomer(int i, String bclient, long mac, String siteId) {
        Customer c = new Customer();
        c.setMac(longToMac(mac));
        c.setLogin(c.getMac());

        // Random phone made of 79 followed by nine zero-padded random digits; the code is four
        // random digits.
        String phoneString = "79" + String.format("%09d", (long) (Math.random() * 1000000000));
        c.setPhone(phoneString);
        c.setSmsCode(String.format("%04d", (long) (Math.random() * 10000)));

        c.setLogin(c.getMac());
        c.setCreateDate(System.currentTimeMillis());
        c.setNote("Auto-generated Customer " + i);
        c.setLastUseDate(System.currentTimeMillis());
        // The log entry and the SMS record below carry the generated code, and the SMS record is
        // marked confirmed.
        c.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, siteId, "Auto phone=" + phoneString + ", code=" + c.getSmsCode());
        c = customerManager.create(c);

        SmsStat smsStat = new SmsStat(c.getIp(), c.getMac(), c.getPhone(), c.getCreateDate(), siteId, c.getSmsCode(), AccessMethod.SMS, SmsDirection.SEND);
        smsStat.setConfirmed(true);
        smsStatManager.create(smsStat);

        return c;
    }

    // MAC address from the lower six bytes of the value
    static String longToMac(long mac) {
        // ByteBuffer writes big-endian, so bytes 2 to 7 of the array are the low 48 bits; for
        // example, 1 yields five zero bytes followed by 1.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(mac);
        return Utils.macToString(Arrays.copyOfRange(buffer.array(), 2, 8));
    }

    private void createSession(String serverIp, String siteId, String custId, String mac, long ip) {
        Session s = new Session();
        s.setMac(mac);
        s.setCustomerId(custId);
        s.setSiteId(siteId);
        s.setServer(serverIp);
        // End time is now, and the start is a random time up to 10,000,000 ms earlier; traffic
        // counters are random below 100000.
        s.setEndTime(System.currentTimeMillis());
        s.setStartTime(s.getEndTime() - (long) (Math.random() * 10000000));
        s.setReceived((long) (Math.random() * 100000));
        s.setSent((long) (Math.random() * 100000));
        s.setIp(Utils.longToString(ip));
        sessionManager.create(s);

    }

    /**
     * Creates one site with SMS auth, form redirect and form over-limit pages on the given server
     * and /24 subnet, then custCount customers with consecutive MACs from mac, each with
     * numSessions sessions.
     */
    private void createSite(int i, String bclient, String asId, String serverIp, long ip, int custCount, long mac,
                            int numSessions, String authPageId, String redirectPageId, String limitPageId) {
        Site s = new Site();
        s.setAddress("Test site " + i);
        s.setAssigned_subnet(Utils.longToString(ip) + "/24");
        s.setContactName("ООО Пример");
        s.setEnabled(true);
        s.setType(Site.Type.SITE);
        s.setComment("Created by PopulateDatabaseStressLoadTest");
        s.setAccess_server(asId);
        s.setBclient(bclient);
        AuthParams authParams = new AuthParams();
        authParams.setFormName(authPageId);
        authParams.setMethod(AccessMethod.SMS);
        authParams.setSmsProvider(SmsProviders.TEST);
        s.setAuthParams(authParams);
        RedirectParams redirectParams = new RedirectParams();
        redirectParams.setMethod(RedirectParams.Method.FORM);
        redirectParams.setFormName(redirectPageId);
        redirectParams.setRedirectURL("http://www.ru");
        s.setRedirectParams(redirectParams);
        LimitParams limitParams = new LimitParams();
        limitParams.setFormName(limitPageId);
        limitParams.setMethod(LimitParams.Method.FORM);
        s.setLimitParams(limitParams);
        s = siteManager.create(s);
        for (int n = 1; n <= custCount; n++) {

            Customer cust = createCustomer(n, bclient, mac++, s.getId());
            for (int sessionIndex = 0; sessionIndex < numSessions; sessionIndex++) {
                // Session addresses are ip+1 through ip+numSessions, and every customer of the
                // site reuses the same ones; numSessions = 3 gives offsets 1, 2 and 3.
                createSession(serverIp, s.getId(), cust.getId(), cust.getMac(), ip + sessionIndex + 1);
            }

            // The customer's stored address is the last session address, ip + numSessions; with
            // zero sessions it is the subnet base itself.
            cust.setIp(Utils.longToString(ip + numSessions));
            customerManager.update(cust);

        }
    }

    /**
     * Creates an enabled access server at the given address, with accounting and netflow on and a
     * device name of mk_ followed by the number.
     */
    private AccessServer createAccessServer(int i, String bclient, long ip) {
        AccessServer as = new AccessServer();
        as.setAcct(true);
        as.setComment("Created by PopulateDatabaseStressLoadTest");
        as.setDevname("mk_" + i);
        as.setEnabled(true);
        as.setGetname(false);

        as.setIp(Utils.longToString(ip));
        as.setLogin("wnam");
        as.setPassword("wnam");
        as.setNetflow(true);
        as.setType("Mikrotik");
        as.setPlace("Test AccessServer " + i);
        as.setBclient(bclient);

        as = accessServerManager.create(as);
        return as;
    }

    /**
     * Creates an enabled CLIENTMANAGER user for the client, with login user_i, expert template
     * permission and the given template limit.
     */
    private WebInterfaceUser createWebinterfaceUser(int i, int templatesLimit, String bclient) {
        WebInterfaceUser t = new WebInterfaceUser();
        t.setCreateDate(System.currentTimeMillis());
        t.setLogin("user_" + i);
        t.setCompanyName("Компания номер " + i);
        t.setEditAdvCompany(true);
        t.setEmail("mail" + i + "@test.com");
        t.setHideAsSite(false);
        t.setHideMacTel(false);
        t.setManageAdvCompany(true);
        t.setManageQuiz(true);

        t.setOnlyVouchers(false);
        // The stored password is Utils.printMD5 of getUsername() joined with :password, computed
        // after the login is set.
        t.setPassword(Utils.printMD5(t.getUsername() + ":password"));
        t.setTemplatePermission(UserTemplatePermission.EXPERT);
        t.setTemplatesLimit(templatesLimit);
        t.setRole(WebInterfaceUser.Role.CLIENTMANAGER);
        t.setBclient(bclient);
        t.setEnabled(true);
        return webInterfaceUserManager.create(t);
    }
}
