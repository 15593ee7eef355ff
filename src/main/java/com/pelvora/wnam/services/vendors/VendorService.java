/*
 * Routes each access-server vendor to the bean that handles it, through three lookup tables:
 * captive-portal request parsers (AuthHandler), login responders (LoginService) and session
 * closers (SessionCloseable). The tables are filled once by init after Spring has injected the
 * vendor beans, and afterwards they are only read through the three getters. Many beans fill more
 * than one role, so the same instance can sit in several tables and under several keys. Every
 * getter returns a fallback instead of null for an unknown key, so callers need no null check.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.services.ControllerApiService;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.connection.ConnectionInfo;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class VendorService  {
    @Autowired
    private LinuxCPService linuxCPService;
    @Autowired
    private BrasService brasService;
    @Autowired
    private JuniperService juniperService;
    @Autowired
    private ControllerApiService unifiApiService;
    @Autowired
    private MikrotikService mikrotikService;
    @Autowired
    private PfsenseService pfsenseService;
    @Autowired
    private CiscoService ciscoService;
    @Autowired
    private CoovaChilliService coovaChilliService;
    @Autowired
    private ArubaService arubaService;
    @Autowired
    private HuaweiService huaweiService;
    @Autowired
    private DCNService dcnService;
    @Autowired
    private RuijieService ruijieService;
    @Autowired
    private WingService wingService;
    @Autowired
    private RuckusService ruckusService;
    @Autowired
    private BluesocketService bluesocketService;
    @Autowired
    private FortiWLCService fortiWLCService;
    @Autowired
    private ZyxelService zyxelService;
    @Autowired
    private AluService aluService;
    @Autowired
    private HpService hpService;
    @Autowired
    private TplinkService tplinkService;
    @Autowired
    private CambiumService cambiumService;
    @Autowired
    private EltexService eltexService;
    @Autowired
    private AvayaService avayaService;
    @Autowired
    private H3CService h3cService;
    /**
     * Unlike the other handlers, this one is registered under the plain string key "fortigate"
     * rather than a Vendor constant, so only getAuthHandler("fortigate") finds it.
     */
    @Autowired
    private FortigateHandler fortigateHandler;
    @Autowired
    private MerakiService merakiService;
    @Autowired
    private MistService mistService;

    /**
     * Fallback returned by getAuthHandler for unknown names; it is created here with new, so
     * Spring injects nothing into it.
     */
    private final FakeHandler fakeHandler = new FakeHandler();
    /**
     * Fallback from getLoginService; its login always throws, so an unmapped vendor fails with a
     * ResponseException rather than a NullPointerException.
     */
    private final FakeLoginService fakeLoginService = new FakeLoginService();
    /**
     * Keys are Objects because both Vendor constants and a String are stored. Lookup uses equals,
     * and an enum constant never equals a String, so getAuthHandler("CISCO") misses and falls back
     * while getAuthHandler(Vendor.CISCO) hits.
     */
    private final Map<Object, AuthHandler> authHandlers = new HashMap<>();
    /**
     * Keyed by display-style names such as "TP-Link EAP/CAP". Matching is exact and
     * case-sensitive, so "mikrotik" gets the no-op fallback, not the Mikrotik service.
     */
    private final Map<String, SessionCloseable> closeableServices = new HashMap<>();
    /**
     * A null vendor finds nothing here, so getLoginService returns the fake service for it.
     */
    private final Map<AccessServer.Vendor, LoginService> loginServices = new EnumMap<>(AccessServer.Vendor.class);

    private void fillAuthServices() {
        authHandlers.put(AccessServer.Vendor.CISCO, ciscoService);
        authHandlers.put(AccessServer.Vendor.BLUESOCKET, bluesocketService);
        authHandlers.put(AccessServer.Vendor.RUCKUS, ruckusService);
        authHandlers.put(AccessServer.Vendor.LINUX, linuxCPService);
        authHandlers.put(AccessServer.Vendor.ZYXEL, zyxelService);
        authHandlers.put(AccessServer.Vendor.ISG, brasService);
        authHandlers.put(AccessServer.Vendor.MIKROTIK, mikrotikService);
        authHandlers.put(AccessServer.Vendor.FORTIWLC, fortiWLCService);
        authHandlers.put("fortigate", fortigateHandler);
        authHandlers.put(AccessServer.Vendor.PFSENSE, pfsenseService);
        authHandlers.put(AccessServer.Vendor.ARUBA, arubaService);
        authHandlers.put(AccessServer.Vendor.UNIFI, unifiApiService);
        authHandlers.put(AccessServer.Vendor.ALU, aluService);
        authHandlers.put(AccessServer.Vendor.HPMSM, hpService);
        authHandlers.put(AccessServer.Vendor.TPLINK, tplinkService);
        // Keenetic, CoovaChilli and Rotek each get their own handler object, built here outside
        // Spring. For login, all three share coovaChilliService (see fillLoginServices).
        authHandlers.put(AccessServer.Vendor.KEENETIC, new KeeneticHandler());
        authHandlers.put(AccessServer.Vendor.COOVACHILLI, new CoovachilliHandler());
        authHandlers.put(AccessServer.Vendor.ROTEK, new RotekHandler());
        authHandlers.put(AccessServer.Vendor.CAMBIUM, cambiumService);
        authHandlers.put(AccessServer.Vendor.HUAWEI, huaweiService);
        authHandlers.put(AccessServer.Vendor.H3C, h3cService);
        authHandlers.put(AccessServer.Vendor.ELTEX, eltexService);
        authHandlers.put(AccessServer.Vendor.WING, wingService);
        authHandlers.put(AccessServer.Vendor.AVAYA, avayaService);
        authHandlers.put(AccessServer.Vendor.DCN, dcnService);
        authHandlers.put(AccessServer.Vendor.RUIJIE, ruijieService);
        authHandlers.put(AccessServer.Vendor.JUNIPER, juniperService);
        authHandlers.put(AccessServer.Vendor.MERAKI, merakiService);
        authHandlers.put(AccessServer.Vendor.MIST, mistService);
    }

    private void fillLoginServices() {
        loginServices.put(AccessServer.Vendor.MIKROTIK, mikrotikService);
        loginServices.put(AccessServer.Vendor.CISCO, ciscoService);
        loginServices.put(AccessServer.Vendor.BLUESOCKET, bluesocketService);
        loginServices.put(AccessServer.Vendor.RUCKUS, ruckusService);
        loginServices.put(AccessServer.Vendor.FORTIWLC, fortiWLCService);
        loginServices.put(AccessServer.Vendor.LINUX, linuxCPService);
        loginServices.put(AccessServer.Vendor.ZYXEL, zyxelService);
        loginServices.put(AccessServer.Vendor.ISG, brasService);
        loginServices.put(AccessServer.Vendor.ALU, aluService);
        loginServices.put(AccessServer.Vendor.PFSENSE, pfsenseService);
        loginServices.put(AccessServer.Vendor.ARUBA, arubaService);
        loginServices.put(AccessServer.Vendor.HPMSM, hpService);
        loginServices.put(AccessServer.Vendor.TPLINK, tplinkService);
        loginServices.put(AccessServer.Vendor.UNIFI, unifiApiService);
        loginServices.put(AccessServer.Vendor.KEENETIC, coovaChilliService);
        loginServices.put(AccessServer.Vendor.COOVACHILLI, coovaChilliService);
        loginServices.put(AccessServer.Vendor.ROTEK, coovaChilliService);
        loginServices.put(AccessServer.Vendor.CAMBIUM, cambiumService);
        loginServices.put(AccessServer.Vendor.HUAWEI, huaweiService);
        loginServices.put(AccessServer.Vendor.H3C, h3cService);
        loginServices.put(AccessServer.Vendor.ELTEX, eltexService);
        loginServices.put(AccessServer.Vendor.WING, wingService);
        loginServices.put(AccessServer.Vendor.AVAYA, avayaService);
        loginServices.put(AccessServer.Vendor.DCN, dcnService);
        loginServices.put(AccessServer.Vendor.RUIJIE, ruijieService);
        loginServices.put(AccessServer.Vendor.JUNIPER, juniperService);
        loginServices.put(AccessServer.Vendor.MERAKI, merakiService);
        loginServices.put(AccessServer.Vendor.MIST, mistService);
    }

    /**
     * Only the names listed here get a real session closer; any other name, including the Meraki,
     * Mist and Eltex vendors, gets the no-op from getSessionCloseable. Some beans sit under two
     * names, e.g. unifiApiService under "UniFi" and "TP-Link EAP/CAP".
     */
    private void fillCloseableServices() {
        closeableServices.put("Mikrotik", mikrotikService);
        closeableServices.put("pfSense", pfsenseService);
        closeableServices.put("Linux", linuxCPService);
        closeableServices.put("ISG", brasService);
        closeableServices.put("UniFi", unifiApiService);
        closeableServices.put("TP-Link EAP/CAP", unifiApiService);
        closeableServices.put("Cisco WLC", ciscoService);
        closeableServices.put("Aruba", arubaService);
        closeableServices.put("Huawei", huaweiService);
        closeableServices.put("H3C", huaweiService);
        closeableServices.put("DCN", dcnService);
        closeableServices.put("Ruijie", ruijieService);
        closeableServices.put("Keenetic", coovaChilliService);
        closeableServices.put("CoovaChilli", ciscoService);
        closeableServices.put("Wing", wingService);
        closeableServices.put("Ruckus", ruckusService);
        closeableServices.put("Juniper", juniperService);
    }

    @PostConstruct
    void init() {
        // The three fills are independent and only add entries, so their order does not matter,
        // but all of them must run before any getter is used.
        fillCloseableServices();
        fillLoginServices();
        fillAuthServices();
    }

    public SessionCloseable getSessionCloseable(String type) {
        // An unknown or null type gets a lambda that contacts no device and returns 0, the same
        // result WingService.stopSession gives when a disconnect fails.
        return closeableServices.getOrDefault(type, (as, session) -> 0);
    }

    public LoginService getLoginService(AccessServer.Vendor vendor) {
        return loginServices.getOrDefault(vendor, fakeLoginService);
    }

    public AuthHandler getAuthHandler(Object name) {
        return authHandlers.getOrDefault(name, fakeHandler);
    }

    static class FakeLoginService implements LoginService {
        @Override
        public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {
            // Every call fails with the unknown-NAS message, attaching the connection info and
            // passing false as the flag.
            throw new ResponseException("Ошибка обработки запроса авторизации (неизвестный тип NAS)", ci, false);
        }
    }
}
