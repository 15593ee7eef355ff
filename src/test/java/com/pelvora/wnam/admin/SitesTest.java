/*
 * Covers the site editor endpoints over MockMvc, with sites seeded through SiteManager because
 * creating one over HTTP is refused without a licence. siteForm builds the same update request for
 * every test, so each test adds only the fields it is about. The tests check how the server
 * normalises form fields on save: the external access servers lose their spaces, the dashed
 * lower-case subnet becomes upper case with colons, and a blank auth method leaves no auth
 * parameters. Parent links are set either by the parent field of update or by the update_childs
 * tick list, and categories are stored by id.
 */
package com.pelvora.wnam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.SiteCategoryManager;
import com.pelvora.wnam.manager.SiteManager;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Sites screen: create (licence gate), edit, the site tree, delete, categories. */
class SitesTest extends AdminTest {

    /**
     * Licence refusal text, compared exactly with the response body.
     */
    private static final String NO_LICENCE = "Лицензия не установлена или не действительна";

    @Autowired
    private SiteManager sites;
    @Autowired
    private SiteCategoryManager categories;

    /** The site form as sites.jsp sends it. */
    private MockHttpServletRequestBuilder siteForm(String url, MockHttpSession session, String id, String authMethod) {
        // access_server_ext has a leading space and a space between addresses, and assigned_subnet
        // uses lower-case dashes; the update test asserts how both are stored. Blank redirect and
        // limit methods are sent every time, and authMethod is the one method a test varies.
        return post(url).session(session).param("id", id).param("address", "Новый адрес").param("type", "SITE")
                .param("access_server_ext", " 10.0.0.1 10.0.0.2").param("assigned_subnet", "aa-bb-cc-dd-ee-05")
                .param("authParams.method", authMethod).param("redirectParams.method", "").param("limitParams.method", "");
    }

    /**
     * Stores a site directly with an id, type and address, standing in for what a licensed create
     * would leave.
     */
    private Site site(String id, Site.Type type, String address) {
        Site site = new Site(id);
        site.setType(type);
        site.setAddress(address);
        return sites.create(site);
    }

    @Test
    void creatingOrEnablingASiteStopsAtTheLicence() throws Exception {
        MockHttpSession admin = admin();
        // Create without a licence answers 500 with the refusal text and stores nothing.
        mvc.perform(siteForm("/wnam/sites/create", admin, "samplenew", ""))
                .andExpect(status().isInternalServerError()).andExpect(content().string(NO_LICENCE));
        assertNull(sites.find("samplenew"));

        site("sampleoff", Site.Type.SITE, "Выключенная");
        // Setting enabled=true on an existing site is refused too, while updates without enabled
        // go through in the other tests.
        mvc.perform(siteForm("/wnam/sites/update", admin, "sampleoff", "").param("enabled", "true"))
                .andExpect(content().string(NO_LICENCE));
    }

    @Test
    void siteIsEditedPlacedInTheTreeAndDeleted() throws Exception {
        // behind the licence gate: the sites as create leaves them
        site("samplereg", Site.Type.REGION, "Регион П5");
        site("samplesite", Site.Type.SITE, "Площадка П5");
        MockHttpSession admin = admin();

        // parent names the region by id; after saving, getParentV returns the region's address
        // rather than its id.
        mvc.perform(siteForm("/wnam/sites/update", admin, "samplesite", "").param("parent", "samplereg")).andExpect(status().isOk());
        Site saved = sites.find("samplesite");
        assertEquals("Новый адрес", saved.getAddress());
        assertEquals("Регион П5", saved.getParentV());
        assertEquals("10.0.0.110.0.0.2", saved.getAccess_server_ext());
        assertEquals("AA:BB:CC:DD:EE:05", saved.getAssigned_subnet());
        assertNull(saved.getAuthParams());

        // With a Russian locale, the typeV column holds the localised name of the SITE type.
        mvc.perform(get("/wnam/sites/page").session(admin).locale(new Locale("ru")))
                .andExpect(jsonPath("$.data[?(@.id == 'samplesite')].typeV").value("Площадка"));
        // parents/SITE lists the sites a SITE may hang under and includes the region; childs marks
        // this site selected because its parent is that region.
        mvc.perform(get("/wnam/sites/parents/SITE").session(admin)).andExpect(jsonPath("$[?(@.id == 'samplereg')]").exists());
        mvc.perform(get("/wnam/sites/childs/samplereg").session(admin))
                .andExpect(jsonPath("$[?(@.id == 'samplesite')].selected").value(true));

        // update_childs sets the region's children to the ticked ones: with no parameters the site
        // loses both parent fields, and with samplesite=on it gets the region back.
        mvc.perform(post("/wnam/sites/update_childs/samplereg").session(admin)).andExpect(status().isOk());
        assertNull(sites.find("samplesite").getParent());
        assertNull(sites.find("samplesite").getParentV());
        mvc.perform(post("/wnam/sites/update_childs/samplereg").session(admin).param("samplesite", "on")).andExpect(status().isOk());
        assertEquals("samplereg", sites.find("samplesite").getParent());

        // delete takes the id as number; a second delete of the same id answers with the not-found
        // text.
        mvc.perform(delete("/wnam/sites/delete").session(admin).param("number", "samplesite")).andExpect(status().isOk());
        assertNull(sites.find("samplesite"));
        mvc.perform(delete("/wnam/sites/delete").session(admin).param("number", "samplesite"))
                .andExpect(content().string(org.hamcrest.Matchers.containsString("Площадка не найдена")));
    }

    @Test
    void aFormMethodNeedsItsTemplate() throws Exception {
        // A form-based method such as SMS with a template name that no template has is refused
        // with the choose-a-template message.
        site("sampleform", Site.Type.SITE, "С шаблоном");
        mvc.perform(siteForm("/wnam/sites/update", admin(), "sampleform", "SMS").param("authParams.formName", "samplenone"))
                .andExpect(content().string("Выберите шаблон, демонстрируемый пользователю для выбранного метода авторизации"));
    }

    @Test
    void categoryIsAddedOnceAndDeleted() throws Exception {
        MockHttpSession admin = admin();
        // The same category posted twice answers 200 both times, yet only one stored row has that
        // name.
        mvc.perform(post("/wnam/sites/categories").session(admin).param("category", "p5кафе")).andExpect(status().isOk());
        mvc.perform(post("/wnam/sites/categories").session(admin).param("category", "p5кафе")).andExpect(status().isOk());
        assertEquals(1, categories.findAll().stream().filter(c -> "p5кафе".equals(c.getCategory())).count());
        String id = categories.findByCategory("p5кафе").getId();
        mvc.perform(get("/wnam/sites/categories/page").session(admin)).andExpect(jsonPath("$.data[?(@.id == '" + id + "')]").exists());
        // the site form's multiple select, joined by commas as wnam.submit sends it
        site("samplecat", Site.Type.SITE, "С категорией");
        // Category ids arrive as one comma-joined value and are stored as an ordered set of two;
        // sampleother, which no stored category has, is kept as well.
        mvc.perform(siteForm("/wnam/sites/update", admin, "samplecat", "").param("categories", id + ",sampleother")).andExpect(status().isOk());
        assertEquals(new java.util.LinkedHashSet<>(java.util.Arrays.asList(id, "sampleother")), sites.find("samplecat").getCategories());
        // Deleting by id removes the category, so findByCategory returns null.
        mvc.perform(delete("/wnam/sites/categories").session(admin).param("id", id)).andExpect(status().isOk());
        assertTrue(categories.findByCategory("p5кафе") == null);
    }
}
