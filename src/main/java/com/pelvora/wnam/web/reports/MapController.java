/*
 * Builds the data for a map of sites. Each site with usable coordinates becomes a SiteInfo marker
 * with its address and a color taken from its last-used value. The map center is the average of
 * the included coordinates, or a fixed default when none qualify. Any exception is logged and the
 * view is still returned, perhaps with a partly filled model.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/wnam")
public class MapController extends BaseReportController
{
  private static final String YANDEXMAPS_API_KEY = "YOUR_YANDEX_MAPS_API_KEY";
  
  /**
   * One map marker: x holds the site's latitude and y its longitude, as set in sitesMap.
   */
  public static class SiteInfo
  {
    private double x;
    private double y;
    private String address;
    private String color;
    
    public double getX()
    {
      return this.x;
    }
    
    public void setX(double x)
    {
      this.x = x;
    }
    
    public double getY()
    {
      return this.y;
    }
    
    public void setY(double y)
    {
      this.y = y;
    }
    
    public String getAddress()
    {
      return this.address;
    }
    
    public void setAddress(String address)
    {
      this.address = address;
    }
    
    public String getColor()
    {
      return this.color;
    }
    
    public void setColor(String color)
    {
      this.color = color;
    }
  }
  
  @RequestMapping(method=RequestMethod.GET, value={"/rep_sites_map"})
  public String sitesMap(ModelMap model)
  {
    try
    {
      model.addAttribute("yandexmaps_api_key", "YOUR_YANDEX_MAPS_API_KEY");
      // default map center, used when no site has coordinates
      double cx = 55.752113D;
      double cy = 37.620226D;
      // nodata stays true until the first site with usable coordinates; count is the number of
      // sites summed into cx and cy.
      boolean nodata = true;
      int count = 0;
      List<SiteInfo> sites = new ArrayList<SiteInfo>();
      
      Map<String, Integer> lastUsedMap = this.siteManager.getLastUsedMin();
      for (Site site : getSites())
      {
        // Only the exact string "0" is filtered here; values such as "0.0" get through and are
        // dropped by the numeric check below.
        if ((site.getCoordinates() == null) || 
          ("0".equals(site.getCoordinates().getLatitude())) || 
          ("0".equals(site.getCoordinates().getLongitude())))
        {
          continue;
        }
        SiteInfo sap = new SiteInfo();
        
        double x = Utils.parseDouble(site.getCoordinates().getLatitude());
        double y = Utils.parseDouble(site.getCoordinates().getLongitude());
        if ((x != 0.0D) && (y != 0.0D))
        {
          // The first usable site replaces the default center rather than adding to it, so the
          // default never skews the average. Example: sites at (55, 37) and (57, 39) give cx = 55
          // then 112, count 2, and a center of (56, 38).
          if (nodata)
          {
            cx = x;
            cy = y;
            nodata = false;
          }
          else
          {
            cx += x;
            cy += y;
          }
          count++;
          
          sap.setX(x);
          sap.setY(y);
          sap.setAddress(site.getAddress());
          // A site missing from the last-used map gets -1 and so shows as gray.
          sap.setColor(calcColor(lastUsedMap.getOrDefault(site.getId(), Integer.valueOf(-1)).intValue()));
          sites.add(sap);
        }
      }
      if (!nodata)
      {
        // count is at least 1 whenever nodata is false, so this never divides by zero.
        cx /= count;
        cy /= count;
      }
      model.addAttribute("center_x", Double.valueOf(cx));
      model.addAttribute("center_y", Double.valueOf(cy));
      model.addAttribute("sites", sites);
      model.addAttribute("bclient", getActiveClient());
    }
    catch (Exception x)
    {
      // Only the exception's toString is logged; the handler falls through and renders the map
      // view anyway.
      this.log.error(x.toString());
    }
    return "rep_sites_map";
  }
  
  /**
   * Maps a last-used value to a marker color by upper bounds. -1 gives gray, up to 5 darkGreen, up
   * to 60 green, up to 1440 yellow, up to 10080 orange, and anything above red. For example, 90
   * gives yellow. Negative values other than -1 pass the first bound and give darkGreen.
   */
  private String calcColor(int lastUsedMin)
  {
    if (lastUsedMin == -1) {
      return "gray";
    }
    if (lastUsedMin <= 5) {
      return "darkGreen";
    }
    if (lastUsedMin <= 60) {
      return "green";
    }
    if (lastUsedMin <= 1440) {
      return "yellow";
    }
    if (lastUsedMin <= 10080) {
      return "orange";
    }
    return "red";
  }
}
