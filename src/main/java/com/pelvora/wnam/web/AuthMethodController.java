/*
 * Manages stored authentication methods for an admin page. The root GET supplies the view's
 * selectable access types and SMS and call providers; /page returns every method wrapped with a
 * localized type name. POST creates or updates, DELETE removes, and /select lists methods whose
 * access type is not yet taken by a selection. Failures are raised as WnamException with messages
 * in the request's language. An update keeps the stored access type, and deletion is refused while
 * any site or the settings still refer to the method.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.documents.AuthMethod;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AuthMethodManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/wnam/authmethods")
public class AuthMethodController extends BaseController {
   
    @Autowired
    private AuthMethodManager manager;
    
    @Autowired
    private SiteManager siteManager;

    @Autowired
    private SettingsManager settingsManager;

    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model) {
        // A mutable copy is needed because the list from Arrays.asList does not support remove;
        // TRANSPARENT and COMPLEX are kept out of the offered choices.
        List<AccessMethod> assessMethods = new ArrayList<>(Arrays.asList(AccessMethod.values()));
        assessMethods.remove(AccessMethod.TRANSPARENT);
        assessMethods.remove(AccessMethod.COMPLEX);
        model.addAttribute("accessMethods", assessMethods);
        model.addAttribute("smsproviders", SmsProviders.getValues());
        model.addAttribute("callproviders", CallProviders.values());
        
        return "authmethods";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{id}")
    @ResponseBody
    public AuthMethod get(@PathVariable String id) {
        return manager.find(id);
    }
    
    @RequestMapping(method = RequestMethod.GET, value = "/page")
    @ResponseBody
    public AjaxData<AuthMethodWrapper> getDocuments(HttpServletRequest request) {
        String lang = getLanguage(request);
        // Every stored method is wrapped with the same language, so the grid gets a translated
        // type label per row.
        return new AjaxData<>(manager.findAll().stream().map(m -> new AuthMethodWrapper(m, lang))
                .collect(Collectors.toList()));
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public void save(AuthMethod method, HttpServletRequest request) throws Exception {
        String lang = getLanguage(request);
        // A blank name is rejected before any id handling, for both create and update.
        if (StringUtils.isEmpty(method.getName())) {
            throw new WnamException(Messages.getString("authmethods.empty_name", lang));
        }
        // An empty id string is cleared to null before create; a non-empty id must match an
        // existing method or the update is refused.
        if (StringUtils.isEmpty(method.getId())) {
            method.setId(null);
            manager.create(method);
        } else {
            AuthMethod oldMethod = manager.find(method.getId());
            if (oldMethod == null) {
                throw new WnamException(Messages.getString("authmethods.not_found", lang));
            }
            // The submitted access type is replaced by the stored one, so an edit never changes a
            // method's type. The bound method must carry a non-null ap for this call.
            method.getAp().setMethod(oldMethod.getAp().getMethod());
            manager.update(method);
        }
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public void delete(@PathVariable("id") String id, HttpServletRequest request) throws Exception {
        String lang = getLanguage(request);
        AuthMethod method = manager.find(id);
        if (method == null) {
            throw new WnamException(Messages.getString("authmethods.not_found", lang));
        }
        // Sites using the method block deletion, and their numbers are appended in List form, e.g.
        // the message followed by " [3, 7]".
        Collection<Site> sites = siteManager.findByAuthMethod(id);
        if (!sites.isEmpty()) {
            throw new WnamException(Messages.getString("authmethods.exists_in_sites", lang) + " " + 
                    sites.stream().map(Site::getNumber).collect(Collectors.toList()));
        }
        // Checked only after no site refers to the method; a reference from settings blocks
        // deletion on its own.
        if (settingsManager.containsAuthMethod(id)) {
            throw new WnamException(Messages.getString("authmethods.exists_in_settings", lang));
        }
        
        manager.remove(id);
    }
    
    @RequestMapping(value = "/select", method = RequestMethod.POST)
    @ResponseBody
    public List<AuthMethod> select(@RequestParam(defaultValue = "") List<String> selectedMethods) {
        // Holds the access types of the selected ids. Every stored method of one of those types is
        // filtered out, the selected ones included, so at most one method per type can be chosen.
        Set<AccessMethod> types = manager.getTypes(selectedMethods);
        return manager.findAll().stream()
                      .filter(m -> !types.contains(m.getAp().getMethod()))
                      .collect(Collectors.toList());
    }
    
    /**
     * Exposes only id, name and a localized type label for JSON, keeping the request language with
     * each row.
     */
    public static class AuthMethodWrapper {
        
        private final String lang;
        private final AuthMethod authMethod;
        
        AuthMethodWrapper(AuthMethod authMethod, String lang) {
            this.authMethod = authMethod;
            this.lang = lang;
        }
        
        public String getId() {
            return authMethod.getId();
        }
        
        public String getName() {
            return authMethod.getName();
        }
        
        /**
         * The key is "access_method." plus the type's string form, e.g. access_method.COMPLEX with
         * default enum naming.
         */
        public String getMethodName() {
            return Messages.getString("access_method." + authMethod.getAp().getMethod(), lang);
        }
    }
}
