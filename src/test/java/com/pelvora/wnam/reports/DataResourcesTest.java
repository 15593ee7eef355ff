/*
 * Checks the lookup data the application loads at start. MAC addresses are resolved to vendor
 * names by their OUI prefix, and phone numbers are resolved to an operator and region by numbering
 * range, or else to a country by the longest matching code. Both services come from the Spring
 * context shared through WnamContextTest, so the phone test first waits for the background load to
 * fill the regions.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.PhoneOperator;
import com.pelvora.wnam.manager.PhoneNumbersManager;
import com.pelvora.wnam.services.OuiService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The data resources read at start: oui.txt (OuiService), DEF-9x.csv and phones_countries.json (PhoneNumbersManager). */
class DataResourcesTest extends WnamContextTest {

    @Autowired
    private OuiService ouiService;
    @Autowired
    private PhoneNumbersManager phoneNumbersManager;

    @Test
    void vendorIsFoundByTheMacPrefix() {
        assertThat(ouiService.get("8C:85:90:01:02:03")).isEqualTo("Apple"); // "Apple, Inc." folded
        // Lower-case hex digits resolve the same as upper-case ones.
        assertThat(ouiService.get("00:16:6c:aa:bb:cc")).isEqualTo("Samsung");
        assertThat(ouiService.get("44:D9:E7:00:00:01")).isEqualTo("Ubiquiti Networks Inc.");
        // The first octet 02 has the locally administered bit set, so the address gets this label
        // instead of a vendor.
        assertThat(ouiService.get("02:11:22:33:44:55")).isEqualTo("Randomized MAC");
        // Only the colon-separated form is looked up; the same prefix written with dashes finds no
        // vendor.
        assertThat(ouiService.get("8C-85-90-01-02-03")).isEqualTo("Unknown vendor");
    }

    @Test
    void operatorIsFoundByTheDefRangeAndElseTheCountryByTheLongestPrefix() throws Exception {
        // Polls up to 100 times at 200 ms, about 20 s in all, then goes on even if the regions are
        // still empty and lets the asserts fail.
        for (int i = 0; i < 100 && phoneNumbersManager.getRegions().isEmpty(); i++) {
            Thread.sleep(200); // the ranges load in the background at start
        }
        PhoneOperator t2 = phoneNumbersManager.findByPhoneNumber("+7 (977) 123-45-67");
        assertThat(t2.getName()).isEqualTo("ООО \"Т2 Мобайл\""); // the file is windows-1251
        assertThat(t2.getRegion()).isEqualTo("г. Москва и Московская область");
        assertThat(phoneNumbersManager.findByPhoneNumber("+79775000000").getName()).isEqualTo("ПАО \"МегаФон\"");
        assertThat(phoneNumbersManager.findByPhoneNumber("+375 29 212 34 56").getName()).isEqualTo("МТС");
        // A code 7 number with no matching range yields an empty operator name but still the
        // country as its region.
        PhoneOperator unknown = phoneNumbersManager.findByPhoneNumber("+7 999 123 45 67");
        assertThat(unknown.getName()).isEmpty();
        assertThat(unknown.getRegion()).isEqualTo("Россия");
        assertThat(phoneNumbersManager.findByPhoneNumber("+380 44 123 4567").getRegion()).isEqualTo("Украина");
        // A string that matches neither a range nor a country code yields null, not an empty
        // operator.
        assertThat(phoneNumbersManager.findByPhoneNumber("12345")).isNull();
        // findCountry goes by code alone, and the longer code 77 wins over the bare 7.
        assertThat(phoneNumbersManager.findCountry("+7 701 123 45 67").getName()).isEqualTo("Казахстан");
    }
}
