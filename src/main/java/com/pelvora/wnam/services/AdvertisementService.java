/*
 * Picks one running ad campaign for a connecting device, answers with a redirect to the campaign's
 * main HTML page, and records show, click and skip counts afterwards. nextAdvertisement walks
 * every RUNNING campaign and filters it by type, schedule, sites, chain slot and customer
 * targeting. It then draws a weighted random winner and writes the chosen block, campaign and page
 * into the ConnectionInfo. updateCompany adds scaled counts to a campaign and to its history log,
 * and marks it COMPLETED once its run limit is reached. Campaigns that end, here or in
 * updateCompany, trigger an HTML report emailed to the advertiser's web-interface user.
 */
package com.pelvora.wnam.services;

import com.pelvora.wnam.AdvBlock;
import com.pelvora.wnam.AdvBlockPage;
import com.pelvora.wnam.AdvCompany;
import com.pelvora.wnam.AdvHistoryLog;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.AgeTarget;
import com.pelvora.wnam.documents.DeviceSystem;
import com.pelvora.wnam.documents.DeviceType;
import com.pelvora.wnam.documents.PaymentData;
import com.pelvora.wnam.documents.Period;
import com.pelvora.wnam.documents.PhoneOperator;
import com.pelvora.wnam.documents.PhoneProvider;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.exceptions.AdvException;
import com.pelvora.wnam.exceptions.NotFoundException;
import com.pelvora.wnam.manager.AdvBlockManager;
import com.pelvora.wnam.manager.AdvBlockPageManager;
import com.pelvora.wnam.manager.AdvCompanyManager;
import com.pelvora.wnam.manager.AdvHistoryManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PhoneNumbersManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.DateUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AdvertisementService {
  /**
   * Spring-injected collaborators; they are used only after construction, so none is touched
   * before init runs.
   */
  @Autowired private AdvBlockPageManager         pageManager;
  @Autowired private AdvBlockManager             blockManager;
  @Autowired private AdvCompanyManager           companyManager;
  @Autowired private AdvHistoryManager           advHistoryManager;
  @Autowired private WebInterfaceUserManager     userManager;
  @Autowired private CustomerManager             customerManager;
  @Autowired private SessionManager              sessionManager;
  @Autowired private OuiService                  ouiService;
  @Autowired private PhoneNumbersManager         phoneNumbersManager;
  @Autowired private EmailService                emailService;
  @Autowired private SiteManager                 siteManager;
  
  protected Logger log = LoggerFactory.getLogger(getClass());
  
  @PostConstruct
  public void init() {
    log.info("AdvertisementService started");
  }
  
  /**
   * Returns a 302 to the main page of the winning campaign's block, or null when that block has no
   * main HTML page or a page lookup fails. Throws NO_ADV when no campaign qualifies and NO_BLOCK
   * when the winner's block is missing. Expired campaigns met during the scan are persisted as
   * COMPLETED as a side effect.
   */
  public ResponseEntity<byte[]> nextAdvertisement(ConnectionInfo ci, Set<String> site_ids, Properties replacement) throws AdvException {
    boolean isRedirect = true;
    String username = ci.getMac();
    String ap_id = ci.getApMac();
    // A "$(size)" replacement marks an SMS request; without it the request is treated as a
    // redirect.
    if (replacement.getProperty("$(size)") != null) isRedirect = false;
    log.debug("nextAdvertisement: for='" + username + "', site_id=[" + StringUtils.collectionToDelimitedString(site_ids, " ") + "], ap_id=" + ap_id + ", type=" + (isRedirect ? "REDIRECT" : "SMS"));
    // One timestamp serves every time comparison in this pass, so all campaigns are judged against
    // the same instant. Hour and weekday come from the default time zone.
    long now = System.currentTimeMillis();
    Calendar rightNow = Calendar.getInstance();
    int hour = rightNow.get(Calendar.HOUR_OF_DAY); // >>> hour: 0-23 
    int dayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK);  // >>> weekday: 1-7 (SUNDAY...SATURDAY)
    
    Set<AdvCompany> candidates = new HashSet<AdvCompany>();
    // Every failed filter uses continue to drop the campaign; only campaigns that pass every stage
    // reach candidates.
    for (AdvCompany x : companyManager.findByStatus(AdvCompany.AdvCompanyStatus.RUNNING)) {
      //#1 checking for termination 
      if (x.getFinishTime()!=null && x.getFinishTime().getTime() < now) {
        x.setStatus(AdvCompany.AdvCompanyStatus.COMPLETED);
        companyManager.update(x);
        // The COMPLETED status is saved before the email attempt, and notifyAdvertiser never
        // throws, so a mail failure cannot stop the scan.
        notifyAdvertiser(x);
        continue;
      }
      // #2 filtering by type: SMS or REDIRECT
      if (x.isOnRedirect() && !isRedirect) continue;
      // A campaign's redirect flag must equal the request type, so SMS campaigns never serve
      // redirects and the reverse.
      if (!x.isOnRedirect() && isRedirect) continue;
      // #3 filtering by max run count
      if (x.getMaxRunCount()!=0 && x.getRunCount() > x.getMaxRunCount()) continue;
      // #4.1 filtering by start time
      if (x.getStartTime()!=null && x.getStartTime().getTime() > now) continue;
      // #4.2 filtering by schedule, hours and weekdays
      if (x.getSchedule() != null && x.getSchedule().size() > 0) {
        // A non-empty schedule wins and needs one period whose inclusive [start, end] contains
        // now. Otherwise the weekday must be in getDaysOfWeek even for all-day campaigns. The hour
        // window [startHour, endHour) applies only when not all-day: start 9, end 18 lets hour 17
        // pass and rejects hour 18.
        boolean match = false;
        for (Period period : x.getSchedule()) if (period.getStartTime() <= now && period.getEndTime() >= now) {
          match = true;
        }
        if (!match) continue;
      } else if (!x.isAllDay() && (x.getEndHour() <= hour || x.getStartHour() > hour) || !x.getDaysOfWeek().contains(dayOfWeek)) continue;
      // #5 filtering by map sites or area
      if (!filterSites(site_ids, x)) continue;  
      // #6 filter by chain place
      if ((ci.getAdvCurr() == 1 && ci.getAdvMax() == 1) || 
         x.getChainPlace().contains(ci.getAdvCurr())) {
        // #7 filtering by customer sex and age
        Customer cust = customerManager.findByMac(username);

        // Targeting runs only when this is the sole ad slot (advCurr and advMax both 1) or the
        // chain places include the current slot. With no sex target everyone passes. With a
        // target, the customer needs a social profile whose sex is one that is targeted.
        SocialProfile sp = cust!=null ? cust.getSocial() : null;
        boolean skips = true;
        if (x.isMaleTarget() && sp != null && sp.getSex() == Sex.MALE)     skips = false;
        if (x.isFemaleTarget() && sp != null && sp.getSex() == Sex.FEMALE) skips = false;
        if (!x.isMaleTarget()&&!x.isFemaleTarget())                        skips = false;
        if (skips) continue;
        if (!x.getAges().isEmpty()) {
          // Age ranges are inclusive and any one of them suffices: age 25 passes [18,24] or
          // [25,34] through the second. An unknown profile or an age of 0 always fails.
          if (sp == null || sp.getAge() == 0) continue;
          boolean skipa = true;
          for (AgeTarget ageTarget : x.getAges())
            if (ageTarget.getMin() <= sp.getAge() && ageTarget.getMax() >= sp.getAge()) skipa = false;
          if (skipa) continue;
        }
        // Profile fields
        if (x.getHomeCity()!=null && x.getHomeCity().length()>0 && 
            (sp==null || sp.getLocation()==null || sp.getLocation().length()==0 ||
            !x.getHomeCity().contains(sp.getLocation()))) continue;
        
        // device type filter
        if (!x.getDeviceTypes().isEmpty()) {
          // The home-city check above passes only when the profile location is a substring of the
          // campaign's home city. Device-type targeting needs a known customer, whose MAC vendor
          // is looked up by OUI.
          if (cust == null) continue;
          String vendor = ouiService.get(cust.getMac()); // e.g. vendor = "APPLE INC"
          boolean skipv = true;
          boolean skip_dt = false;
          // The first non-OTHER type whose label occurs in the vendor, ignoring case, decides
          // alone. Listed means pass and unlisted means drop. When no label matches, the device
          // passes only if OTHER is listed.
          for (DeviceType dt : DeviceType.values()) if (!dt.equals(DeviceType.OTHER) && vendor.toUpperCase().contains(dt.getLabel().toUpperCase())) {
            if (x.getDeviceTypes().contains(dt)) skipv = false;
            else skip_dt = true;
            break;
          }
          if (skip_dt) continue;
          if (skipv) {
            if (x.getDeviceTypes().contains(DeviceType.OTHER)) skipv = false;
          }
          if (skipv) continue;
        }
        // device system type filter
        if (!x.getDeviceSystems().isEmpty()) {
          if (cust == null) continue;
          String ua = cust.getNote(); // user agent string
          // The customer note is read as a user agent. One that is missing or shorter than 10
          // characters fails any OS targeting.
          if (ua == null || ua.length() < 10) continue;
          boolean skipds = true;
          boolean matchds = false;
          // OS detection is by substring, and more than one OS can match; any matched OS that is
          // listed lets the campaign pass. OTHER admits only agents where none of Windows,
          // iPhone/iPad or Android matched.
          if (ua.contains("Windows")) {
            matchds = true;
            if (x.getDeviceSystems().contains(DeviceSystem.WINDOWS)) skipds = false;
          }      
          if (ua.contains("iPhone") || ua.contains("iPad")) {
            matchds = true;
            if (x.getDeviceSystems().contains(DeviceSystem.IOS))     skipds = false;
          }
          if (ua.contains("Android")) {
            matchds = true;
            if (x.getDeviceSystems().contains(DeviceSystem.ANDROID)) skipds = false;
          }
          if (x.getDeviceSystems().contains(DeviceSystem.OTHER) && skipds && !matchds) skipds = false;
          if (skipds) continue;
        }
        // Cellular provider
        if (!x.getProviders().isEmpty()) {
          if (cust == null || cust.getPhone() == null) continue;
          // Provider targeting needs a phone number whose operator is known.
          PhoneOperator operator = phoneNumbersManager.findByPhoneNumber(cust.getPhone());
          if (operator == null) continue;
          boolean skipp = true;
          boolean matchp = false;
          // RUSSIA
          if (operator.getName().contains("Мобильные ТелеСистемы"))      { matchp = true; if (x.getProviders().contains(PhoneProvider.MTS)) skipp = false; } 
          if (operator.getName().contains("Вымпел-Коммуникации"))        { matchp = true; if (x.getProviders().contains(PhoneProvider.BEELINE)) skipp = false; }
          if (operator.getName().contains("МегаФон"))                    { matchp = true; if (x.getProviders().contains(PhoneProvider.MEGAFON)) skipp = false; }
          if (operator.getName().contains("Скартел"))                    { matchp = true; if (x.getProviders().contains(PhoneProvider.YOTA)) skipp = false; }
          if (operator.getName().contains("Т2 Мобайл"))                  { matchp = true; if (x.getProviders().contains(PhoneProvider.TELE2)) skipp = false; }
          // BELORUS
          if (operator.getName().contains("Белтелеком (Максифон)"))      { matchp = true; if (x.getProviders().contains(PhoneProvider.RB_BELTEL)) skipp = false; }
          if (operator.getName().contains("life:)"))                     { matchp = true; if (x.getProviders().contains(PhoneProvider.RB_LIFE)) skipp = false; }
          if (operator.getName().contains("Velcom"))                     { matchp = true; if (x.getProviders().contains(PhoneProvider.RB_VELCOM)) skipp = false; }
          if (operator.getName().contains("МТС"))                        { matchp = true; if (x.getProviders().contains(PhoneProvider.RB_MTS)) skipp = false; }
          if (operator.getName().contains("Velcom/Diallog"))             { matchp = true; if (x.getProviders().contains(PhoneProvider.RB_VELCOM_D)) skipp = false; }
          if (operator.getName().contains("Velcom (ПРИВЕТ)"))            { matchp = true; if (x.getProviders().contains(PhoneProvider.RB_VELCOM_P)) skipp = false; }
          // UZBEKISTAN
          if (operator.getName().contains("UMS"))                        { matchp = true; if (x.getProviders().contains(PhoneProvider.UZ_UMS)) skipp = false; }
          if (operator.getName().contains("Beeline UZ"))                 { matchp = true; if (x.getProviders().contains(PhoneProvider.UZ_BEELINE)) skipp = false; }
          if (operator.getName().contains("Ucell"))                      { matchp = true; if (x.getProviders().contains(PhoneProvider.UZ_UCELL)) skipp = false; }
          if (operator.getName().contains("Uzmobile"))                   { matchp = true; if (x.getProviders().contains(PhoneProvider.UZ_UZMOBILE)) skipp = false; }
          if (operator.getName().contains("Perfectum Mobile"))           { matchp = true; if (x.getProviders().contains(PhoneProvider.UZ_PERFECTUM)) skipp = false; }
          
          // OTHER admits operators that matched no entry above.
          if (x.getProviders().contains(PhoneProvider.OTHER) && skipp && !matchp) skipp = false;
          
          // INVERSION flips the final verdict. With MTS and INVERSION listed, MTS customers are
          // dropped and customers of every other recognised operator pass.
          if (x.getProviders().contains(PhoneProvider.INVERSION)) skipp = !skipp;
          if (skipp) continue;
        }
        
        if (x.getHomeRegion()!=null && x.getHomeRegion().length()>0) {
          if (cust == null || cust.getPhone() == null) continue;
          PhoneOperator operator = phoneNumbersManager.findByPhoneNumber(cust.getPhone());
          // The region match is a case-insensitive substring test of the operator's region against
          // the campaign's home region.
          if (operator == null || !operator.getRegion().toUpperCase().contains(x.getHomeRegion().toUpperCase())) continue;
        }
        // New or returned
        if (x.isConnectTargetFirst() && x.isConnectTargetOther() || 
            (!x.isConnectTargetFirst() || cust==null) && (!x.isConnectTargetOther() || cust!=null)) {

          // The new/returned test passes when both flags are set, or neither is set, or first-only
          // with an unknown customer, or other-only with a known customer. A failure simply skips
          // adding the campaign. The already-seen flags are alternatives: matching any one of them
          // lets the campaign through.
          if (x.isAlreadySeenTargetClicked() || x.isAlreadySeenTargetNo() || x.isAlreadySeenTargetYes()) {
            AdvHistoryLog ahl = advHistoryManager.lastSeenAdv(username, x.getBlockId());
            boolean skipa = true;
            if (x.isAlreadySeenTargetClicked() && ahl!=null && ahl.isClicked()) skipa=false;
            if (x.isAlreadySeenTargetNo() && ahl==null) skipa=false;
            if (x.isAlreadySeenTargetYes() && ahl!=null) skipa=false;
            if (skipa) continue;
          }
          // Frequently used areas
          if (!x.getOldAreas().isEmpty()) {
            // Requires at least one stored session of this MAC on any of the listed old areas.
            List<Session> sess = sessionManager.findByMacAndSites(username, x.getOldAreas());
            if (sess.isEmpty()) continue;
          }
          // Clicked previous companies
          if (!x.getOldBlocks().isEmpty()) {
            // Passes when the last logged view of at least one listed block was clicked; the loop
            // stops at the first such block.
            boolean skipob = true;
            for (String blockId : x.getOldBlocks()) {
              AdvHistoryLog ahl = advHistoryManager.lastSeenAdv(username, blockId);
              if (ahl != null && ahl.isClicked()) { skipob = false; break; }
            }
            if (skipob) continue;
          }
          // Payments
          if (x.isPaidTargetNever() || x.isPaidTargetNow() || x.isPaidTargetExpired()) {
            boolean skipp = true;
            PaymentData pd = null;
            if (cust != null) pd = cust.getPayment();
            // "Never paid" means no customer or no payment data. "Now" and "expired" compare
            // paidUntil with the current time, and any flag that matches admits the customer.
            if (x.isPaidTargetNever() && (cust == null || pd == null)) skipp = false;
            if (pd != null) {
              boolean isPaidNow = pd.getPaidUntil() > System.currentTimeMillis();
              if (isPaidNow && x.isPaidTargetNow()) skipp = false;
              if (!isPaidNow && x.isPaidTargetExpired()) skipp = false;
            }
            if (skipp) continue;
          }
          // #8 add to candidates
          candidates.add(x);
        }
      }
    }
    
    HttpHeaders responseHeaders = new HttpHeaders();
    ResponseEntity<byte[]> entity = null;
    AdvCompany selected = null;
    // The winner has the largest int of priority times a fresh random number. Priorities 10 and 5
    // give values 0..9 and 0..4. Ties keep the earlier array entry, and the array order comes from
    // the HashSet.
    int count = candidates.size();
    if (count == 1) selected = candidates.iterator().next();
    else if (count > 1) {
      AdvCompany[] candidateArray = candidates.toArray(new AdvCompany[count]);
      int[] probability = new int[count];
      for (int k=0; k<count; k++) {
        probability[k] = (int) (candidateArray[k].getPriority() * Math.random());
        log.debug("candidate adv company "+k+": '" + candidateArray[k].getName() + "', id=" + candidateArray[k].getId() + ", priority=" + candidateArray[k].getPriority() + ", probability=" + probability[k]);
      }
      // Starting max at -1 lets a zero draw win, so all-zero draws still select index 0.
      int max = -1;
      int max_idx = 0;
      for (int k=0; k<count; k++) if (max < probability[k]) {
        max_idx = k;
        max = probability[k];
      }
      selected = candidateArray[max_idx];
    }
    if (selected != null) {
      log.debug("selected adv company: '" + selected.getName() +"' (" + count + " candidates), MAC=" + ci.getMac() + ", key=" + ci.getKey());
      AdvBlock block = blockManager.find(selected.getBlockId());
      // A campaign whose block is gone aborts the request instead of trying other candidates.
      if (block == null) throw new AdvException(AdvException.Reason.NO_BLOCK, selected);
      log.debug("selected adv block: '" + block.getName() +"', num_pages=" + block.getPages().size() + ", url='" + block.getUrl() + "'");
      try {
        AdvBlockPage main_html_page = null;
        // Only the first text/html page found is considered. It becomes the main page only if
        // flagged main, so a non-main first HTML page leaves no redirect.
        for (String id : block.getPages()) {
          AdvBlockPage page = pageManager.getDocument(id);
          if (page!=null && "text/html".equals(page.getContentType())) {
            if (page.isMain()) main_html_page = page;
            break;
          }
        }
        // The original destination is saved in dstExtra before the block URL, when non-empty,
        // replaces it.
        ci.setAdvBlock(block.getId()).setAdvCompany(selected.getId()).setDstExtra(ci.getDst());
        if (block.getUrl()!= null && block.getUrl().length() >0) ci.setDst(block.getUrl());
        // The wnam cookie is set from the "cookie" replacement and applies to the whole site path.
        responseHeaders.add("Set-Cookie", "wnam="+replacement.getProperty("cookie")+"; Path=/");
        if (main_html_page != null) {
          String path = "/adv/advblockpages/go/"+block.getId()+"/"+main_html_page.getName();
          ci.setAdvPage(main_html_page.getName());
          // SMS requests also keep the page path and the requested size and size format in the
          // connection.
          if (!isRedirect) ci.setFormSms(path)
              .setSize(replacement.getProperty("$(size)"))
              .setSizeFormat(replacement.getProperty("$(size-format)"));
          responseHeaders.add("Location", path);
          entity = new ResponseEntity<byte[]>(null, responseHeaders, HttpStatus.FOUND);
        }
      } catch (NotFoundException x) {
        x.printStackTrace();
      }
    } else throw new AdvException(AdvException.Reason.NO_ADV, null);
    return entity;
  }

  /**
   * Works on a copy of site_ids, so the caller's set is unchanged. An allowed-area "0" keeps every
   * site. With categories, the result is true once any remaining site shares one: sites {A,B} with
   * only B in "news" pass a "news" campaign. Without categories, any remaining site suffices.
   */
  boolean filterSites(Set<String> site_ids, AdvCompany advCompany) {
    // clone of site IDs
    Set<String> sites = new HashSet<>(site_ids);
    // filter by allowed areas ("0" allows all)
    if (!advCompany.getAllowedAreas().contains("0")) sites.retainAll(advCompany.getAllowedAreas());
    // filter by categories 
    if (advCompany.getCategories() != null && !advCompany.getCategories().isEmpty()) {
      for (String sileId : sites) {
        Site site = siteManager.find(sileId);
        site.getCategories().retainAll(advCompany.getCategories());
        if (!site.getCategories().isEmpty()) return true;
      }
      return false;
    } else return !sites.isEmpty();
  }
  
  /**
   * A scale coefficient turns one event into a randomised count. Coefficient 2.3 splits into whole
   * 2 and fraction 0.3, so add is 3 with probability 0.3 and 2 otherwise. A coefficient of 0 or
   * less counts exactly 1.
   */
  public void updateCompany(String mac, String apmac, String companyId, String site_id, int clickStatus, boolean isWeb) {
    AdvCompany ac = companyManager.find(companyId);
    if (ac == null) return;
    int add = 1;
    if (ac.getScaleCoeff()>0) {
      double random = Math.random();
      double fraction = ac.getScaleCoeff()%1;
      int whole = (int) (ac.getScaleCoeff() - fraction);
      add = whole + (fraction>random?1:0); 
    }
    // Status 0 counts a show, 1 a click and 2 a skip. Other values change no counter but are still
    // logged in history.
    switch (clickStatus) {
      case 0: ac.addRunCount(add);  break;
      case 1: ac.addClickCount(add); break;
      case 2: ac.addSkipCount(add); break;
    }
    // The run limit is checked after the increment, so the call that reaches maxRunCount completes
    // the campaign and emails the advertiser.
    if (ac.getMaxRunCount()>0 && ac.getRunCount() >= ac.getMaxRunCount()) {
      ac.setStatus(AdvCompany.AdvCompanyStatus.COMPLETED);
      notifyAdvertiser(ac);
    }
    if (apmac == null) apmac = "";
    // Web show events of count-as-presented campaigns return here, before the campaign or its
    // history is persisted.
    if (ac.isCountAsPresented() && clickStatus == 0 && isWeb) return; 
    companyManager.update(ac);
    advHistoryManager.update(mac, apmac, site_id, companyId, ac.getBlockId(), clickStatus, add);
  }
  
  /**
   * Sends no email when the advertiser or the address is missing. Every failure is logged and
   * swallowed, so callers are never interrupted.
   */
  private void notifyAdvertiser(AdvCompany ac) {
    try {
      WebInterfaceUser user = userManager.find(ac.getAdvertiser());
      if (user == null) throw new Exception("User " + ac.getAdvertiser() + " not found");
      if (user.getEmail() == null || user.getEmail().isEmpty()) {
        log.error("Email for user " + ac.getAdvertiser() + " not defined");
        return;
      }
      emailService.sendEmail(user.getEmail(), "Завершение рекламной компании ", getAdvCompanyReport(ac));
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Builds a small HTML report of name, status, counts and any start, finish and maximum-show
   * values; fields that are null or zero are left out.
   */
  private String getAdvCompanyReport(AdvCompany ac) {
    StringBuilder sb = new StringBuilder();
    sb.append("<html><body>");
    sb.append("Рекламная компания: ").append(ac.getName()).append("<br/>\n");
    sb.append("Статус: ").append(ac.getStatusTitle()).append("<br/>\n");
    if (ac.getStartTime() != null)  sb.append("Дата начала: ").append(DateUtils.getDateFormat().format(ac.getStartTime())).append("<br/>\n");
    if (ac.getFinishTime() != null) sb.append("Дата окончания: ").append(DateUtils.getDateFormat().format(ac.getFinishTime())).append("<br/>\n");
    if (ac.getMaxRunCount() > 0)    sb.append("Максимальное количество показов: ").append(ac.getMaxRunCount()).append("<br/>\n");
    sb.append("Количество показов: ").append(ac.getRunCount()).append("<br/>\n");
    sb.append("Количество кликов: ").append(ac.getClickCount()).append("<br/>\n");
    sb.append("</body></html>");
    return sb.toString();
  }    
}
