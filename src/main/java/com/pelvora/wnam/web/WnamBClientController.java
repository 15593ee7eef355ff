/*
 * Serves the enterprise client list page and its inner page fragments, and manages the selected
 * "active client" through the manager inherited from BaseBClientController. Both page endpoints
 * call fillModel first and then add the filter parameters. Missing filters are replaced by
 * defaults, so the views always receive a value. The select and clear endpoints change the active
 * client, and the name endpoint returns a client's name as plain text, or 404 if it is not found.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.documents.BClient;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.web.lk.BaseBClientController;

import java.nio.charset.Charset;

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

/**
 * Enterprise client controller.
 */
@Controller
@RequestMapping("/wnam")
public class WnamBClientController extends BaseBClientController {

  @RequestMapping(method = RequestMethod.GET, value = "/bclients")
  public String bclients(ModelMap model,
                         @RequestParam(required = false) String bclient,
                         @RequestParam(required = false) String category,
                         @RequestParam(required = false) String owner,
                         @RequestParam(required = false) Boolean forModeration,
                         @RequestParam(required = false) String forSelect) throws WnamException {
    // A missing filter becomes "" or false. The category is lowercased, so "Cafe" is stored as
    // "cafe".
    fillModel(model);
    model.addAttribute("bclient", bclient == null ? "" : bclient);
    model.addAttribute("category", category == null ? "" : category.toLowerCase());
    model.addAttribute("owner", owner == null ? "" : owner);
    model.addAttribute("forModeration", forModeration == null ? false : forModeration);
    // forSelect is passed through unchanged and may be null, unlike the other filters.
    model.addAttribute("forSelect", forSelect);
    return "wnambclients";
  }

  @RequestMapping(method = RequestMethod.GET, value = "/bclients_inner/{pageId}")
  public String bclientsInner(ModelMap model,
                              @PathVariable String pageId,
                              @RequestParam(required = false) String bclient,
                              @RequestParam(required = false) String category,
                              @RequestParam(required = false) String owner,
                              @RequestParam(required = false) Boolean forModeration) throws WnamException {
    // pageId becomes part of the view name, so only letters, digits, underscore and hyphen are
    // accepted. "list" renders "bclients_list", while "../x" is rejected with WnamException.
    if (pageId == null || !pageId.matches("[A-Za-z0-9_-]+")) {
      throw new WnamException("Page not found");
    }
    fillModel(model);
    model.addAttribute("bclient", bclient == null ? "" : bclient);
    model.addAttribute("category", category == null ? "" : category.toLowerCase());
    model.addAttribute("owner", owner == null ? "" : owner);
    model.addAttribute("forModeration", forModeration == null ? false : forModeration);
    return "bclients_" + pageId;
  }

  @RequestMapping(method = RequestMethod.GET, value = "/bclients/clear")
  @ResponseBody
  public void clearActiveClient() throws WnamException {
    // The selection is cleared without checking whether a client was active.
    manager.clearActiveClient();
    log.debug("Clear active client");
  }

  @RequestMapping(method = RequestMethod.GET, value = "/bclients/select/{clientId}")
  @ResponseBody
  public void setActiveClient(@PathVariable String clientId) throws WnamException {
    // The id is verified to name an existing client before it is stored, and the stored id is
    // taken from the found entity.
    BClient bclient = manager.find(clientId);
    if (bclient == null) {
      throw new WnamException("Client not found");
    }
    manager.setActiveClient(bclient.getId());
    log.debug("Select active client {}", bclient.getName());
  }

  @RequestMapping(method = RequestMethod.GET, value = "/bclients/name/{clientId}")
  public ResponseEntity<String> getClientName(@PathVariable() String clientId) {
    BClient bclient = manager.find(clientId);
    if (bclient == null) {
      // An unknown id gives an empty 404 rather than an exception.
      return new ResponseEntity(HttpStatus.NOT_FOUND);
    }

    HttpHeaders responseHeaders = new HttpHeaders();
    // Declaring text/plain with UTF-8 makes names with non-ASCII characters go out as UTF-8.
    responseHeaders.setContentType(new MediaType("text", "plain", Charset.forName("UTF-8")));

    return new ResponseEntity<>(bclient.getName(),
        responseHeaders, HttpStatus.OK);
  }

}
