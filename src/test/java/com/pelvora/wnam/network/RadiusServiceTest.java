package com.pelvora.wnam.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.RadiusdStat;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.services.WnamRadiusService;
import com.pelvora.wnam.utils.RadiusDictionary;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;
import org.tinyradius.packet.CoaRequest;

/**
 * RADIUS through a real TinyRadius client to the service's ports 1812/1813 on 127.0.0.1. There is
 * no licence, so an Access-Request is refused at the licence check, which the service turns into a
 * reject; accounting is answered whatever the command processing says.
 */
class RadiusServiceTest extends WnamContextTest {

    @Autowired
    private WnamRadiusService radius;
    @Autowired
    private CmdServiceLogManager logs;
    @Autowired
    private AccessServerManager servers;
    @Autowired
    private SettingsManager settings;

    /** AUTH and ACCT requests are logged only with the "noauthlog" setting off (it is on by default). */
    @BeforeEach
    void logRequests() {
        logs.setNoAuthLog(false);
    }

    @AfterEach
    void restoreLogSetting() {
        // A saved noauthlog of "on" means logging stays off, so the store's setting is put back
        // for other tests.
        logs.setNoAuthLog("on".equals(settings.find().getNoauthlog()));
    }

    /** The secret the service takes for 127.0.0.1: the access server's, else radiusd_secret. */
    private RadiusClient client() throws Exception {
        AccessServer as = servers.findByIp("127.0.0.1");
        return client(as != null && as.isValidRadius() ? as.getRadius().getSecret() : "secret");
    }

    private RadiusClient client(String secret) throws Exception {
        RadiusClient c = new RadiusClient("127.0.0.1", secret);
        c.setAuthPort(1812);
        c.setAcctPort(1813);
        // A 3 s timeout and a single retry keep the wrong-secret test short when the service stays
        // silent.
        c.setSocketTimeout(3000);
        c.setRetryCount(1);
        return c;
    }

    /**
     * Returns the properties of the first log entry with this command and this property value, or
     * null, which makes a caller's get throw.
     */
    private Map<String, String> logged(String cmd, String key, String value) {
        return logs.findAll().stream().filter(l -> cmd.equals(l.getCmd()) && value.equals(l.getProperties().get(key)))
                .map(CmdServiceLog::getProperties).findFirst().orElse(null);
    }

    @Test
    void accessRequestIsRejectedWithTheLicenceRefusal() throws Exception {
        AccessRequest ar = new AccessRequest("net-auth-user", "password");
        // The MAC is sent in the dashed form.
        ar.addAttribute("Calling-Station-Id", "AA-BB-CC-12-00-01");
        assertEquals(RadiusPacket.ACCESS_REJECT, client().authenticate(ar).getPacketType());
        // the request reached command processing with its PAP password decoded by the secret
        assertEquals("password", logged("AUTH", "User-Name", "net-auth-user").get("User-Password"));
    }

    @Test
    void testerIsAcceptedBeforeTheLicence() throws Exception {
        // The all-zero MAC with NAS-Identifier "wnam_tester" is accepted even though no licence is
        // present.
        AccessRequest ar = new AccessRequest("00:00:00:00:00:00", "password");
        ar.addAttribute("NAS-Identifier", "wnam_tester");
        assertEquals(RadiusPacket.ACCESS_ACCEPT, client().authenticate(ar).getPacketType());
    }

    @Test
    void accountingStartAndStopAreAnsweredAndRecorded() throws Exception {
        String sid = "net-acct-" + System.nanoTime();
        // Measured first, because other tests also add accounting responses for 127.0.0.1.
        int before = acctResponses();
        // A TreeSet sorts the statuses, so the comparison with "[Start, Stop]" does not depend on
        // the order of the log entries.
        Set<String> statuses = new TreeSet<>();
        for (int type : new int[]{AccountingRequest.ACCT_STATUS_TYPE_START, AccountingRequest.ACCT_STATUS_TYPE_STOP}) {
            AccountingRequest ar = new AccountingRequest("net-acct-user", type);
            ar.addAttribute("Acct-Session-Id", sid);
            ar.addAttribute("Calling-Station-Id", "AA-BB-CC-12-00-02");
            assertEquals(RadiusPacket.ACCOUNTING_RESPONSE, client().account(ar).getPacketType());
        }
        logs.findAll().stream().filter(l -> "ACCT".equals(l.getCmd()) && sid.equals(l.getProperties().get("Acct-Session-Id")))
                .forEach(l -> statuses.add(l.getProperties().get("Acct-Status-Type")));
        assertEquals("[Start, Stop]", statuses.toString());
        long until = System.currentTimeMillis() + 5000;
        // The stat rises after the reply is sent, so the test waits up to 5 s for both responses.
        while (acctResponses() < before + 2 && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertEquals(before + 2, acctResponses());
    }

    private int acctResponses() {
        return radius.getRadiusStat().stream().filter(s -> "127.0.0.1".equals(s.getIp())).mapToInt(RadiusdStat::getAcctResp).sum();
    }

    @Test
    void vendorAttributesAreReadByTheirDictionaryNames() throws Exception {
        AccessRequest ar = new AccessRequest("net-vsa-user", "password");
        // This dictionary knows the vendor attributes, which addAttribute needs to resolve these
        // names.
        ar.setDictionary(new RadiusDictionary());
        ar.addAttribute("Cisco-AVPair", "audit-session-id=netAUDIT");
        ar.addAttribute("Airespace-Wlan-Id", "7");
        assertEquals(RadiusPacket.ACCESS_REJECT, client().authenticate(ar).getPacketType());
        Map<String, String> data = logged("AUTH", "User-Name", "net-vsa-user");
        // A Cisco-AVPair "key=value" is logged under the attribute name, then "-", then the key,
        // with the value after '='.
        assertEquals("netAUDIT", data.get("Cisco-AVPair-audit-session-id"));
        assertEquals("7", data.get("Airespace-Wlan-Id"));
    }

    @Test
    void aWrongSecretGetsNoUsableAnswer() throws Exception {
        // accounting with a bad authenticator is dropped; an access answer fails the client's check
        RadiusClient wrong = client("not-the-secret");
        // The service drops accounting with a bad authenticator, so the client waits out its
        // timeout and retry and throws SocketTimeoutException.
        assertThrows(SocketTimeoutException.class, () -> wrong.account(new AccountingRequest("net-bad", AccountingRequest.ACCT_STATUS_TYPE_START)));
        // The access answer is signed with the service's own secret, so the client's check against
        // the wrong one throws RadiusException.
        assertThrows(RadiusException.class, () -> wrong.authenticate(new AccessRequest("net-bad", "password")));
        // The dropped accounting request must not have reached command processing, so no ACCT
        // entry exists for it.
        assertTrue(logs.findAll().stream().noneMatch(l -> "ACCT".equals(l.getCmd()) && "net-bad".equals(l.getProperties().get("User-Name"))));
    }

    @Test
    void aCoaForAMacWithoutAConnectionIsRefused() throws Exception {
        CoaRequest coa = new CoaRequest();
        coa.setDictionary(new RadiusDictionary());
        coa.addAttribute("Calling-Station-Id", "AA-BB-CC-12-00-09");
        coa.addAttribute("Cisco-AVPair", "audit-session-id=unknownCoa");
        // 1700 is the port the CoA goes to; a MAC with no known connection gets a CoA-NAK.
        assertEquals(RadiusPacket.COA_NAK, client().communicate(coa, 1700).getPacketType());
    }
}
