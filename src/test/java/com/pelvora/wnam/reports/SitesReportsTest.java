/*
 * Tests the site list CSV, the site map and the portal page usage report. Each test creates its
 * own sites through SiteManager, with a nanoTime suffix so their addresses are unique. It then
 * checks the CSV text or the model returned by the controller. The map test sets last-use state
 * and coordinates to pick each site's colour or leave it off the map. The pages test links a site
 * to a page container through the site's auth params.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.Coordinates;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.web.reports.MapController.SiteInfo;
import com.pelvora.wnam.web.reports.PagesController.PageInfo;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** SiteListReportController, MapController, PagesController: the site list, the site map and page usage. */
class SitesReportsTest extends AbstractReportTest {

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private PageContainerManager pageContainerManager;

    /**
     * Appends nanoTime to the address so tests can pick their own sites out of shared lists;
     * coordinates may be null.
     */
    private Site site(String address, Coordinates coordinates) {
        Site site = new Site();
        site.setAddress(address + " " + System.nanoTime());
        site.setCoordinates(coordinates);
        return siteManager.create(site);
    }

    @Test
    void pagesRender() {
        String cookie = httpLogin("admin", "admin");
        assertThat(page(cookie, "/wnam/rep_site_list").getBody()).contains("action=\"rep_site_list\"");
        assertThat(page(cookie, "/wnam/rep_sites_map").getBody()).contains("Карта площадок");
        assertThat(page(cookie, "/wnam/rep_pages").getBody()).contains("Использование страниц портала");
    }

    @Test
    void siteListCsvHoldsEverySiteEvenWithoutCommentOrCoordinates() throws Exception {
        Site bare = site("List site", null);
        String csv = mvc.perform(post("/wnam/rep_site_list").session(login("admin", "admin")))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The CSV must open with a byte-order mark before the header. A site with no comment and
        // no coordinates still gets a row whose missing fields are left empty, as ";;;".
        assertThat(csv).startsWith("\uFEFFИдентификатор;Название;").contains("\n" + bare.getId() + ";" + bare.getAddress() + ";;;");
    }

    @Test
    @SuppressWarnings("unchecked")
    void mapPlotsSitesWithCoordinatesColouredByLastUse() throws Exception {
        Site used = site("Map site", new Coordinates("55.5", "37.5"));
        // Only this site is marked as used, so it alone is expected to be coloured darkGreen.
        siteManager.updateLastUsed(used.getId());
        Site never = site("Map site", new Coordinates("56.5", "38.5"));
        // A latitude of "0" is treated as having no position, so this site must not appear on the
        // map at all.
        Site zero = site("Map site", new Coordinates("0", "37.5"));
        Collection<SiteInfo> sites = (Collection<SiteInfo>) mvc.perform(get("/wnam/rep_sites_map").session(login("admin", "admin")))
                .andReturn().getModelAndView().getModel().get("sites");
        assertThat(sites).filteredOn(s -> s.getAddress().equals(used.getAddress())).extracting(SiteInfo::getColor).containsExactly("darkGreen");
        assertThat(sites).filteredOn(s -> s.getAddress().equals(never.getAddress())).extracting(SiteInfo::getColor).containsExactly("gray");
        assertThat(sites).noneMatch(s -> s.getAddress().equals(zero.getAddress()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pagesReportNamesTheSitesUsingAPage() throws Exception {
        PageContainer page = new PageContainer(PageContainerType.SMS);
        page.setName("Report page " + System.nanoTime());
        page = pageContainerManager.create(page);
        AuthParams auth = new AuthParams();
        // Setting the form name to the page's id is what ties the site to the page in the usage
        // report.
        auth.setFormName(page.getId());
        Site site = new Site();
        site.setAddress("Pages site " + System.nanoTime());
        site.setAuthParams(auth);
        site = siteManager.create(site);

        Collection<PageInfo> data = (Collection<PageInfo>) mvc.perform(get("/wnam/rep_pages").session(login("admin", "admin")))
                .andReturn().getModelAndView().getModel().get("data");
        String name = page.getName();
        // The generated name finds this page's row; get() throws NoSuchElementException if the
        // report leaves the page out.
        PageInfo info = data.stream().filter(p -> name.equals(p.getName())).findFirst().get();
        assertThat(info.getSiteCount()).isEqualTo(1);
        // The sites column joins the site id and address with a space.
        assertThat(info.getSites()).isEqualTo(site.getId() + " " + site.getAddress());
    }
}
