/*
 * Serves the access point admin page at /wnam/waps and the AJAX endpoints behind it. A GET renders
 * the "waps" view. The POST endpoints list access points, delete one by MAC, update one, and
 * import points from an access server, while a GET lists the current user's sites. Lookups go
 * through the injected managers. An update is checked against the licensed access point limit, and
 * it keeps the stored seen-times and customer total instead of taking them from the bound request
 * object.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.WirelessAccessPoint;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.licenses.OverlimitLicense;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/waps")
public class WirelessAccessPointController extends BaseController {

  @Autowired
  private WirelessAccessPointManager wapManager;
  
  @Autowired
  private AccessServerManager accessServerManager;
  
  @Autowired
  private LicenseManager licenseManager;
  
  @Autowired
  private SiteManager siteManager;

  @RequestMapping(method = RequestMethod.GET)
  public String get(ModelMap model) {
    // All access servers are exposed to the "waps" view under the model key "as".
    model.addAttribute("as", accessServerManager.findAll());
    return "waps";
  }

  @RequestMapping(method = RequestMethod.POST, value = "/page")
  @ResponseBody
  public AjaxData<WirelessAccessPoint> getDocuments() {
    // Because of @ResponseBody, the collection is wrapped in AjaxData and written as the response
    // body.
    Collection<WirelessAccessPoint> waps = wapManager.findAllUpdatedCounters();
    return new AjaxData<WirelessAccessPoint>(waps);
  }

  @RequestMapping(method = RequestMethod.POST, value = "/delete")
  @ResponseBody
  public void delete(
      @RequestParam("mac") String mac
      ) throws Exception {
    // An unknown MAC raises a plain Exception, so nothing is removed.
    WirelessAccessPoint wap = wapManager.findByMac(mac);
    if( wap == null ) {
      throw new Exception("Точка доступа не найдена");
    }
    wapManager.remove(wap);
  }
  
  @RequestMapping(method = RequestMethod.POST, value = "/update")
  @ResponseBody
  public void update(
      WirelessAccessPoint wap) throws Exception {
    
    // The request parameters are bound into wap, and its id selects the stored record. A missing
    // record aborts before any license check runs.
    WirelessAccessPoint oldWap = wapManager.find(wap.getId());
    if( oldWap == null ) {
      throw new Exception("Точка доступа не найдена");
    } else if( !licenseManager.isValid() ) {
      throw new WnamException("Лицензия не установлена или не действительна");
    } else {
      // maxa is the licensed access point count. Both branches below require maxa != 0, so a value
      // of 0 skips the limit check entirely.
      int maxa = licenseManager.numEnabled("ap");
      // The limit applies only when a point moves from disabled to enabled. For example, with maxa
      // 10, a getCount(true) of 10 marks the license overlimit and rejects the change. With a
      // count of 9 the change passes, and if getCount() is below 10 any earlier overlimit mark is
      // cleared.
      if( !oldWap.isEnabled() && wap.isEnabled() ) {
        if( maxa != 0 && maxa <= wapManager.getCount(true) ) {
          licenseManager.setOverlimit(OverlimitLicense.ACCESS_POINTS);
          throw new WnamException("Превышено лизензируемое ограничение. "
              + "Максимальное число точек доступа доступа в системе: "+maxa);
        } else if( maxa != 0 && maxa > wapManager.getCount() ) {
          licenseManager.removeOverlimit(OverlimitLicense.ACCESS_POINTS);
        }
      }
      // First seen, last seen and the customer total are copied from the stored record, so the
      // update keeps them whatever the bound object carried.
      wap.setFirstSeen(oldWap.getFirstSeen()); 
      wap.setLastSeen(oldWap.getLastSeen());
      wap.setTotalCustomers(oldWap.getTotalCustomers());
      wapManager.update(wap);
    }
  }
  
  @RequestMapping(method = RequestMethod.POST, value = "/import")
  @ResponseBody
  public String importWap(
      @RequestParam("serverId") String serverId, 
      @RequestParam("serverKey") String serverKey) throws Exception {
    // Importing requires an existing access server. The string returned by importAps becomes the
    // response body.
    AccessServer as = accessServerManager.find(serverId);
    if( as == null ) {
      throw new Exception("Сервер доступа не найден");
    }
    return wapManager.importAps(as, serverKey);
  }
  
  @RequestMapping(method = RequestMethod.GET, value = "/sites")
  @ResponseBody
  public AjaxData<SiteWrapper> getSites() throws Exception {
    WebInterfaceUser user = getWebInterfaceUser();
    // Only the sites the manager returns for the logged-in web user are listed. They are sorted in
    // place by Site's natural ordering.
    List<Site> sites = siteManager.findByUser(user);
    Collections.sort(sites);
    return new AjaxData<SiteWrapper>(sites.stream().map(SiteWrapper::new).collect(Collectors.toList()));
  }
  
  /**
   * Each site is wrapped so that its serialized form carries only the id and address getters.
   */
  private static class SiteWrapper{
    
    private Site site;
    
    SiteWrapper(Site site){ this.site = site;}
    
    public String getId() { return site.getId(); }
    
    public String getAddress() { return site.getAddress(); }
    
  }

}
