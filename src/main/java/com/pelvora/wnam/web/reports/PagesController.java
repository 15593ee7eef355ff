/*
 * Builds the pages report, one row for each page container that is not archived. Each row is
 * marked by where the page is used. A quiz gives "???", a tariff "$$$", an advertising company
 * "###", and a global default in settings "***". Up to five of the sites that use the page follow.
 * getSites fills each row's site count and text. When type is "1", rows whose text stays empty are
 * archived in storage and dropped from the list. The rest are sorted by type and then by name.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.AdvCompany;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.RedirectFromHomeMethod;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.documents.quiz.Quiz;
import com.pelvora.wnam.manager.AdvCompanyManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.QuizManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.TariffManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/wnam")
public class PagesController extends BaseReportController
{
  @Autowired
  private PageContainerManager pageContainerManager;
  @Autowired
  private PageManager pageManager;
  @Autowired
  private SiteManager siteManager;
  @Autowired
  private SettingsManager settingsManager;
  @Autowired
  private QuizManager quizManager;
  @Autowired
  private TariffManager tariffManager;
  @Autowired
  private AdvCompanyManager advCompanyManager;
  
  @RequestMapping(method=RequestMethod.GET, value={"/rep_pages"})
  public String timeReport(ModelMap model, @RequestParam(required=false) String type)
  {
    List<PageInfo> pages = new ArrayList<PageInfo>();
    // All settings, sites, quizzes, tariffs and advertising companies are loaded once before the
    // loop, so each page is matched in memory rather than queried per page.
    Settings settings = this.settingsManager.find();
    Collection<Site> sites = this.siteManager.findAll();
    Collection<Quiz> quizes = this.quizManager.findAll();
    Collection<Tariff> tariffs = this.tariffManager.findAll();
    Collection<AdvCompany> adv = this.advCompanyManager.findAll();
    for (PageContainer p : this.pageContainerManager.findAll()) {
      if (!p.isArchieved())
      {
        PageInfo page = new PageInfo(p);
        // marker: page is used by a quiz
        if ((p.getType() == PageContainerType.QUIZ) || (p.getType() == PageContainerType.QUIZ_FINISH)) {
          for (Quiz q : quizes) {
            if ((page.getId().equals(q.getFormName())) || (page.getId().equals(q.getCompleteFormName())))
            {
              page.sites = "???";
              break;
            }
          }
        }
        // marker: page is used by a tariff
        if ((p.getType() == PageContainerType.OTHER) || (p.getType() == PageContainerType.REDIRECT)) {
          for (Tariff t : tariffs) {
            if ((page.getId().equals(t.getInfoForm())) || (page.getId().equals(t.getOverlimitForm())) || (page.getId().equals(t.getPayForm())))
            {
              page.sites = "$$$";
              break;
            }
          }
        }
        // marker: page is used by an advertising company
        if ((p.getType() == PageContainerType.REDIRECT) || (p.getType() == PageContainerType.REDIRECT_IMAGE) || (p.getType() == PageContainerType.REDIRECT_SOCNET) || (p.getType() == PageContainerType.REDIRECT_VIDEO)) {
          for (AdvCompany ac : adv) {
            if (page.getId().equals(ac.getBlockId()))
            {
              page.sites = "###";
              break;
            }
          }
        }
        // getSites builds on whatever marker was set above rather than replacing it.
        getSites(sites, settings, page);
        pages.add(page);
      }
    }
    // Archiving runs after every row's text is final, so a page is archived only when it has no
    // marker, no default flag and no site.
    if ("1".equals(type)) {
      archiveUnusedPages(pages);
    }
    // o.type is the enum field, so rows sort by the enum's declaration order, not by the type name
    // that getType returns.
    pages.sort(Comparator.comparing((PageInfo o) -> {return o.type;}).thenComparing(o -> {return o.name;}));
    model.addAttribute("data", pages);
    return "rep_pages";
  }
  
  /**
   * Fills siteCount and the sites text of one row. First it finds which global defaults in
   * settings name this page. Then it checks each site, either for a direct reference or for
   * inheriting a default. Settings must not be null, since its getters are called without a check.
   */
  private void getSites(Collection<Site> sites, Settings settings, PageInfo p)
  {
    List<String> siteNames = new ArrayList<String>();
    boolean defaultAuthPage = false;
    boolean defaultRedirPage = false;
    boolean defaultLimitPage = false;
    boolean defaultSettingsPage = false;
    if ((settings.getAuthParams() != null) && (p.getId().equals(settings.getAuthParams().getFormName()))) {
      defaultAuthPage = true;
    }
    if ((settings.getRedirectParams() != null) && (p.getId().equals(settings.getRedirectParams().getFormName()))) {
      defaultRedirPage = true;
    }
    if ((settings.getLimitParams() != null) && (p.getId().equals(settings.getLimitParams().getFormName()))) {
      defaultLimitPage = true;
    }
    if ((settings.getCnaForm() != null) && (p.getId().equals(settings.getCnaForm()))) {
      defaultSettingsPage = true;
    }
    // The home form counts as a default only when the redirect-from-home method is PAGE.
    if ((settings.getRedirectFromHomeMethod() != null) && 
      (settings.getRedirectFromHomeMethod() == RedirectFromHomeMethod.PAGE) && (p.getId().equals(settings.getHomeForm()))) {
      defaultSettingsPage = true;
    }
    for (Site site : sites)
    {
      boolean addSite = false;
      // A direct reference is any of these: the site's auth form; its redirect form when the
      // redirect method is FORM; its countdown or social-network page; or its limit form when the
      // limit method is FORM.
      if (((site.getAuthParams() != null) && (p.getId().equals(site.getAuthParams().getFormName()))) || ((site.getRedirectParams() != null) && (site.getRedirectParams().getMethod() == RedirectParams.Method.FORM) && (p.getId().equals(site.getRedirectParams().getFormName()))) || ((site.getRedirectParams() != null) && (p.getId().equals(site.getRedirectParams().getCountdownName()))) || ((site.getRedirectParams() != null) && (p.getId().equals(site.getRedirectParams().getSocnetName()))) || ((site.getLimitParams() != null) && (site.getLimitParams().getMethod() == LimitParams.Method.FORM) && (p.getId().equals(site.getLimitParams().getFormName())))) {
        addSite = true;
      } else if (defaultAuthPage) {
        if ((site.getAuthParams() == null) || ((site.getAuthParams().getMethod() == AccessMethod.FORMREP) && (p.getId().equals(settings.getAuthParams().getFormName())))) {
          addSite = true;
        }
      } else if (defaultRedirPage) {
        if (site.getRedirectParams() == null) {
          addSite = true;
        }
      } else if ((defaultLimitPage) && 
        (site.getLimitParams() == null)) {
        addSite = true;
      }
      if (addSite)
      {
        p.siteCount += 1;
        siteNames.add(site.getId() + " " + site.getAddress());
      }
    }
    // The settings page flag adds no sites; it only contributes the "***" marker.
    boolean defaultPage = (defaultAuthPage) || (defaultRedirPage) || (defaultLimitPage) || (defaultSettingsPage);
    
    StringBuilder sb = new StringBuilder();
    if (p.sites != null) {
      sb.append(p.sites).append(" ");
    }
    if (defaultPage) {
      sb.append("*** ");
    }
    // At most five names are listed. With seven matching sites, the first five are joined by ", "
    // and followed by " ...", while siteCount still says 7.
    for (int i = 0; (i < siteNames.size()) && (i < 5); i++)
    {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(siteNames.get(i));
    }
    if (siteNames.size() > 5) {
      sb.append(" ...");
    }
    // A page with no marker, no default flag and no sites ends with an empty string, which
    // archiveUnusedPages treats as unused.
    p.sites = sb.toString();
  }
  
  /**
   * Reloads each unused page by id, sets it archived and saves it, then removes the same rows from
   * the list, so the rendered report shows only pages still in use.
   */
  private void archiveUnusedPages(List<PageInfo> pages)
  {
    for (PageInfo p : pages) {
      if (StringUtils.isEmpty(p.sites))
      {
        PageContainer page = this.pageContainerManager.find(p.getId());
        page.setArchieved(true);
        this.pageContainerManager.update(page);
      }
    }
    pages.removeIf(pageInfo -> StringUtils.isEmpty(pageInfo.sites));
  }
  
  /**
   * One report row. siteCount and sites have no setters; the enclosing controller writes them
   * directly.
   */
  public static class PageInfo
  {
    private final String id;
    private final String name;
    private final PageContainerType type;
    private int siteCount;
    private String sites;
    
    PageInfo(PageContainer p)
    {
      this.id = p.getId();
      this.name = p.getName();
      this.type = p.getType();
    }
    
    public String getId()
    {
      return this.id;
    }
    
    public String getName()
    {
      return this.name;
    }
    
    /**
     * Returns the enum constant's name for the view.
     */
    public String getType()
    {
      return this.type.name();
    }
    
    public int getSiteCount()
    {
      return this.siteCount;
    }
    
    public String getSites()
    {
      return this.sites;
    }
  }
}
