/*
 * Manages advertising blocks for the signed-in user and limits every listing, edit and removal to
 * the advertiser ids that user may act for. An ADVAGENT role covers its own blocks plus those of
 * the users findByAgent returns for it, an ADVERTISER only its own, and every other role none.
 * Listed blocks are wrapped with the count companyManager reports for each block and a page
 * summary built from each page's content type. New blocks belong to the current user and start
 * with no pages.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.AdvBlock;
import com.pelvora.wnam.AdvBlockPage;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AdvBlockManager;
import com.pelvora.wnam.manager.AdvBlockPageManager;
import com.pelvora.wnam.manager.AdvCompanyManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.services.security.SecurityUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/advblock")
public class AdvBlockController extends BaseController {

    @Autowired
    private AdvBlockManager manager;
    @Autowired
    private AdvCompanyManager companyManager;
    @Autowired
    private AdvBlockPageManager pageManager;
    @Autowired
    private WebInterfaceUserManager userManager;

    @RequestMapping(method = RequestMethod.GET)
    public String get() {
        return "advblock";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/page")
    @ResponseBody
    public AjaxData<AdvBlockWrapper> getDocuments() {
        // Blocks are fetched by owner id, so an empty advertiser set gives an empty page; each
        // block adds one count query.
        Collection<AdvBlock> blocks = manager.findByUsers(getAdvertisers());
        Collection<AdvBlockWrapper> list = new ArrayList<>();
        for (AdvBlock block : blocks) {
            list.add(new AdvBlockWrapper(block, companyManager.getCountByBlock(block.getId())));
        }
        return new AjaxData<>(list);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/create")
    @ResponseBody
    public void create(AdvBlock block) {
        // The id, owner and pages sent by the client are overwritten, so a block cannot be created
        // for another user or with preset pages.
        block.setId(null);
        block.setUser(SecurityUtils.principal().getId());
        block.setPages(new ArrayList<>());
        manager.create(block);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/update")
    @ResponseBody
    public void update(AdvBlock block) throws Exception {
        // Only name and URL are copied onto the stored block, so owner and pages cannot change
        // here; getBlock rejects ids outside the user's advertisers.
        AdvBlock oldBlock = getBlock(block.getId());
        oldBlock.setName(block.getName());
        oldBlock.setUrl(block.getUrl());
        manager.update(oldBlock);
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
    @ResponseBody
    public void delete(@PathVariable String id) throws Exception {
        manager.remove(getBlock(id));
    }

    /** A block of the advertisers this user may see. */
    private AdvBlock getBlock(String id) throws WnamException {
        AdvBlock block = manager.find(id);
        // A missing block and a block of another owner raise the same error, so the two cases look
        // alike to the caller.
        if (block == null || !getAdvertisers().contains(block.getUser()))
            throw new WnamException("Рекламный блок не найден");
        return block;
    }

    protected Collection<String> getAdvertisers() {
        WebInterfaceUser user = SecurityUtils.principal();
        if (user.getRole() == WebInterfaceUser.Role.ADVAGENT) {
            List<WebInterfaceUser> users = userManager.findByAgent(user.getId());
            // The agent's own id is added as well, so its own blocks stay visible; the HashSet
            // keeps each id once.
            Set<String> advertisers = new HashSet<>();
            for (WebInterfaceUser advUser : users) {
                advertisers.add(advUser.getId());
            }
            advertisers.add(user.getId());
            return advertisers;
        }
        if (user.getRole() == WebInterfaceUser.Role.ADVERTISER) {
            return Collections.singletonList(user.getId());
        }
        return Collections.emptyList();
    }

    public class AdvBlockWrapper {

        private AdvBlock advBlock;
        private int companies;

        public AdvBlockWrapper(AdvBlock advBlock, int companies) {
            this.advBlock = advBlock;
            this.companies = companies;
        }

        public String getId() {
            return advBlock.getId();
        }

        public String getName() {
            return advBlock.getName();
        }

        public String getUser() {
            return advBlock.getUser();
        }

        public String getUrl() {
            return advBlock.getUrl();
        }

        /**
         * Returns the page count plus a suffix: any text/html page marks a template, with a note
         * when none of those pages is main, while no pages or no HTML pages read as a banner. Ids
         * the page manager cannot find still count toward the number but not the type check, so
         * two pages, one missing and one non-main HTML page, give 2 with the template-without-main
         * suffix.
         */
        public String getPages() {
            boolean html = false, main = false;
            for (String id : advBlock.getPages()) {
                AdvBlockPage page = (AdvBlockPage) pageManager.find(id);
                if (page != null && "text/html".equals(page.getContentType())) {
                    if (page.isMain()) main = true;
                    html = true;
                }
            }
            return advBlock.getPages().size() + (html ? (" (шаблон" + (main ? ")" : ", нет основной)")) : " (баннер)");
        }

        public int getCompanies() {
            return companies;
        }
    }
}
