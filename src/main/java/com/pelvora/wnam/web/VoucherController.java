/*
 * Serves the web endpoints for voucher groups and single vouchers under two URL prefixes: HTML
 * views, JSON data, create, update and delete, pruning of vouchers whose customers no longer
 * exist, and printing. Every handler first calls getEnabledUser, which turns away site owners and
 * client managers whose vouchers are disabled. Some handlers also call checkOwner, so that
 * non-admins reach only groups whose userId equals their own id. The stored voucher count on a
 * group is lowered on each deletion. Printing loads the group's form container and page, fills in
 * $(...) placeholders and injects a base href, so that relative assets load through
 * printVouchersFiles.
 */
package com.pelvora.wnam.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.SmsDirection;
import com.pelvora.wnam.documents.Voucher;
import com.pelvora.wnam.documents.VoucherGroup;
import com.pelvora.wnam.exceptions.NotFoundException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.manager.VoucherGroupManager;
import com.pelvora.wnam.manager.VoucherManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.services.sms.SmsService;
import com.pelvora.wnam.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping(value = {"/wnam", "/lk"})
public class VoucherController extends BaseController {
    // Managers and services are injected by Spring and used only by the request handlers and
    // helpers below.
    @Autowired
    private VoucherGroupManager voucherGroupManager;
    
    @Autowired
    private VoucherManager voucherManager;
    
    @Autowired
    private PageContainerManager pageContainerManager;
    
    @Autowired
    private PageManager pageManager;
    
    @Autowired
    private CustomerManager customerManager;
    
    @Autowired
    private WebInterfaceUserManager userManager;
    
    @Autowired
    private SmsStatManager smsStatManager;
    
    @Autowired
    private SmsService smsService;
    
	// With a non-empty groupId, renders the single-group "voucher_list" view and skips the owner
	// logic below. Otherwise it renders "vouchers" with the default print container and owner data
	// chosen by role.
	@RequestMapping(method = RequestMethod.GET, value = "/vouchers")
    public String getVoucherGroups(@RequestParam(required = false) String groupId, @RequestParam(required = false) String owner, @RequestParam(required = false) Boolean popup, @RequestParam(required = false) String voucherId, ModelMap model) throws WnamException {
		WebInterfaceUser principal = getEnabledUser();
        
        if (groupId != null && !groupId.isEmpty()) {
            VoucherGroup group = voucherGroupManager.find(groupId);
            // An unknown group id fails the whole request, not just the list view.
            if (group == null) throw new WnamException("Группа ваучеров не найдена");
            
            model.put("group", group);
            model.put("voucherId", voucherId);
            return "voucher_list";
        }

        // When no default print container exists, the model gets a null id rather than no entry.
        PageContainer pageContainer = pageContainerManager.findDefault(PageContainerType.PRINT_VOUCHER);
        model.put("pageContainer", pageContainer != null ? pageContainer.getId() : null);
		
        if (popup != null && popup) {
            model.addAttribute("popup", true);
        }
        
		// Operator-type roles and site owners are pinned to their own id. Client managers match
		// neither branch and get no owner attributes.
		if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER || principal.getRole() == WebInterfaceUser.Role.OPERATOR || principal.getRole() == WebInterfaceUser.Role.OPERATORLIM) {			
			model.put("owner", principal.getId());			
		} else if (principal.getRole() == WebInterfaceUser.Role.ADMIN) {
			// Admins get the owner they asked for, which may be null, plus a list of owners to
			// pick from.
			model.put("owner", owner);
			
			// get users with role SITEOWNER
	        Collection<WebInterfaceUser> users = userManager.findByRole(WebInterfaceUser.Role.SITEOWNER);	        
	        Collection<String> userList = new ArrayList<String>();
            // The admin's own id comes first in the list, followed by every site owner's id.
            userList.add(principal.getId());
	        for (WebInterfaceUser user : users) {
	            userList.add(user.getId());
	        }
	        model.put("owners", userList);
		}				
				
        return "vouchers";
    }
	
    // Returns the groups the caller may see, for the client's table. The role decides whether that
    // is the caller's own groups, a chosen user's groups (admins only) or all groups.
    @RequestMapping(method = RequestMethod.GET, value = "/vouchers/page")
    public @ResponseBody AjaxData<VoucherGroup> getDocuments(@RequestParam(required = false) String userId) throws WnamException {
    	WebInterfaceUser principal = getEnabledUser();
    	
    	// Roles outside both branches get this empty list, so the count loop below does nothing.
    	List<VoucherGroup> groups = Collections.emptyList();
    	
    	if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER || principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER || principal.getRole() == WebInterfaceUser.Role.OPERATOR || principal.getRole() == WebInterfaceUser.Role.OPERATORLIM) {
            String ownerId = principal.getId();
            
    		groups = voucherGroupManager.findAll(ownerId);
    		
            VoucherGroup defaultGroup = voucherGroupManager.getDefaultGroup(ownerId);
            // Removing before inserting at index 0 moves the default group to the top. Without the
            // removal it would appear twice whenever findAll already returned it and the two
            // compare equal.
            groups.remove(defaultGroup);
            groups.add(0, defaultGroup);
    	} else if (principal.getRole() == WebInterfaceUser.Role.ADMIN) {
    		if (userId != null && !userId.isEmpty()) {
                groups = voucherGroupManager.findAll(userId);
                
                // An admin gets the default group moved to the top only when viewing their own
                // groups.
                if (userId.equals(principal.getId())) {
                    VoucherGroup defaultGroup = voucherGroupManager.getDefaultGroup(userId);
                    groups.remove(defaultGroup);
                    groups.add(0, defaultGroup);
                }
    		} else {
    			// Copied into an ArrayList so the loop below works on a local list.
    			groups = new ArrayList<VoucherGroup>(voucherGroupManager.findAll());
    		}
    	}

        // Default groups have their total recomputed from the stored vouchers. Every group gets a
        // fresh active count before serialization.
        for (VoucherGroup vg : groups) {
            if (vg.isDef()) {
                vg.setVoucherCount(voucherManager.getCount(vg.getId()));
            }
            vg.setActiveCount(voucherManager.getActiveCount(vg.getId()));
        }
   	
        return new AjaxData<>(groups);
    }
    
    // Returns one group as JSON, or throws NotFoundException for an unknown id. A default group's
    // total is recomputed the same way as in getDocuments.
    @RequestMapping(method = RequestMethod.GET, value = "/vouchers/{id}")
    public @ResponseBody VoucherGroup getVoucherGroup(@PathVariable String id) throws WnamException{
    	getEnabledUser();
        
        VoucherGroup voucherGroup = voucherGroupManager.find(id);
        if (voucherGroup == null) throw new NotFoundException("Группа ваучеров не найдена");

        if (voucherGroup.isDef()) {
            voucherGroup.setVoucherCount(voucherManager.getCount(voucherGroup.getId()));
        }
        return voucherGroup;
    }
    
    // Creates a group when the id is null, empty or the literal "undefined". Otherwise it
    // overwrites an existing group with the submitted one.
    @RequestMapping(method = RequestMethod.POST, value = "/vouchers")
    public @ResponseBody void update(VoucherGroup voucherGroup) throws Exception {
    	WebInterfaceUser principal = getEnabledUser();
        
    	if (voucherGroup.getId() == null || voucherGroup.getId().isEmpty() || "undefined".equals(voucherGroup.getId())) {         
        	// Clearing the id lets the manager assign one. The caller becomes the owner whatever
        	// userId was submitted.
        	voucherGroup.setId(null);
            voucherGroup.setUserId(principal.getId());
            
        	voucherGroupManager.create(voucherGroup);
        	
            // Vouchers are generated only after the group is created, so they are made from the
            // stored group.
            voucherManager.createVouchers(voucherGroup);
    	} else {
        	VoucherGroup old = voucherGroupManager.find(voucherGroup.getId());
        	// Updating requires the group to exist already; an unknown id fails with a plain
        	// Exception.
        	if (old == null) throw new Exception("Группа ваучеров не найдена");
        	
        	voucherGroupManager.update(voucherGroup);
    	}
    }

    // Deletes one voucher and lowers its group's stored count by one. If the group is missing, the
    // voucher is still removed. An unknown voucher id throws.
    @RequestMapping(method = RequestMethod.DELETE, value = "/voucher/{id}")
    public @ResponseBody void deleteVoucher(@PathVariable String id) throws Exception{
    	getEnabledUser();
        
        Voucher v = voucherManager.find(id);
        if (v != null) {
            VoucherGroup vg = voucherGroupManager.find(v.getGroupId());
            if (vg != null) {
                vg.setVoucherCount(vg.getVoucherCount() - 1);
                voucherGroupManager.update(vg);
            }
            voucherManager.remove(v);
            return;
        }            		
        throw new WnamException("Некорректный идентификатор ваучера");
    }
    
    // Runs the owner check only when the group is found; remove is called with the id in either
    // case.
    @RequestMapping(method = RequestMethod.DELETE, value = "/vouchers/{id}")
    public @ResponseBody void deleteVg(@PathVariable String id) throws Exception{
    	getEnabledUser();
        
        VoucherGroup vg = voucherGroupManager.find(id);
        if (vg != null) checkOwner(vg);
        voucherGroupManager.remove(id);
    }
    
    // Deletes activated vouchers of a group whose customers have all disappeared. Vouchers not
    // activated, or with no customer id, are never touched.
    @RequestMapping(method = RequestMethod.DELETE, value = "/vouchers_orphaned/{id}")
    public @ResponseBody void deleteVouchersOrphaned(@PathVariable String id) throws Exception{
    	getEnabledUser();
        
        List<Voucher> vl = voucherManager.findByGroupId(id);
        List<Voucher> to_delete = new ArrayList<Voucher>();
        for (Voucher v : vl) {
        	if (v.getStatus() != Voucher.Status.ACTIVATED || v.getCustomerId() == null) continue;
        	
        	// A customer id field may hold several ids separated by spaces. A space decides
        	// between the single-id and multi-id paths.
        	int i = v.getCustomerId().indexOf(' ');
        	if (i == -1) {
        		if (customerManager.find(v.getCustomerId()) == null) {
        			to_delete.add(v);
        		}
        	} else {
        		String[] cids = v.getCustomerId().split(" ");
        		// A voucher is deleted only if none of its ids resolves. For example, with "a b",
        		// where a is gone but b still exists, the voucher is kept.
        		boolean del = true;
        		for (String cid : cids) {
        			if (customerManager.find(cid) != null) {
        				del = false;
        			}
        		}
        		if (del) {
        			to_delete.add(v);
        		}
        	}
        }
        // The group lookup and owner check run only when at least one voucher qualifies. The
        // stored count then drops by the number deleted; for example, 10 with 3 orphans becomes 7.
        // The deletion follows the count update.
        if (to_delete.size() > 0) {          	
            VoucherGroup vg = voucherGroupManager.find(id);
            if (vg == null) throw new WnamException("Некорректный идентификатор группы ваучеров");
            checkOwner(vg);
            	
            vg.setVoucherCount(vg.getVoucherCount() - to_delete.size());
            voucherGroupManager.update(vg);
            
            voucherManager.delete(to_delete);
        }
    }    
    
    // Returns all vouchers of a group as JSON, with an owner check when the group exists.
    @RequestMapping(method = RequestMethod.GET, value = "/vouchers/vouchers_page")
    public @ResponseBody AjaxData<Voucher> getVouchersPage(@RequestParam String groupId) throws WnamException{        
    	getEnabledUser();
        
        VoucherGroup vg = voucherGroupManager.find(groupId);
        if (vg != null) checkOwner(vg);
        return new AjaxData<>(voucherManager.findByGroupId(groupId));
    }
    
    // Builds an unsaved voucher in the caller's default group. Its text names the group and the
    // caller's login; nothing is stored here.
    @RequestMapping(method = RequestMethod.GET, value = "/vouchers/new")
    public @ResponseBody Voucher getNewVoucher() throws Exception {
        
    	WebInterfaceUser principal = getEnabledUser();
        
        VoucherGroup vg = voucherGroupManager.getDefaultGroup(principal.getId());
        
        return new Voucher(vg, "Группа: " + vg.getName() + ", выписал: " + principal.getLogin());
    }
    
    @RequestMapping(method = RequestMethod.GET, value = "/vouchers/voucher/{voucherId}")
    public @ResponseBody Voucher getVoucher(@PathVariable String voucherId) throws WnamException{
        getEnabledUser();
        // May return null when the id is unknown.
        return voucherManager.find(voucherId);
    }
    
    // Stores a voucher bound from the request. The server overrides id, group, status and create
    // time, so the client controls only the other fields.
    @RequestMapping(method = RequestMethod.POST, value = "/vouchers/create")
    public @ResponseBody void createNewVoucher(Voucher voucher) throws Exception {
        
    	WebInterfaceUser principal = getEnabledUser();
        
        voucher.setId(null);
        voucher.setGroupId(voucherGroupManager.getDefaultGroup(principal.getId()).getId());
        voucher.setStatus(Voucher.Status.NOT_ACTIVATED);
        // The create time is set before the expiry is derived from it. A duration of 0 gives
        // expireTime 0. Otherwise, for example, 24 hours adds 24 × 3,600,000 = 86,400,000 ms; the
        // long literal keeps the product from overflowing int.
        voucher.setCreateTime(System.currentTimeMillis());
        // duration is given in hours
        voucher.setExpireTime(voucher.getDuration() == 0 ? 0 : voucher.getCreateTime() + 3600000L * voucher.getDuration());
    	// The SMS is sent and logged before the voucher is stored. If sending throws, no voucher
    	// is created.
    	if (Utils.isData(voucher.getPhone())) {
    		log.debug("requested to send voucher code to phone {}", voucher.getPhone());
    		smsService.sendVoucherCode(voucher.getPhone(), voucher.getCode());
    		// Records an outgoing voucher-code SMS in the SMS statistics with the current time.
    		SmsStat t = new SmsStat("", "", voucher.getPhone(), System.currentTimeMillis(), null, voucher.getCode(), AccessMethod.VOUCHER, SmsDirection.SEND);
            smsStatManager.create(t);
    	}
    	voucherManager.create(voucher);
    }

    // Copies only the editable fields onto the stored voucher. Code, group, status and create time
    // keep their stored values.
    @RequestMapping(method = RequestMethod.POST, value = "/vouchers/update")
    public @ResponseBody void updateVoucher(Voucher voucher) throws Exception {
    	getEnabledUser();
    	Voucher old = voucherManager.find(voucher.getId());
    	if (old == null) throw new NotFoundException("Ваучер не найден");
    	old.setNote(voucher.getNote());
    	old.setDuration(voucher.getDuration());
    	// Expiry is recomputed from the original create time, not from now. For example, changing
    	// the duration to 2 hours sets the expiry to the create time plus 7,200,000 ms, which may
    	// already be past.
    	old.setExpireTime(voucher.getDuration() == 0 ? 0 : old.getCreateTime() + 3600000L * voucher.getDuration());
    	old.setAllowedDevices(voucher.getAllowedDevices());
    	old.setUsedTime(voucher.getUsedTime());
    	old.setSessLength(voucher.getSessLength());
    	old.setSpeedLimitRx(voucher.getSpeedLimitRx());
    	old.setSpeedLimitTx(voucher.getSpeedLimitTx());
    	old.setBlocked(voucher.isBlocked());
    	voucherManager.update(old);
    }
    
    /**
     * Options:
     * <ul>
     *     <li>id - voucherGroupId</li>
     *     <li>first - number of first voucher for print (begins from 1)</li>
     *     <li>last - number of last voucher for print (begins from 1)</li>
     *     <li>all - print also activated vouchers</li>
     *     <li>format - 0 - table
     *                  1 - pattern</li>
     *     <li>vert - count of vouchers in row for format=0</li>
     * </ul>
     */
    @RequestMapping(method = RequestMethod.GET, value = "/vouchers/print")
    public ResponseEntity<byte[]> printVouchers(@RequestParam("id") String groupId,
                                                @RequestParam Integer first,
                                                @RequestParam Integer last,
                                                @RequestParam Integer all,
                                                @RequestParam Integer format,
                                                @RequestParam(value = "vert", required = false) Integer countV) throws WnamException, JsonProcessingException {
    	getEnabledUser();
    	
        VoucherGroup voucherGroup = voucherGroupManager.find(groupId);
        if (voucherGroup == null) throw new NotFoundException("Группа ваучеров не найдена");
        // Unlike getVoucherGroup, printing requires ownership or the admin role.
        checkOwner(voucherGroup);

        List<Voucher> vouchers;
        // Only all=1 includes activated vouchers; any other value prints just the not-activated
        // ones.
        if (all != null && all.equals(1)) {
            vouchers = voucherManager.findByGroupId(voucherGroup.getId());
        } else {
            vouchers = voucherManager.findNotActive(voucherGroup.getId());
        }

        if (vouchers.size() > 0) {
            // Turns the 1-based inclusive range into subList bounds and clamps them, so the slice
            // is never empty or out of range. With 10 vouchers, first=3 and last=5 give f=2 and
            // l=5, which prints the 3rd to 5th. With first=20 and last=1, f becomes 9 and l
            // becomes 10, which prints just the last voucher.
            int f = first == null ? 0 : Math.max(0, first - 1);
            if (f >= vouchers.size()) f = vouchers.size() - 1;
            
            int l = last == null ? vouchers.size(): Math.min(vouchers.size(), last);
            if (l <= f) l = f + 1;
            
            vouchers = vouchers.subList(f, l);
        }

        // format is a required parameter. The value 1 selects the stored template; any other value
        // selects the plain table.
        return format.equals(1) ? printTemplate(voucherGroup, vouchers) : printTable(vouchers, countV);
    }

    // Renders the voucher codes as a bordered HTML table served as text/html.
    private ResponseEntity<byte[]> printTable(List<Voucher> vouchers, Integer countV) {
        // Falls back to 4 columns when vert is missing or not positive.
        int columnCount = countV != null && countV > 0 ? countV : 4;

        StringBuilder html = new StringBuilder("<html>");
        html.append("<head><style type=\"text/css\">");
        html.append(" TABLE { border-collapse: collapse;}");
        html.append(" TD { padding: 5px; border: 1px solid black;}");
        html.append("</style></head><body>");

        html.append("<table>");

        Iterator<Voucher> it = vouchers.iterator();
        while(it.hasNext()) {
            html.append("<tr>");
            // Each row takes up to columnCount vouchers from the shared iterator. Ten vouchers in
            // 4 columns give rows of 4, 4 and 2.
            for (int i = 0; i < columnCount && it.hasNext(); i++) {
                Voucher voucher = it.next();
                // Codes are HTML-escaped before they go into the cell.
                html.append("<td>").append(HtmlUtils.htmlEscape(voucher.getCode())).append("</td>");
            }
            html.append("</tr>");
        }

        html.append("</table></body></html>");

        byte[] data = html.toString().getBytes(StandardCharsets.UTF_8);
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.TEXT_HTML);
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    // Fills the group's form page with the group name and a JSON array of the vouchers. It answers
    // 400 with no body when the container or page is missing.
    private ResponseEntity<byte[]> printTemplate(VoucherGroup voucherGroup, List<Voucher> vouchers) throws JsonProcessingException {
        List<VoucherWrapper> wrappers = new ArrayList<>();
        for (Voucher v : vouchers) {
            wrappers.add(new VoucherWrapper(v));
        }

        Properties replacement = new Properties();
        replacement.setProperty("$(groupName)", voucherGroup.getName());

        PageContainer pageContainer = pageContainerManager.find(voucherGroup.getForm());

        ObjectMapper mapper = new ObjectMapper();
        // The wrappers serialize as objects with just code and duration properties, for the
        // template's scripts.
        replacement.setProperty("$(vouchers)", mapper.writeValueAsString(wrappers));

        HttpHeaders responseHeaders = new HttpHeaders();
        if(pageContainer != null) {
            Page page = pageManager.find(pageContainer.getId(), pageContainer.getPageName());

            if(page != null) {
                // The response takes the page's stored content type, not a fixed HTML type.
                responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));
                byte[] data = page.getContent();
                String template = new String(data, StandardCharsets.UTF_8);
                // Each placeholder is replaced everywhere it occurs in the decoded template text.
                for (String k : replacement.stringPropertyNames()) {
                    template = template.replace(k, replacement.getProperty(k));
                }
                // The base href points relative links at print/{containerId}/, which
                // printVouchersFiles serves, so the template's own assets load.
                template = template.replace("<head>", "<head>\n<base href='print/" + pageContainer.getId() + "/' >");
                data = template.getBytes(StandardCharsets.UTF_8);

                return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
            }
        }
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.BAD_REQUEST);
    }

    // Prints one voucher with its group's form template, following the same lookup, fill-in and
    // 400 fallback as printTemplate. It adds placeholders for name, code and duration.
    @RequestMapping(method = RequestMethod.GET, value = "/vouchers/print_one")
    public ResponseEntity<byte[]> printVoucher(@RequestParam String voucherId) throws WnamException, JsonProcessingException {
    	getEnabledUser();
    	
        Voucher voucher = voucherManager.find(voucherId);
        if (voucher == null) throw new NotFoundException("Ваучер не найден");

        VoucherGroup voucherGroup = voucherGroupManager.find(voucher.getGroupId());
        if (voucherGroup == null) throw new NotFoundException("Группа ваучеров не найдена");

        Properties replacement = new Properties();
        // A missing name becomes an empty string, because Properties rejects null values.
        replacement.setProperty("$(name)", voucher.getName() != null ? voucher.getName() : "");
        replacement.setProperty("$(code)", HtmlUtils.htmlEscape(voucher.getCode()));
        // Duration shows usedTime. A usedTime of 0 shows a fixed text instead of a number.
        replacement.setProperty("$(duration)", "" + (voucher.getUsedTime() == 0 ? "бессрочно" : voucher.getUsedTime()));

        List<VoucherWrapper> wrappers = new ArrayList<>();
        wrappers.add(new VoucherWrapper(voucher));

        ObjectMapper mapper = new ObjectMapper();
        replacement.setProperty("$(vouchers)", mapper.writeValueAsString(wrappers));

        PageContainer pageContainer = pageContainerManager.find(voucherGroup.getForm());

        HttpHeaders responseHeaders = new HttpHeaders();
        if(pageContainer != null) {

            Page page = pageManager.find(pageContainer.getId(), pageContainer.getPageName());

            if (page != null) {
                responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));

                byte[] data = page.getContent();
                String template = new String(data, StandardCharsets.UTF_8);
                for (String k : replacement.stringPropertyNames()) {
                    template = template.replace(k, replacement.getProperty(k));
                }
                template = template.replace("<head>", "<head>\n<base href='print/" + pageContainer.getId() + "/' >");
                data = template.getBytes(StandardCharsets.UTF_8);
                return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
            }
        }
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.BAD_REQUEST);
    }

    // Serves any stored page of a container, such as images or scripts referenced by a printed
    // template. The {file:.+} pattern keeps the file extension inside the path variable.
    @RequestMapping(method = RequestMethod.GET, value = "/vouchers/print/{containerId}/{file:.+}")
    public ResponseEntity<byte[]> printVouchersFiles(@PathVariable String containerId,
                                                     @PathVariable String file) throws WnamException {

    	getEnabledUser();
    	
        PageContainer pageContainer = pageContainerManager.find(containerId);
        if(pageContainer != null) {
            Page page = pageManager.find(pageContainer.getId(), file);
            if(page != null) {
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));
                return new ResponseEntity<>(page.getContent(), responseHeaders, HttpStatus.OK);
            }
        }

        // An unknown container or file gives an empty 400 response.
        return new ResponseEntity<byte[]>(HttpStatus.BAD_REQUEST);
    }
    
    // Returns the current user, unless it is a site owner or client manager with vouchers
    // disabled; that case throws ACCESS_DENIED.
    private WebInterfaceUser getEnabledUser() throws WnamException {
    	WebInterfaceUser principal = getWebInterfaceUser();
    	
    	if ((principal.getRole() == WebInterfaceUser.Role.SITEOWNER || principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) && principal.isDisableVouchers()) throw new WnamException(WnamException.ACCESS_DENIED); 
    	
    	return principal;
    }
    
    // Admins pass. Every other role must own the group, which means its id equals the group's
    // userId; otherwise it throws ACCESS_DENIED.
    private void checkOwner(VoucherGroup group) throws WnamException {
    	WebInterfaceUser principal = getWebInterfaceUser();
    	if (principal.getRole() != WebInterfaceUser.Role.ADMIN && !principal.getId().equals(group.getUserId())) throw new WnamException(WnamException.ACCESS_DENIED);
    }

    // Limits the JSON given to print templates to each voucher's code and duration.
    private static class VoucherWrapper {
        private final Voucher voucher;
        VoucherWrapper(Voucher voucher){
            this.voucher = voucher;
        }
        public String getCode(){
            return voucher.getCode();
        }
        /**
         * Reports usedTime as the duration, matching the $(duration) value in printVoucher.
         */
        public int getDuration(){ return voucher.getUsedTime(); }
    }
}
