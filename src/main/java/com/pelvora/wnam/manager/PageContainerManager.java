/*
 * Manages page containers, which are stored records with parameters, plus the pages that belong to
 * them. A default container for each PageContainerType is built lazily from an HTML resource under
 * WEB-INF/cp. TemplatePageService parses that resource into a parameter map and the page text. The
 * container is created first so the page can take its id, then it is updated with the parameters.
 * Removal first checks that no quiz, global setting or site names the container as a form, then
 * deletes the record and its pages through PageManager. DOMRU containers are hidden unless the
 * license brand is DOMRU, and initEmptyDb seeds defaults, thumbnails and system settings on an
 * empty store.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Brand;
import com.pelvora.wnam.documents.Category;
import com.pelvora.wnam.documents.ContainerPermission;
import com.pelvora.wnam.documents.LangParameters;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.UserTemplatePermission;
import com.pelvora.wnam.documents.quiz.Quiz;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.repository.PageContainerRepository;
import com.pelvora.wnam.services.Messages;
import com.pelvora.wnam.services.TemplatePageService;
import com.pelvora.wnam.services.ThumbnailService;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class PageContainerManager extends BaseManager<PageContainer> {

    @Autowired
    private PageContainerRepository repository;

    @Autowired
    private PageManager pageManager;

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private TemplatePageService templatePageService;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private QuizManager quizManager;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    private ThumbnailService thumbnailService;

    @Autowired
    private MongoOperations mongoOperations;

    @Override
    public PageContainerRepository getRepository() {
        return repository;
    }

    @Override
    public PageContainer create(PageContainer pageContainer) {
        // Every create and update stamps changeTime with the current epoch milliseconds before
        // delegating, so createFromResource, which calls both, stamps it twice.
        pageContainer.setChangeTime(System.currentTimeMillis());
        return super.create(pageContainer);
    }

    @Override
    public PageContainer update(PageContainer pageContainer) {
        pageContainer.setChangeTime(System.currentTimeMillis());
        return super.update(pageContainer);
    }

    @Override
    public List<PageContainer> findAll() {
        // Listing goes through the repository's findAllWithoutThumbnail query rather than the base
        // class listing.
        return repository.findAllWithoutThumbnail();
    }

    public List<PageContainer> findByType(PageContainerType type) {
        // A hidden DOMRU type returns a new empty mutable list without querying the store.
        if (notCanLoadContainers(type)) {
            return new ArrayList<>();
        }
        return repository.findByType(type);
    }

    public List<PageContainer> findByTypeAndClients(PageContainerType type, Collection<String> bclients) {
        if (notCanLoadContainers(type)) {
            return new ArrayList<>();
        }
        // A container matches when its bclient is one of the given values and its type equals
        // type; under Mongo's $in an empty collection matches nothing, and the thumbnail field is
        // left out of the loaded documents.
        Query query = new Query(Criteria.where("bclient").in(bclients).and("type").is(type));
        query.fields().exclude("thumbnail");
        return mongoOperations.find(query, PageContainer.class);
    }

    //update only bclient attribute
    public void updateBClient(String id, String bclient) {
        // Only the bclient field of the first document with this _id is set; unlike update,
        // changeTime is not touched, and an unknown id updates nothing.
        mongoOperations.updateFirst(new Query(Criteria.where("_id").is(id)), Update.update("bclient", bclient), PageContainer.class);
    }

    public PageContainer findParameters(String id) {
        return repository.findParameters(id);
    }


    /**
     * Rebuilds a default container from its resource while keeping its id, permission and owner:
     * the old record and all its pages are deleted, then createFromResource stores a fresh
     * container under the same id.
     */
    public PageContainer recreate(PageContainer pageContainer) {
        try {
            // Only default containers can be rebuilt here; any other container, and any later
            // failure, is logged and rethrown as a RuntimeException.
            if (!pageContainer.isDef()) throw new Exception("Container is not default");
            // super.remove is the base removal, not this class's override, so checkDepended does
            // not run and a container still named by settings, a site or a quiz can be rebuilt
            // under the same id.
            super.remove(pageContainer);
            pageManager.removeByContainerId(pageContainer.getId());
            return createFromResource(pageContainer.getType(), pageContainer);
        } catch (Exception e) {
            log.error(e.toString());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) throws DependException {
        // An unknown id is ignored silently; a DependException from the checks is logged and then
        // propagated to the caller.
        PageContainer pageContainer = find(id);
        if (pageContainer != null)
            try {
                remove(pageContainer);
            } catch (DependException e) {
                log.error(e.toString());
                throw e;
            }
    }

    @Override
    public void remove(PageContainer pageContainer) throws DependException {
        // The dependency check runs before anything is deleted, so a referenced container keeps
        // both its record and its pages.
        checkDepended(pageContainer);
        super.remove(pageContainer);
        pageManager.removeByContainerId(pageContainer.getId());
    }

    private void checkDepended(PageContainer pageContainer) throws DependException {
        // Quiz containers are checked only against quizzes, as form or completion form; others are
        // checked against the global settings, then each site. Since && binds tighter than ||,
        // each null check guards its own comparison, and a missing params object just skips that
        // clause.
        if (pageContainer.getCategory() == Category.QUIZ) {
            for (Quiz quiz : quizManager.findAll()) {
                if (pageContainer.getId().equals(quiz.getFormName()) || pageContainer.getId().equals(quiz.getCompleteFormName()))
                    throw new DependException("Шаблон привязан к опросу " + quiz.getName());
            }
        } else {
            Settings settings = settingsManager.find();
            if (settings.getAuthParams() != null && pageContainer.getId().equals(settings.getAuthParams().getFormName()) ||
                    settings.getRedirectParams() != null && pageContainer.getId().equals(settings.getRedirectParams().getFormName()) ||
                    settings.getLimitParams() != null && pageContainer.getId().equals(settings.getLimitParams().getFormName()))
                throw new DependException("Шаблон привязан к общим настройкам системы");
            // The first site that names the container stops the loop; the DependException message
            // carries that site's id and address.
            for (Site site : siteManager.findAll()) {
                if (site.getAuthParams() != null && pageContainer.getId().equals(site.getAuthParams().getFormName()) ||
                        site.getRedirectParams() != null && pageContainer.getId().equals(site.getRedirectParams().getFormName()) ||
                        site.getLimitParams() != null && pageContainer.getId().equals(site.getLimitParams().getFormName()))
                    throw new DependException("Шаблон привязан к площадке " + site.getId() + " (" + site.getAddress() + ")");
            }
        }
    }

    @Override
    public void deleteAll() {
        // The base deleteAll clears the containers, then every page is removed as well, not only
        // pages of the deleted containers.
        super.deleteAll();
        pageManager.deleteAll();
    }

    public PageContainer findDefault(PageContainerType type) {
        if (notCanLoadContainers(type)) {
            return null;
        }

        PageContainer pageContainer = repository.findDefault(type);
        // When no default is stored for the type, one is built from the resource and saved, so
        // this lookup can write to the database.
        if (pageContainer == null) {
            pageContainer = createFromResource(type);
        }
        return pageContainer;
    }

    /**
     * Null users are denied and non-SITEOWNER users are allowed for any id. Example: a SITEOWNER
     * with EDIT permission and login "u1" passes for a PERMIT_USER container owned by "u1", fails
     * if it is owned by "u2", and fails for PERMIT_ADMIN whoever owns it.
     */
    public boolean checkOwnerPermission(String containerId, WebInterfaceUser user) {
        if (user == null) return false;
        if (user.getRole() == WebInterfaceUser.Role.SITEOWNER) {
            if (user.getTemplatePermission() != UserTemplatePermission.EDIT && user.getTemplatePermission() != UserTemplatePermission.EXPERT)
                return false;
            if (user.isOnlyVouchers()) return false;
            PageContainer pageContainer = findParameters(containerId);
            // A missing container denies access, and the owner comparison is only made for
            // PERMIT_USER containers.
            return pageContainer != null && pageContainer.getPermission() != ContainerPermission.PERMIT_ADMIN
                    && (pageContainer.getPermission() != ContainerPermission.PERMIT_USER || user.getLogin().equals(pageContainer.getOwner()));
        }
        return true;
    }

    /**
     * For each name, copies the parameter value from src to dst, plus its per-language values, and
     * copies the page whose name equals that value from src into dst.
     */
    public void copyParameters(Collection<String> paramNames, PageContainer dst, PageContainer src) throws WnamException {
        for (String p : paramNames) {
            // A name is skipped unless both dst and src already hold it, so this never adds new
            // parameter names to dst.
            if (dst.getParameters().containsKey(p)) {
                if (src.getParameters().containsKey(p)) {
                    String value = src.getParameters().get(p);
                    dst.getParameters().put(p, value);
                    //copy lang parameters
                    for (LangParameters lp : dst.getLangParameters()) {
                        LangParameters srcLp = src.findLangParameters(lp.getLang());
                        // Language values are copied only for languages dst already has, and only
                        // where both sides hold the name; other dst languages keep their values.
                        if (srcLp != null && srcLp.getParameters().containsKey(p) && lp.getParameters().containsKey(p)) {
                            lp.getParameters().put(p, srcLp.getParameters().get(p));
                        }
                    }

                    // The parameter value is also looked up as a page name in src; when such a
                    // page exists it replaces any dst page of the same name.
                    Page page = pageManager.find(src.getId(), value);
                    if (page != null) {
                        Page old = pageManager.find(dst.getId(), value);
                        if (old != null) pageManager.remove(old.getId());

                        // The local source path is read before setContainerId and setId reset the
                        // page; getLocalName is read again after create for the copy target.
                        String srcFileName = null;
                        if (page.isLocal()) {
                            srcFileName = page.getLocalName();
                        }
                        page.setContainerId(dst.getId());
                        // With the id cleared, create inserts a new record for dst and the src
                        // page record stays as it is.
                        page.setId(null);
                        pageManager.create(page);

                        if (srcFileName != null) {
                            try {
                                // Files.copy without options throws if the target exists. That
                                // IOException, like any other here, is only logged, and the new
                                // page record stays in place.
                                Files.copy(Paths.get(srcFileName), Paths.get(page.getLocalName()));
                            } catch (IOException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        }
    }

    public long countByUser(String owner) {
        return repository.countByOwner(owner);
    }

    public int countForModeration() {
        // countNeedModeration's Long result is narrowed to int.
        return repository.countNeedModeration().intValue();
    }

    private PageContainer createFromResource(PageContainerType type) {
        return createFromResource(type, null);
    }

    /**
     * With oldContainer given, its id, permission and owner are carried over; with null, the store
     * assigns a new id.
     */
    private PageContainer createFromResource(PageContainerType type, PageContainer oldContainer) {
        String category = type.getCategory().name().toLowerCase();
        String fileName = type.name().toLowerCase() + ".html";
        // The resource path joins the lowercased category and type names, e.g. type SMS resolves
        // to WEB-INF/cp/<category>/sms.html.
        Resource resource = appContext.getResource("WEB-INF/cp/" + category + "/" + fileName);
        PageContainer pageContainer = new PageContainer(type, true);
        if (oldContainer != null) {
            pageContainer.setId(oldContainer.getId());
            pageContainer.setPermission(oldContainer.getPermission());
            pageContainer.setOwner(oldContainer.getOwner());
        }
        // The name joins two localized messages with a space: the type's label and the default
        // suffix.
        pageContainer.setName(Messages.getString("pagecontainer.type." + type, null) + " " + Messages.getString("pagecontainer.default", null));
        // The container is saved before the page is built so getId is set for new
        // Page(pageContainer.getId()).
        create(pageContainer);
        // An unreadable resource leaves the stored container with no page and no parameters, and
        // it is still returned.
        if (resource.isReadable()) {
            try {
                byte[] b = IOUtils.toByteArray(resource.getURL());
                String contentType = this.getMediaType(fileName);
                Page page = new Page(pageContainer.getId());
                page.setName(fileName);
                page.setContentType(contentType);
                Map<String, String> parameters = new LinkedHashMap<>();
                // parseTemplate fills parameters while producing the page text; the LinkedHashMap
                // keeps the order in which names are found.
                String template = templatePageService.parseTemplate(new String(b, StandardCharsets.UTF_8), parameters);
                pageContainer.setRawParameters(parameters);
                page.setContent(template.getBytes(StandardCharsets.UTF_8));
                page.setSize(page.getContent().length);
                pageManager.create(page);
                // A second save stores the parsed parameters; failures after the first create are
                // only logged, so the returned container may lack them.
                update(pageContainer);
                log.debug("Created page from template: {}, parameters: {}", type.name().toLowerCase(), parameters.size());
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return pageContainer;
    }

    /**
     * Uses the same resource lookup and parsing as createFromResource but saves nothing and drops
     * the parameters; it returns an unsaved page with no container id, or null when the resource
     * is unreadable or parsing fails.
     */
    public Page createPageFromResource(PageContainerType type) {
        String category = type.getCategory().name().toLowerCase();
        String fileName = type.name().toLowerCase() + ".html";
        Resource resource = appContext.getResource("WEB-INF/cp/" + category + "/" + fileName);
        if (resource.isReadable()) {
            try {
                byte[] b = IOUtils.toByteArray(resource.getURL());
                Page page = new Page();
                page.setName(fileName);
                page.setContentType(this.getMediaType(fileName));
                Map<String, String> parameters = new LinkedHashMap<>();
                String template = templatePageService.parseTemplate(new String(b, StandardCharsets.UTF_8), parameters);
                page.setContent(template.getBytes(StandardCharsets.UTF_8));
                page.setSize(page.getContent().length);
                return page;
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return null;
    }


    /**
     * Parses the resource only to collect its parameter map; returns null when the resource is
     * unreadable or parsing fails.
     */
    public Map<String, String> createParametersFromResource(PageContainerType type) {
        String category = type.getCategory().name().toLowerCase();
        String fileName = type.name().toLowerCase() + ".html";
        Resource resource = appContext.getResource("WEB-INF/cp/" + category + "/" + fileName);
        if (resource.isReadable()) {
            try {
                byte[] b = IOUtils.toByteArray(resource.getURL());
                Map<String, String> parameters = new LinkedHashMap<>();
                templatePageService.parseTemplate(new String(b, StandardCharsets.UTF_8), parameters);
                return parameters;
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return null;
    }

    private String getMediaType(String fileName) {
        // CSS names are forced to text/plain; other names use the JDK's extension table, which
        // gives null for unknown extensions.
        if (fileName.endsWith(".css")) return "text/plain";
        return URLConnection.guessContentTypeFromName(fileName);
    }

    private boolean notCanLoadContainers(PageContainerType type) {
        // Only the DOMRU type is ever hidden; Brand.DOMRU.equals(...) also hides it when the
        // license brand is null.
        return type == PageContainerType.DOMRU && !Brand.DOMRU.equals(licenseManager.getBrand());
    }

    public void initEmptyDb() {
        // Seeding runs only when no container exists at all; a single existing container skips
        // both the defaults and the settings.
        if (getCount() == 0) {
            for (PageContainerType type : PageContainerType.values()) {
                // findDefault creates each missing default; a null result, a hidden DOMRU type, is
                // skipped.
                PageContainer defaultContainer = findDefault(type);
                if (defaultContainer != null) {
                    try {
                        // A thumbnail that is missing or fails is only logged, and the loop moves
                        // on with that container left without one.
                        byte[] thumbnail = thumbnailService.getThumbnail(defaultContainer);
                        if (thumbnail != null) {
                            defaultContainer.setThumbnail(thumbnail);
                            update(defaultContainer);
                        } else {
                            log.error("Failed generate thumbnail {}", type);
                        }
                    } catch (Exception e) {
                        log.error("Failed generate thumbnail {}. {}", type, e.getMessage());
                    }
                }
            }
            // This runs after the loop, so the SMS, REDIRECT and OVERLIMIT defaults already exist
            // and findDefault only reads them.
            createDefaultSettings();
        }
    }

    private void createDefaultSettings() {
        // Sets SMS authentication with the TEST provider and wires the default SMS, REDIRECT and
        // OVERLIMIT containers into the global settings.
        Settings settings = settingsManager.find();
        settings.getAuthParams().setMethod(AccessMethod.SMS);
        settings.getAuthParams().setSmsProvider(SmsProviders.TEST);
        PageContainer page = findDefault(PageContainerType.SMS);
        if (page != null) {
            settings.getAuthParams().setFormName(page.getId());
        }
        settings.getRedirectParams().setRedirectURL("http://portal.example");
        // FORM is only a starting value; the branches below set FORM with the redirect container,
        // or URL when none is available.
        settings.getRedirectParams().setMethod(RedirectParams.Method.FORM);

        page = findDefault(PageContainerType.REDIRECT);
        if (page != null) {
            settings.getRedirectParams().setFormName(page.getId());
            settings.getRedirectParams().setMethod(RedirectParams.Method.FORM);
        } else {
            settings.getRedirectParams().setMethod(RedirectParams.Method.URL);
        }
        page = findDefault(PageContainerType.OVERLIMIT);
        // With an overlimit form the action is BLOCK; without one it falls back to PASS.
        if (page != null) {
            settings.getLimitParams().setFormName(page.getId());
            settings.getLimitParams().setActionOver("BLOCK");
        } else {
            settings.getLimitParams().setActionOver("PASS");
        }
        settings.getLimitParams().setCheckSessLength(true);
        settings.getLimitParams().setSessLength(10);
        settings.setTestInterfaces(true);
        settings.setApiEnabled(false);

        // All changes are saved in one update at the end, so nothing is saved if an earlier step
        // throws.
        settingsManager.update(settings);
    }
}
