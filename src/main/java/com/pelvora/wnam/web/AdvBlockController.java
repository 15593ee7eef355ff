package com.pelvora.wnam.web;

import com.pelvora.wnam.AdvBlock;
import com.pelvora.wnam.AdvBlockPage;
import com.pelvora.wnam.WebInterfaceUser;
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
        Collection<AdvBlock> blocks = manager.findByUsers(getAdvertisers());
        Collection<AdvBlockWrapper> list = new ArrayList<>();
        for (AdvBlock block : blocks) {
            list.add(new AdvBlockWrapper(block, companyManager.getCountByBlock(block.getId())));
        }
        return new AjaxData<>(list);
    }

    protected Collection<String> getAdvertisers() {
        WebInterfaceUser user = SecurityUtils.principal();
        if (user.getRole() == WebInterfaceUser.Role.ADVAGENT) {
            List<WebInterfaceUser> users = userManager.findByAgent(user.getId());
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

        public String getPages() {
            boolean html = false, main = false;
            for (String id : advBlock.getPages()) {
                AdvBlockPage page = (AdvBlockPage) pageManager.find(id);
                if ("text/html".equals(page.getContentType())) {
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
