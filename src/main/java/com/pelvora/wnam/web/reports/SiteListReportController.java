/*
 * Produces the site list report: GET returns the page view, and POST writes one CSV row per site
 * and sends it as rep_site_list.csv. report() reads all sites ordered by number and copies each
 * into a SiteListInfo, replacing semicolons in its free-text fields. It also adds the IP and place
 * of each site's access server.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.reports.SiteListInfo;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Контроллер для работы с отчетом по списку площадок
 *
 */
@Controller
@RequestMapping(value = {"/wnam"})
public class SiteListReportController extends BaseReportController {

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AccessServerManager accessServerManager;

    /**
     * Страница отчета по списку площадок
     */
    @RequestMapping(method = RequestMethod.GET, value = "/rep_site_list")
    public String listSiteReport() {
        return "rep_site_list";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_site_list")
    public void listSiteReport(HttpServletResponse response) throws Exception {
        // The returned user is not used in this method.
        getWebInterfaceUser();

        List<SiteListInfo> site_list = report();

        StringBuilder sb = new StringBuilder();

        sb.append("Идентификатор;Название;Комментарии;Адрес;Сеть;Тэг;IP сервера доступа;Адрес сервера доступа;Широта;Долгота;Включена")
                .append("\n");
        for (SiteListInfo si : site_list) {
            sb.append(si.getSiteId()).append(";");
            sb.append(si.getSiteName()).append(";");
            sb.append(si.getSiteComments()).append(";");
            sb.append(si.getSiteAddress()).append(";");
            sb.append(si.getSiteSubnet()).append(";");
            sb.append(si.getSiteTag()).append(";");
            sb.append(si.getSiteAsIP()).append(";");
            sb.append(si.getSiteAsName()).append(";");
            // Coordinates are never null here, because report() puts in empty Coordinates when a
            // site has none.
            sb.append(si.getCoordinates().getLatitude()).append(";");
            sb.append(si.getCoordinates().getLongitude()).append(";");
            sb.append(Boolean.toString(si.isEnabled())).append("\n");
        }

        exportToCSV(sb, "rep_site_list.csv", response);
    }

    private List<SiteListInfo> report () {
        List<SiteListInfo> site_list = new LinkedList<>();

        // Sites are sorted ascending by their number.
        Collection<Site> sites = siteManager.findAll(Comparator.comparingInt(Site::getNumber));

        for(Site s: sites) {
            SiteListInfo sli = new SiteListInfo();

            sli.setSiteId(s.getId());
            sli.setSiteName(s.getAddress());
            // Semicolons become commas and runs of whitespace, line breaks included, collapse to
            // one space, so a multi-line comment stays one CSV field; a null comment gives "".
            sli.setSiteComments(java.util.Objects.toString(s.getComment(), "").replaceAll(";", ",").replaceAll("\\s+"," "));
            // The address column is always blank; the site's own address goes in the name column
            // instead.
            sli.setSiteAddress("");
            sli.setSiteSubnet(java.util.Objects.toString(s.getAssigned_subnet(), "").replaceAll(";", ","));
            sli.setSiteTag(s.getTag() == null ? "" : s.getTag());
            sli.setCoordinates(s.getCoordinates() != null ? s.getCoordinates() : new com.pelvora.wnam.documents.Coordinates("", ""));

            final AccessServer as = accessServerManager.find(s.getAccess_server());

            // When no access server is found, the IP and place fields are left unset on the
            // SiteListInfo.
            if (as != null) {
                sli.setSiteAsIP(as.getIp());
                sli.setSiteAsName(as.getPlace());
            }

            sli.setEnabled(s.isEnabled());

            site_list.add(sli);
        }

        return site_list;
    }
}
