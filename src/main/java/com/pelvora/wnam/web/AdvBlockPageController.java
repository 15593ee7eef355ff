/*
 * Spring MVC controller for the pages (uploaded files) attached to advertising blocks, reachable
 * under two URL prefixes. Admin handlers list, upload, edit, clone and delete pages. Each first
 * checks access with getBlock, then stores the page through AdvBlockPageManager and writes the
 * block's page-id list back through AdvBlockManager. Public handlers serve page bytes: goPage
 * finds a page by block and file name and fills HTML placeholders from the ConnectionInfo resolved
 * for the request, while display records a view or click for that connection.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.AdvBlock;
import com.pelvora.wnam.AdvBlockPage;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.NotFoundException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AdvBlockManager;
import com.pelvora.wnam.manager.AdvBlockPageManager;
import com.pelvora.wnam.services.AdvertisementService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.annotation.Obsolete;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

/**
 * Both prefixes map to the same handlers, but every redirect below goes to the /wnam prefix.
 */
@Controller
@RequestMapping(value = {"/wnam/advblockpages", "/adv/advblockpages"})
@Obsolete
public class AdvBlockPageController extends BaseController {

    @Autowired
    private AdvBlockPageManager manager;

    @Autowired
    private AdvBlockManager blockManager;

    @Autowired
    private AdvertisementService advertisementService;

    // Resolves the incoming request to its connection record; the handlers treat a null result as
    // an unknown client.
    @Autowired
    private ConnectionInfoCache cic;

    // Used only for its advertiser list, so access here follows the same advertiser filter as the
    // block screens.
    @Autowired
    private AdvBlockController blockController;

    /**
     * The block, refused as AdvBlockController refuses it when an advertiser or agent asks for
     * another advertiser's; a given page id must be one of the block's pages.
     */
    private AdvBlock getBlock(String blockId, String pageId) throws NotFoundException {
        AdvBlock block = blockManager.getDocument(blockId);
        Collection<String> advertisers = blockController.getAdvertisers();
        // An empty advertiser collection means no filtering. Otherwise the block's user must be
        // listed: with advertisers ["a"] and a block owned by "b", the block is refused. The same
        // exception covers a foreign block and a page id outside the block, so the caller cannot
        // tell which check failed.
        if ((!advertisers.isEmpty() && !advertisers.contains(block.getUser())) || (pageId != null && !block.getPages().contains(pageId)))
            throw new NotFoundException("Рекламный блок не найден");
        return block;
    }

    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model, @RequestParam("block") String id) throws NotFoundException {
        AdvBlock block = getBlock(id, null);
        // Loads only the pages whose ids the block lists, then copies the Iterable into a List for
        // the view model.
        Iterable<AdvBlockPage> pages = this.manager.findAll(block.getPages());
        List<AdvBlockPage> list = new ArrayList<AdvBlockPage>();
        for (AdvBlockPage adv : pages) {
            list.add(adv);
        }
        model.addAttribute("blockpages", list);
        model.addAttribute("blockId", id);
        model.addAttribute("blockname", block.getName());
        return "advblockpages";
    }

    // The page is looked up by the id parameter alone; the {file} segment only shapes the URL. The
    // octet-stream type makes the browser download rather than render the page.
    @RequestMapping(method = RequestMethod.GET, value = "/page/{file}")
    public ResponseEntity<byte[]> getPage(@PathVariable("file") String name, @RequestParam String id) {
        AdvBlockPage d = this.manager.find(id);
        if (d != null) {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(MediaType.parseMediaType("application/octet-stream"));

            return new ResponseEntity<byte[]>(d.getContent(), responseHeaders, HttpStatus.OK);
        }
        return null;
    }

    // Same lookup as getPage, but it sends the stored content type, so browsers render HTML and
    // images inline.
    @RequestMapping(method = RequestMethod.GET, value = "/view/{file}")
    public ResponseEntity<byte[]> viewPage(@PathVariable("file") String name, @RequestParam String id) {
        AdvBlockPage d = this.manager.find(id);
        if (d != null) {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(MediaType.parseMediaType(d.getContentType()));
            return new ResponseEntity<byte[]>(d.getContent(), responseHeaders, HttpStatus.OK);
        }
        return null;
    }

    // The ".+" pattern keeps the dot in names such as "index.html" as part of the variable. Within
    // the block, the first listed page whose name matches wins.
    @RequestMapping(method = RequestMethod.GET, value = "/go/{id}/{file:.+}")
    public ResponseEntity<byte[]> goPage(HttpServletRequest request, @PathVariable("file") String name, @PathVariable("id") String adv) {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        log.debug("go id=" + adv + ", file=" + name + ", ci=" + (ci!=null?ci.getKey():"-"));

        AdvBlock ab = blockManager.find(adv);
        if (ab != null) {
            for(String id : ab.getPages()) {
                AdvBlockPage d = this.manager.find(id);
                if (d != null && d.getName().equals(name)) {
                    byte[] data = d.getContent();
                    HttpHeaders responseHeaders = new HttpHeaders();
                    String mt = d.getContentType();
                    responseHeaders.setContentType(MediaType.parseMediaType(mt));
                    // HTML pages get the connection's $(...) placeholders filled in
                    if ("text/html".equals(mt) && ci != null) {
                        try {
                            String s = new String(data, "UTF8");
                            if(ci.getAdvBlock() != null)
                                s = fillPlaceholder(s, "$(blockId)", ci.getAdvBlock());
                            if(ci.getAdvCompany() != null)
                                s = fillPlaceholder(s, "$(companyId)", ci.getAdvCompany());
                            if(ci.getAdvPage() != null)
                                s = fillPlaceholder(s, "$(pageId)", ci.getAdvPage());
                            if(ci.getDst() != null)
                                s = fillPlaceholder(s, "$(dst)", ci.getDst());
                            if(ci.getDstExtra() != null)
                                s = fillPlaceholder(s, "$(dst-orig)", ci.getDstExtra());
                            if(ci.getSize() != null)
                                s = fillPlaceholder(s, "$(size)", ci.getSize());
                            if(ci.getSizeFormat() != null)
                                s = fillPlaceholder(s, "$(size-format)", ci.getSizeFormat());
                            // Unlike the optional fields above, which leave their placeholder in
                            // the page when the value is null, smscode, minibrowser and error are
                            // always replaced: with "" or "false" when the connection has nothing.
                            s = fillPlaceholder(s, "$(smscode)", ci.getCode() != null ? ci.getCode() : "");
                            s = fillPlaceholder(s, "$(minibrowser)", ci.isMinibrowser() ? "true" : "false");
                            if(ci.getPhone() != null)
                                s = fillPlaceholder(s, "$(phone)", ci.getPhone());
                            s = fillPlaceholder(s, "$(error)", ci.getError() != null ? ci.getError() : "");
                            data = s.getBytes(Charset.forName("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);
                }
            }
        }
        // Reached when the block id is unknown or no page in it has that name.
        return null;
    }

    private static String fillPlaceholder(String s, String placeholder, String value) {
        // The value is HTML-escaped before insertion, so a value such as "<b>" lands in the page
        // as "&lt;b&gt;".
        String replacement = value != null ? Matcher.quoteReplacement(HtmlUtils.htmlEscape(value)) : null;
        // LITERAL keeps "$", "(" and ")" in the placeholder from acting as regex syntax.
        // quoteReplacement keeps "$" or "\" in the value from being read as group references.
        return Pattern.compile(placeholder, Pattern.LITERAL).matcher(s).replaceAll(replacement);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/display")
    @ResponseBody
    public ResponseEntity<byte[]> display(HttpServletRequest request) {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        log.debug("/adv/display: " + request.getQueryString() + ", ci=" + (ci!=null?ci.getKey():"-"));
        String companyId = request.getParameter("companyId");
        // Any presence of the parameter counts, even an empty "clicked=", and is passed as 1;
        // otherwise 0.
        boolean isClicked = request.getParameter("clicked") != null;
        if (ci != null) {
            // Nothing is recorded for a request whose connection cannot be resolved. companyId is
            // null when the parameter is missing.
            advertisementService.updateCompany(ci.getMac(), ci.getApMac(), companyId, ci.getSite(), isClicked ? 1 : 0, true);
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        // The response body is empty: text/plain with length 0.
        responseHeaders.setContentType(new MediaType("text", "plain"));
        responseHeaders.setContentLength(0l);
        return new ResponseEntity<byte[]>(null, responseHeaders, HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/new")
    public String handleDocumentUpload(@RequestParam("file") MultipartFile file, @RequestParam String blockId) throws WnamException {
        AdvBlock block = getBlock(blockId, null);
        AdvBlockPage f = new AdvBlockPage();
        // Strips any path prefix the client sent, so "site/index.html" is stored as "index.html".
        f.setName(StringUtils.getFilename(file.getOriginalFilename()));
        // An empty upload is rejected with an exception, whereas a read failure just redirects
        // back with nothing saved.
        if (file.getSize() != 0) {
            try {
                f.setContent(file.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return "redirect:/wnam/advblockpages?block=" + blockId;
            }
        } else
            throw new WnamException("Некорректный файл (нулевой длины)");
        f.setContentType(file.getContentType());
        f.setSize(file.getSize());
        // An upload with the name of an existing page replaces it. The new page inherits the old
        // main flag, and the old document and its id are removed before the new one is added. Only
        // the first match is replaced.
        for (String pid : block.getPages()) {
            AdvBlockPage page = manager.find(pid);
            if (page != null && page.getName().equals(f.getName())) {
                f.setMain(page.isMain());
                manager.remove(pid);
                block.getPages().remove(pid);
                break;
            }
        }
        // This runs after the replacement step. Replacing the only page of a block therefore also
        // marks an exact "text/html" upload as main.
        if (block.getPages().isEmpty() && "text/html".equals(file.getContentType()))
            f.setMain(true);
        manager.create(f);
        // The id is read only after create, then the block is saved so its list includes the new
        // page.
        block.getPages().add(f.getId());
        blockManager.update(block);
        return "redirect:/wnam/advblockpages?block=" + blockId;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/delete")
    public String deleteFile(@RequestParam String blockId, @RequestParam("id") String fileId) throws DependException, NotFoundException {
        // Passing the file id makes getBlock reject ids that are not in this block.
        AdvBlock block = getBlock(blockId, fileId);
        AdvBlockPage doc = manager.find(fileId);
        if (doc != null) {
            manager.remove(doc);
        }
        // The id is dropped from the block even when the page document was already gone, which
        // clears stale ids.
        block.getPages().remove(fileId);
        blockManager.update(block);
        return "redirect:/wnam/advblockpages?block=" + blockId;
    }

    @RequestMapping(method = RequestMethod.POST)
    public String saveTemplate(ModelMap model, @RequestParam String data, @RequestParam String id, @RequestParam(required = false) Boolean main, @RequestParam String blockId) throws NotFoundException {
        getBlock(blockId, id);
        AdvBlockPage p = manager.getDocument(id);
        // getBytes uses the platform default charset. The size stored next counts bytes, not
        // characters, so "é" in UTF-8 counts as 2.
        p.setContent(data.getBytes());
        p.setSize(p.getContent().length);
        if (main == null)
            main = false;
        p.setMain(main);
        manager.update(p);
        // Saving a page as main clears the flag on every other page of the block that lists it.
        // Saving with main unset clears only this page.
        if (main) {
            AdvBlock block = blockManager.findByPages(id);
            for(String pid : block.getPages()) {
                if(!pid.equals(id))
                    manager.setMainPage(pid, false);
            }
        }
        // Re-renders the list directly instead of redirecting.
        return get(model, blockId);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/clone/{file}")
    public String cloneTemplate(@PathVariable("file") String file, @RequestParam String id, @RequestParam String data, @RequestParam String blockId) throws RemoteException, NotFoundException {
        AdvBlock block = getBlock(blockId, id);
        AdvBlockPage p = manager.getDocument(id);
        // A blank or whitespace-only name, or the source page's own name, is refused with
        // RemoteException. Other existing names in the block are not checked.
        if (file != null && !file.trim().isEmpty()) {
            if (file.equals(p.getName())) {
                throw new RemoteException("Имя файла совпадает с предыдущим!");
            }
            AdvBlockPage newPage = new AdvBlockPage();
            newPage.setName(file);
            // The clone takes the submitted editor text, not the stored content, and copies only
            // the content type from the source. Its main flag is left unset.
            newPage.setContent(data.getBytes());
            newPage.setSize(newPage.getContent().length);
            newPage.setContentType(p.getContentType());
            manager.create(newPage);
            block.getPages().add(newPage.getId());
            blockManager.update(block);
        } else
            throw new RemoteException("Не задано имя файла!");

        return "redirect:/wnam/advblockpages?block=" + blockId;
    }
}
