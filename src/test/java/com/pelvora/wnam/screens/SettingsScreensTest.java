/*
 * Drives the settings screens through MockMvc as a logged-in admin and checks both the HTTP answer
 * and the state read back through the managers. Each test logs in first and passes the returned
 * session on every request. The test context holds no licence, so several saves are expected to
 * fail with the licence message. The auth-method test rewrites the stored Settings for a while and
 * puts the old method list back before its last deletions.
 */
package com.pelvora.wnam.screens;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.Profile;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.AuthMethod;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.AuthMethodManager;
import com.pelvora.wnam.manager.ProfileManager;
import com.pelvora.wnam.manager.SettingsManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/** Settings pages, add_settings, limit profiles and auth methods through their controllers. */
class SettingsScreensTest extends WnamContextTest {

    /**
     * Expected as the whole body of each save refused for want of a licence; it is compared for
     * exact equality, so any change to the text breaks these checks.
     */
    private static final String NO_LICENSE = "Не найдена лицензия";

    /**
     * Managers from the test context, used to read back what the controllers stored without going
     * through HTTP.
     */
    @Autowired
    private AppParameterManager parameters;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private ProfileManager profiles;
    @Autowired
    private AuthMethodManager authMethods;

    @Test
    void addSettingsRefusesAValueOutOfRangeAndStoresAGoodOne() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // Port 0 lies below the accepted range 1..65535, so the update answers 500 with the range
        // message as its entire body.
        mvc.perform(post("/wnam/add_settings/update").session(s).param("key", "smtp_port").param("value", "0"))
                .andExpect(status().isInternalServerError()).andExpect(content().string("Значение должно быть в пределах от 1 до 65535"));
        mvc.perform(post("/wnam/add_settings/update").session(s).param("key", "smtp_port").param("value", "2526"))
                .andExpect(status().isOk());
        // The accepted value is read back from the parameter store as a string.
        assertEquals("2526", parameters.getProperty("smtp_port"));
        // The page's JSON must hold the pair with value before key; the match is on this exact
        // text, so a change of field order breaks it.
        mvc.perform(get("/wnam/add_settings/page").session(s)).andExpect(content().string(containsString("\"value\":\"2526\",\"key\":\"smtp_port\"")));
    }

    @Test
    void settingsSavesAreRefusedWithoutLicenceAndCallerNumbersAreNormalised() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // Every save endpoint gets the same parameters and must refuse with 500 and the licence
        // text, which shows the check comes before any parameter is used.
        for (String page : new String[]{"/wnam/settings", "/wnam/settings_limit", "/wnam/settings_redirect", "/wnam/settings_auth",
                "/wnam/settings/password", "/wnam/settings_auth_new"}) {
            mvc.perform(post(page).session(s).param("voucherFormat", "NNNN").param("methods", "a,b").param("socnet", "VK"))
                    .andExpect(status().isInternalServerError()).andExpect(content().string(NO_LICENSE));
        }
        // Only the body is checked here, not the status.
        mvc.perform(post("/wnam/settings_socnet").session(s).param("socnet", "VK").param("enabled", "true"))
                .andExpect(content().string(NO_LICENSE));
        // The phone list is saved even without a licence; the input mixes ';' and ',' separators,
        // an empty item and a formatted number.
        mvc.perform(post("/wnam/settings/phones").session(s).param("phoneNumbers", "+7(495)123-45-67; 8800#1,,74951234567"))
                .andExpect(status().isOk());
        // "+7(495)123-45-67" normalises to 74951234567, the same as the last item, so it is kept
        // once; "8800#1" keeps its '#'; the empty item is dropped. The stored collection is copied
        // into a list so that its iteration order is compared too.
        assertEquals(Arrays.asList("74951234567", "8800#1"), new java.util.ArrayList<>(settingsManager.find().getCallerIdNumbers()));
    }

    @Test
    void authMethodsOfTheSettingsAreShownAndGuardedFromDeletion() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // An empty name is refused with the missing-name message before anything is stored.
        mvc.perform(post("/wnam/authmethods").session(s).param("name", "")).andExpect(content().string("Не указано название метода"));
        mvc.perform(post("/wnam/authmethods").session(s).param("name", "screen-sms").param("ap.method", "SMS")).andExpect(status().isOk());
        // The new method is looked up by name, since the POST answer is not parsed; get() throws
        // if no method has that name.
        AuthMethod sms = authMethods.findAll().stream().filter(m -> "screen-sms".equals(m.getName())).findFirst().get();
        // an update keeps the stored type
        mvc.perform(post("/wnam/authmethods").session(s).param("id", sms.getId()).param("name", "screen-sms2").param("ap.method", "VOUCHER")).andExpect(status().isOk());
        // VOUCHER was posted on update, yet the stored type stays SMS while the name does change.
        assertEquals(AccessMethod.SMS, authMethods.find(sms.getId()).getAp().getMethod());
        assertEquals("screen-sms2", authMethods.find(sms.getId()).getName());
        // the methods offered beside a chosen SMS method exclude every SMS method
        String offered = mvc.perform(post("/wnam/authmethods/select").session(s).param("selectedMethods", sms.getId()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // No quoted SMS token may appear among the methods offered beside a selected SMS method.
        assertFalse(offered.contains("\"SMS\""));
        // With nothing selected, the new SMS method is among those offered.
        mvc.perform(post("/wnam/authmethods/select").session(s)).andExpect(content().string(containsString(sms.getId())));

        // past the licence check of settings_auth_new: the settings hold the method, the page shows it
        Settings settings = settingsManager.find();
        // The original list is kept so that it can be written back below.
        java.util.Collection<String> methods = settings.getAuthMethods();
        settings.setAuthMethods(Collections.singletonList(sms.getId()));
        settingsManager.update(settings);
        // The page is fetched through a separate HTTP login; its body must show the renamed
        // method.
        assertTrue(page(httpLogin("admin", "admin"), "/wnam/settings_auth_new").getBody().contains("screen-sms2"));
        // The method is still referenced by the Settings, so deleting it is refused with 500.
        mvc.perform(delete("/wnam/authmethods/" + sms.getId()).session(s)).andExpect(status().isInternalServerError());
        settings = settingsManager.find();
        settings.setAuthMethods(methods);
        settingsManager.update(settings);
        // Once the original list is back, the delete succeeds; the repeat below fails because the
        // method is gone.
        mvc.perform(delete("/wnam/authmethods/" + sms.getId()).session(s)).andExpect(status().isOk());
        mvc.perform(delete("/wnam/authmethods/" + sms.getId()).session(s)).andExpect(status().isInternalServerError());
    }

    @Test
    void profilesKeepUniqueNames() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // checkSpeedLimit is posted along with the limit; the stored receive limit is then read
        // back as an Integer.
        mvc.perform(post("/wnam/profiles").session(s).param("name", "screen-profile").param("speedLimitRx", "512").param("checkSpeedLimit", "true"))
                .andExpect(status().isOk());
        Profile p = profiles.findByName("screen-profile");
        assertEquals(Integer.valueOf(512), p.getSpeedLimitRx());
        // A second profile with the same name and no id is refused with the duplicate-name
        // message.
        mvc.perform(post("/wnam/profiles").session(s).param("name", "screen-profile"))
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Профиль с таким именем уже есть")));
        // With the profile's own id the same name is accepted as an update, and the new limit
        // replaces 512.
        mvc.perform(post("/wnam/profiles").session(s).param("id", p.getId()).param("name", "screen-profile").param("speedLimitRx", "256"))
                .andExpect(status().isOk());
        assertEquals(Integer.valueOf(256), profiles.find(p.getId()).getSpeedLimitRx());
        mvc.perform(get("/wnam/profiles/page").session(s)).andExpect(content().string(containsString("screen-profile")));
        mvc.perform(delete("/wnam/profiles").session(s).param("profileId", p.getId())).andExpect(status().isOk());
        // Deleting the same id twice answers with the not-found message the second time.
        mvc.perform(delete("/wnam/profiles").session(s).param("profileId", p.getId()))
                .andExpect(content().string(containsString("Профиль не найден")));
    }
}
