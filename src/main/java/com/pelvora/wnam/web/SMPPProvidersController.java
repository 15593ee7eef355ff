/*
 * Admin screen for SMPP providers. GET returns the view, POST /page returns every provider wrapped
 * in AjaxData, and delete and update change stored providers through SMPPProviderManager.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.SMPPProvider;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.SMPPProviderManager;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/smppproviders")
public class SMPPProvidersController extends BaseController {

    @Autowired
    private SMPPProviderManager smppproviderManager;

    @RequestMapping(method = RequestMethod.GET)
    public String get() {
        return "smppproviders";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/page")
    @ResponseBody
    public AjaxData<SMPPProvider> getDocuments() {
        // The whole collection is returned at once, with no paging or filtering applied here.
        Collection<SMPPProvider> waps = smppproviderManager.findAll();
        return new AjaxData<>(waps);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/delete")
    @ResponseBody
    public void delete(@RequestParam String id) throws WnamException {
        // An unknown id throws before anything is removed.
        SMPPProvider smppp = smppproviderManager.find(id);
        if (smppp == null) {
            throw new WnamException("Провайдер SMPP не найден");
        }
        smppproviderManager.remove(smppp);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/update")
    @ResponseBody
    public void update(SMPPProvider smppp) throws WnamException {
        // Only an id equal to the empty string marks a new provider. Its name must not match an
        // existing provider, and the id is cleared to null before create. Any other id, including
        // null, goes to update, where no name check is made.
        if ("".equals(smppp.getId())) {
            SMPPProvider oldsmppp = smppproviderManager.findByName(smppp.getName());
            if (oldsmppp != null) {
                throw new WnamException("Нельзя добавить провайдера с таким же именем");
            }
            smppp.setId(null);
            smppproviderManager.create(smppp);
        } else {
            smppproviderManager.update(smppp);
        }
    }
}
