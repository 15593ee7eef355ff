/*
 * Exercises the page constructor through MockMvc and real HTTP with an admin login. It covers
 * default containers, copies made by the clone action, editing inside an edit session, uploaded
 * files, zip export and import, and byte ranges on served files. cloneOfDefault gives each test
 * its own copy of the default SMS container: it finds the copy as the one id that was not there
 * before the clone, then renames it. The tests check the stored containers and pages through the
 * two managers. Saves are expected to answer with the thumbnail message, and the page is already
 * stored by then.
 */
package com.pelvora.wnam.screens;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** The page constructor: default containers from WEB-INF/cp, copies, editing, files, export and import. */
class PageConstructorTest extends WnamContextTest {

    /**
     * The body that save actions return when thumbnails cannot be made; the tests take it as the
     * normal end of a save.
     */
    private static final String NO_THUMBNAILS = "Система генерации миниатюр phantomjs не настроена должным образом";

    /** The markers Page.isBranded looks for; without the branding licence a saved page must carry them. */
    private static final String BRANDED_FOOTER = "<footer class=\"footer\">WNAM. Единственная система Wi-Fi авторизации screen-footer "
            + "<a href=\"#\">Система авторизации доступа WNAM</a> <img src=\"wnam_logo_24x24.png\"> <a href=\"#\">Примерсофт</a></footer>";

    @Autowired
    private PageContainerManager containers;
    @Autowired
    private PageManager pages;

    /** A copy of the default SMS container, made through the clone action. */
    private PageContainer cloneOfDefault(MockHttpSession s, String name) throws Exception {
        PageContainer def = containers.findDefault(PageContainerType.SMS);
        Set<String> before = containers.findByType(PageContainerType.SMS).stream().map(PageContainer::getId).collect(Collectors.toSet());
        mvc.perform(post("/wnam/pageconstructor/" + def.getId() + "/clone").session(s)).andExpect(status().isOk());
        // findFirst().get() throws if the clone added no SMS container, so the test fails at this
        // point.
        PageContainer copy = containers.findByType(PageContainerType.SMS).stream().filter(c -> !before.contains(c.getId())).findFirst().get();
        mvc.perform(post("/wnam/pageconstructor/" + copy.getId() + "/updateName").session(s).param("value", name)).andExpect(status().isOk());
        // Reloaded so that the returned object carries the new name.
        return containers.find(copy.getId());
    }

    /**
     * Asking for the default SMS container answers JSON that holds its id; its page and the
     * parameters parsed from that page must then be stored.
     */
    @Test
    void defaultContainerIsCreatedFromItsPageAndListed() throws Exception {
        MockHttpSession s = login("admin", "admin");
        String json = mvc.perform(get("/wnam/pageconstructor/default/sms").session(s)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        PageContainer def = containers.findDefault(PageContainerType.SMS);
        assertTrue(json.contains(def.getId()) && def.isDef());
        Page page = pages.find(def.getId(), def.getPageName());
        assertNotNull(page, "the page of WEB-INF/cp/auth/sms.html");
        assertTrue(!def.getParameters().isEmpty(), "parameters parsed from the page");
        // The list page is fetched over real HTTP with a cookie, unlike the MockMvc calls above.
        String list = page(httpLogin("admin", "admin"), "/wnam/pageconstructor?category=AUTH").getBody();
        assertTrue(list.contains(def.getId()));
    }

    @Test
    void copyIsEditedInItsSessionAndSaved() throws Exception {
        MockHttpSession s = login("admin", "admin");
        PageContainer copy = cloneOfDefault(s, "screen-edit");
        assertEquals("screen-edit", copy.getName());
        // Opening the edit page with sessionId e1 sets up the edit session that the later source
        // and save calls on s rely on.
        mvc.perform(get("/wnam/pageconstructor_edit").session(s).param("containerId", copy.getId()).param("sessionId", "e1"))
                .andExpect(status().isOk());
        // the copied default page, saved as is, carries the footer Page.isBranded looks for
        mvc.perform(post("/wnam/pageconstructor/expert/" + copy.getId()).session(s)).andExpect(content().string(NO_THUMBNAILS));
        assertTrue(pages.find(copy.getId(), copy.getPageName()).isBranded());
        String source = new String(pages.find(copy.getId(), copy.getPageName()).getContent(), StandardCharsets.UTF_8);
        // The footer is put just before </body>, so the page keeps the branding markers and gains
        // the screen-footer text checked after the save.
        mvc.perform(post("/wnam/pageconstructor/pagesource/" + copy.getId()).session(s).param("source", source.replace("</body>", BRANDED_FOOTER + "</body>")))
                .andExpect(status().isOk());
        // the page is stored before the thumbnail, which needs phantomjs (render_script), not present here
        mvc.perform(post("/wnam/pageconstructor/expert/" + copy.getId()).session(s).param("archieved", "true"))
                .andExpect(content().string(NO_THUMBNAILS));
        assertTrue(new String(pages.find(copy.getId(), copy.getPageName()).getContent(), StandardCharsets.UTF_8).contains("screen-footer"));
        // The archieved flag sent with this save is stored on the container.
        assertTrue(containers.find(copy.getId()).isArchieved());
        // an unbranded page is refused without the branding licence
        mvc.perform(post("/wnam/pageconstructor/pagesource/" + copy.getId()).session(s).param("source", "<html><body>x</body></html>"));
        mvc.perform(post("/wnam/pageconstructor/expert/" + copy.getId()).session(s)).andExpect(content().string("Branding violated for page"));
        // editing needs the session of the edit page
        mvc.perform(post("/wnam/pageconstructor/pagesource/" + copy.getId()).session(login("admin", "admin")).param("source", source))
                .andExpect(content().string("Не найдена сессия редактирования контейнера"));
        // the parameter form of the edit page, sent as multipart
        String key = copy.getParameters().keySet().iterator().next();
        // A new login with its own edit session, e3, for the multipart parameter form.
        MockHttpSession s2 = login("admin", "admin");
        mvc.perform(get("/wnam/pageconstructor_edit").session(s2).param("containerId", copy.getId()).param("sessionId", "e3"));
        mvc.perform(multipart("/wnam/pageconstructor").session(s2).param("id", copy.getId()).param("parameters[" + key + "]", "screen-value"))
                .andExpect(content().string(NO_THUMBNAILS));
        // The value sent as parameters[key] is read back from the container's stored parameters.
        assertEquals("screen-value", containers.findParameters(copy.getId()).getLangParameters(null).get(key));
        // The edit page over real HTTP, for a new login with sessionId e2; "parameters[" shows
        // that the form fields are rendered.
        String edit = page(httpLogin("admin", "admin"), "/wnam/pageconstructor_edit?containerId=" + copy.getId() + "&sessionId=e2").getBody();
        assertTrue(edit.contains("screen-edit") && edit.contains("parameters["));
        // Deleted through s, the session that made the copy.
        mvc.perform(delete("/wnam/pageconstructor/" + copy.getId()).session(s)).andExpect(status().isOk());
        assertNull(containers.find(copy.getId()));
    }

    /**
     * A ${name='default'} placeholder added to the source becomes a parameter, is saved, and is
     * filled in by the preview, which is served without a session.
     */
    @Test
    void aParameterDeclaredInTheSourceIsSavedAndPreviewedWithoutLogin() throws Exception {
        MockHttpSession s = login("admin", "admin");
        PageContainer copy = cloneOfDefault(s, "screen-expert");
        mvc.perform(get("/wnam/pageconstructor_edit").session(s).param("containerId", copy.getId()).param("sessionId", "e4"));
        String source = new String(pages.find(copy.getId(), copy.getPageName()).getContent(), StandardCharsets.UTF_8);
        // expert(): the source, then the parameters it declares, saved with the container's own
        mvc.perform(post("/wnam/pageconstructor/pagesource/" + copy.getId()).session(s)
                .param("source", source.replace("</body>", "<p>${extra='screen-extra'}</p></body>"))).andExpect(jsonPath("$.extra").value("screen-extra"));
        // The declared parameter is then saved through the form together with the container's own
        // parameters.
        mvc.perform(multipart("/wnam/pageconstructor").session(s).param("id", copy.getId()).param("parameters[extra]", "screen-extra"))
                .andExpect(content().string(NO_THUMBNAILS));
        // the thumbnail renderer asks for the preview without a session
        String preview = http.getForObject("/wnam/preview/" + copy.getId() + "/" + copy.getPageName(), String.class);
        assertTrue(preview.contains("<p>screen-extra</p>"), preview);
    }

    /**
     * Upload, duplicate refusal, listing, delete and empty-file refusal for files of one copy.
     */
    @Test
    void filesAreUploadedListedAndDeleted() throws Exception {
        MockHttpSession s = login("admin", "admin");
        PageContainer copy = cloneOfDefault(s, "screen-files");
        MockMultipartFile file = new MockMultipartFile("file", "screen.css", "text/css", "body{}".getBytes());
        mvc.perform(multipart("/wnam/pageconstructor/" + copy.getId() + "/file/new").file(file).session(s)).andExpect(status().isOk());
        // A second upload under the same file name is refused with a message.
        mvc.perform(multipart("/wnam/pageconstructor/" + copy.getId() + "/file/new").file(file).session(s))
                .andExpect(content().string(containsString("Файл с таким именем уже загружен")));
        mvc.perform(get("/wnam/pageconstructor/" + copy.getId() + "/files").session(s)).andExpect(content().string(containsString("screen.css")));
        mvc.perform(delete("/wnam/pageconstructor/" + copy.getId() + "/file/screen.css").session(s)).andExpect(status().isOk());
        // After the delete, no stored page exists under the file's name.
        assertNull(pages.find(copy.getId(), "screen.css"));
        // A file with zero bytes is refused as if none were chosen.
        mvc.perform(multipart("/wnam/pageconstructor/" + copy.getId() + "/file/new").file(new MockMultipartFile("file", "e.css", "text/css", new byte[0])).session(s))
                .andExpect(content().string("Не выбран файл"));
    }

    /**
     * The export is a zip that starts with pagecontainer.json. It imports into another SMS
     * container and is refused for a VOUCHER one or under a .txt name.
     */
    @Test
    void exportedContainerImportsIntoOneOfTheSameType() throws Exception {
        MockHttpSession s = login("admin", "admin");
        PageContainer src = cloneOfDefault(s, "screen-export");
        byte[] zip = mvc.perform(get("/wnam/pageconstructor/export/" + src.getId()).session(s)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // Only the first entry is read, so the archive must begin with pagecontainer.json.
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entry = in.getNextEntry();
        assertEquals("pagecontainer.json", entry.getName());

        // The import target is a second SMS copy of the same type as the source.
        PageContainer dst = cloneOfDefault(s, "screen-import");
        mvc.perform(multipart("/wnam/pageconstructor/import").file(new MockMultipartFile("importFile", "x.zip", "application/zip", zip))
                .param("containerId", dst.getId()).session(s)).andExpect(status().isOk());
        PageContainer imported = containers.find(dst.getId());
        // After the import the target holds the exported name under its own id, and its page is
        // stored under its page name.
        assertEquals("screen-export", imported.getName());
        assertNotNull(pages.find(dst.getId(), imported.getPageName()));

        // The default VOUCHER container has a different type, so the same archive is refused.
        PageContainer other = containers.findDefault(PageContainerType.VOUCHER);
        mvc.perform(multipart("/wnam/pageconstructor/import").file(new MockMultipartFile("importFile", "x.zip", "application/zip", zip))
                .param("containerId", other.getId()).session(s)).andExpect(content().string(containsString("Загружаемый шаблон другого типа")));
        // The same bytes under a .txt name are refused by the extension.
        mvc.perform(multipart("/wnam/pageconstructor/import").file(new MockMultipartFile("importFile", "x.txt", "text/plain", zip))
                .param("containerId", dst.getId()).session(s)).andExpect(content().string("Неверное расширение файла"));
    }

    /**
     * Range requests on an uploaded file get 206 with exact Content-Range and Content-Length
     * headers.
     */
    @Test
    void uploadedVideoIsServedFromTheOffsetABrowserSeeksTo() throws Exception {
        MockHttpSession s = login("admin", "admin");
        PageContainer copy = cloneOfDefault(s, "video");
        // A 1000-byte file, so the ranges below can be checked against exact offsets.
        mvc.perform(multipart("/wnam/pageconstructor/" + copy.getId() + "/file/new")
                .file(new MockMultipartFile("file", "clip.mp4", "video/mp4", new byte[1000])).session(s)).andExpect(status().isOk());
        // bytes=600- asks for offset 600 to the end: 999 - 600 + 1 = 400 bytes, hence
        // Content-Length 400.
        mvc.perform(get("/wnam/preview/" + copy.getId() + "/clip.mp4").session(s).header("Range", "bytes=600-"))
                .andExpect(status().isPartialContent()).andExpect(header().string("Content-Range", "bytes 600-999/1000"))
                .andExpect(header().string("Content-Length", "400"));
        // bytes=-100 asks for the last 100 bytes: 1000 - 100 = 900, so bytes 900 to 999.
        mvc.perform(get("/wnam/preview/" + copy.getId() + "/clip.mp4").session(s).header("Range", "bytes=-100"))
                .andExpect(status().isPartialContent()).andExpect(header().string("Content-Range", "bytes 900-999/1000"));
    }
}
