/*
 * Checks manager rules against the real repositories. The rules covered are AppParameterManager's
 * type and range checks for settings, CustomerManager's lookups and block decision, and voucher
 * groups owning their vouchers. It also covers access point counting and disabling, and how
 * LimitParams.join carries the first-session-only-this-site flag. Tests that touch the store use
 * distinct ids, MACs and phones, and compare counts against values measured before they add data.
 * This way, records that already exist do not change the outcome.
 */
package com.pelvora.wnam.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.WirelessAccessPoint;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.documents.VoucherGroup;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.VoucherGroupManager;
import com.pelvora.wnam.manager.VoucherManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import com.pelvora.wnam.documents.LimitParams;

/** The managers' rules the jobs rest on, through the real repositories on the Mongo replacement. */
class ManagerRulesTest extends WnamContextTest {

    @Autowired
    private AppParameterManager parameters;
    @Autowired
    private CustomerManager customers;
    @Autowired
    private VoucherGroupManager voucherGroups;
    @Autowired
    private VoucherManager vouchers;
    @Autowired
    private WirelessAccessPointManager waps;

    @Test
    void settingsAreCheckedAgainstTheirTypeAndRange() throws Exception {
        // A non-numeric value for an integer setting is refused, and the message quotes the bad
        // value.
        WnamException notNumber = assertThrows(WnamException.class, () -> parameters.setProperty("smtp_port", "x25", "admin"));
        assertTrue(notNumber.getMessage().contains("x25"));
        // 70000 parses as a number but lies outside 1..65535, so the range message is thrown
        // instead.
        WnamException outOfRange = assertThrows(WnamException.class, () -> parameters.setProperty("smtp_port", "70000", "admin"));
        assertEquals("Значение должно быть в пределах от 1 до 65535", outOfRange.getMessage());
        parameters.setProperty("smtp_port", "2525", "admin");
        // After a valid set, the typed getter returns an Integer.
        assertEquals(Integer.valueOf(2525), parameters.getProperty("smtp_port", Integer.class));
        // A boolean setting given "yes" is not refused; it reads back as "false".
        parameters.setProperty("lan_arp", "yes", "admin");
        assertEquals("false", parameters.getProperty("lan_arp"));
        // An unknown key gives null rather than an exception.
        assertNull(parameters.getProperty("no_such_key"));
    }

    @Test
    void customerIsFoundByPhoneAndMacAndBlockRules() {
        Customer c = new Customer();
        c.setMac("AA:BB:CC:00:11:22");
        c.setPhone("79161234567");
        c = customers.create(c);
        assertEquals(c.getId(), customers.findByMac("AA:BB:CC:00:11:22").getId());
        assertEquals(c.getId(), customers.findByPhone("79161234567").getId());
        // The lookup matches a fragment inside the phone: "1612345" sits within "79161234567".
        assertEquals(1, customers.findByPhoneLike("1612345").size());

        assertFalse(customers.isCustomerBlocked(c));
        // With no block object set, an smsCode of "BL" alone marks the customer blocked.
        c.setSmsCode("BL");
        assertTrue(customers.isCustomerBlocked(c));
        ProfileStatus block = new ProfileStatus();
        // An until one second in the past is an expired block, and the assertion shows it decides
        // over the "BL" code.
        block.setUntil(System.currentTimeMillis() - 1000);
        c.setBlock(block);
        assertFalse(customers.isCustomerBlocked(c), "an expired block decides over smsCode");
        // An until of -1 counts as a block with no end.
        block.setUntil(-1);
        assertTrue(customers.isCustomerBlocked(c));
    }

    @Test
    void voucherGroupHoldsItsVouchersAndTheDefaultGroupStays() throws Exception {
        // The group asks for 3 vouchers; createVouchers makes that many, all inactive.
        VoucherGroup group = voucherGroups.create(new VoucherGroup("rules-group", 3, "rules-user"));
        vouchers.createVouchers(group);
        assertEquals(3, vouchers.getCount(group.getId()));
        assertEquals(3, vouchers.findNotActive(group.getId()).size());
        // Removing the group removes its vouchers too, so the count drops from 3 to 0.
        voucherGroups.remove(group.getId());
        assertEquals(0, vouchers.getCount(group.getId()));

        VoucherGroup def = voucherGroups.getDefaultGroup("rules-user");
        // A user's default group cannot be removed; the manager throws DependException.
        assertThrows(DependException.class, () -> voucherGroups.remove(def.getId()));
    }

    @Test
    void accessPointsAreCountedAndTheNewestDisabledFirst() {
        // Counts are taken relative to this value because the store may already hold enabled
        // points.
        long enabledBefore = waps.getCount(true);
        for (int i = 0; i < 3; i++) {
            WirelessAccessPoint ap = new WirelessAccessPoint();
            // The ids double as MACs; lastSeen lies far ahead and rises with i, so these three are
            // the newest and i = 2 is the newest of all.
            ap.setId("AA:00:00:00:00:0" + i);
            ap.setMac(ap.getId());
            ap.setEnabled(true);
            ap.setLastSeen(9_000_000_000_000L + i);
            waps.create(ap);
        }
        assertEquals(enabledBefore + 3, waps.getCount(true));
        // Disabling 2 takes the newest first: ...:02 and ...:01 go off while ...:00 stays, so the
        // enabled count drops from enabledBefore + 3 to enabledBefore + 1.
        waps.disableAps(2);
        assertEquals(enabledBefore + 1, waps.getCount(true));
        assertTrue(waps.find("AA:00:00:00:00:00").isEnabled());
        assertFalse(waps.find("AA:00:00:00:00:02").isEnabled());
    }

    @Test
    void firstSessionOnlyThisSiteIsInheritedWithTheFirstSessionCheck() {
        LimitParams main = new LimitParams();
        main.setCheckFirstSessionLength(true);
        main.setFirstSessionLength(30);
        main.setFirstSessionDelay(24);
        main.setFirstSessionOnlyThisSite(true);
        // a site with no limits of its own, as SiteManager.getLimitParams joins the global ones last
        assertTrue(LimitParams.join(main, null).isFirstSessionOnlyThisSite());
        // An empty LimitParams on the second side also leaves the flag from main set.
        assertTrue(LimitParams.join(main, new LimitParams()).isFirstSessionOnlyThisSite());
    }
}
