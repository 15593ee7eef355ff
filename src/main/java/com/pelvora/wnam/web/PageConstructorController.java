/*
 * Serves the web pages and AJAX endpoints for listing, editing, previewing, cloning, importing,
 * exporting and deleting page containers and the pages and files stored with them. Editing works
 * through the HTTP session. Opening the editor stores a PageContainerWrapper under the container
 * id, and preview, upload, source and style calls change only that wrapper. update or updateExpert
 * then merge it into the stored container, pages and thumbnail. At startup init sets the content
 * directory and starts a background thread that seeds an empty database and applies one-time page
 * upgrades under a Hazelcast lock. Access combines the user's role and template permission with
 * the container's permission and owner.
 */
package com.pelvora.wnam.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Category;
import com.pelvora.wnam.documents.ContainerPermission;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerDTO;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.PhoneType;
import com.pelvora.wnam.documents.UserTemplatePermission;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.services.Messages;
import com.pelvora.wnam.services.TemplatePageService;
import com.pelvora.wnam.services.ThumbnailService;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.web.dto.SelectedObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.HtmlUtils;

/**
 * Both path prefixes map to the same handlers, so every route below answers under /wnam and under
 * /lk alike.
 */
@Controller
@RequestMapping({ "/wnam", "/lk"})
public class PageConstructorController extends BaseController {
    @Autowired
    private PageContainerManager pageContainerManager;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private ThumbnailService thumbnailService;
    @Autowired
    private TemplatePageService templatePageService;
    @Autowired
    private WebInterfaceUserManager userManager;
    // Source of application parameters; init reads page_content_path from it.
    @Autowired
    private AppParameterManager env;
    @Autowired
    private CmdServiceLogManager cmdServiceLogManager;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private BClientManager bClientManager;
    // Checked by checkBranding to decide whether the branding feature is licensed.
    @Autowired
    private LicenseManager licenseManager;
    // Used only by init, which takes a map-based lock so that on a cluster just one node seeds and
    // upgrades the data.
    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;
    // Receives create, update and delete events; addUpdateAudit prepares containers for it by
    // dropping their thumbnails.
    @Autowired
    private AuditManager auditManager;

    // StringUtils.getFilename keeps the part after the last '/', so "img/logo.png" gives
    // "logo.png". It returns null for null input, which is why upload handlers check the result
    // before using it.
    private static String extractFileName(String filePath) {
        return StringUtils.getFilename(filePath);
    }

    // Runs once after injection. The static Page.CONTENT_PATH is set here, before any page content
    // is read or written. If the directory cannot be created, the error is only logged and startup
    // continues.
    @PostConstruct
    public void init() {
        Page.CONTENT_PATH = env.getProperty("page_content_path", "/home/wnam/content");

        try {
            Files.createDirectories(Paths.get(Page.CONTENT_PATH));
        } catch (IOException e) {
            log.error(e.toString());
        }
        // The seeding and upgrade work runs off the startup thread after a fixed delay. tryLock
        // does not wait. A node that fails to get the lock skips the whole step and does not
        // retry, leaving the work to the node that holds it. Every exception inside is logged and
        // swallowed.
        Thread initThread = new Thread(() -> {
            try {
                // ждем 10 секунд
                Thread.sleep(10000);
                IMap<Object, Object> lockMap = hazelcastInstance.getMap("lock_map");
                if (lockMap.tryLock("init_page_container")) {
                    try {
                        // Default containers are created only when the store holds none at all. A
                        // database with even one container is left as is.
                        if (pageContainerManager.getCount() == 0)
                            pageContainerManager.initEmptyDb();

                        upgrade();
                    } finally {
                        // The unlock sits in finally so that a failing upgrade does not leave the
                        // lock held for other nodes.
                        lockMap.unlock("init_page_container");
                    }
                }
            } catch (Exception e) {
                log.error(e.toString());
            }
        });
        initThread.start();
    }

    // Applies content rewrites to stored pages. Each pack is keyed by a marker string in
    // Settings.getUpgradepack() and is skipped once its marker is present. The marker is added and
    // saved only after the whole loop over pages ends. If the loop throws part way, the pack runs
    // again on the next start, so each rewrite is written so that a second run finds nothing left
    // to change.
    private void upgrade() {
        Settings settings = settingsManager.find();
        // пакет 3: текст брендинга, паттерн каптчи и апостроф в испанском тексте
        if (!settings.getUpgradepack().contains("3")) {
            int brandedCount = 0;
            int patternCount = 0;
            // Every page is decoded as UTF-8, edited as a string and written back only when some
            // rewrite matched. Pages with null content are skipped.
            for (Page page : pageManager.findAll()) {
                if (page.getContent() != null) {
                    String s = new String(page.getContent(), StandardCharsets.UTF_8);
                    // The container is looked up only to name it in debug logs. "-" stands in when
                    // the container no longer exists.
                    PageContainer pc = pageContainerManager.find(page.getContainerId());
                    String pcn = pc != null ? pc.getName() : "-";
                    boolean to_update = false;
                    // The test needs only the leading sentence of the old branding text. The
                    // replacement rewrites the full sentence, including its phone link, into a new
                    // sentence that carries a web link instead. Because the new text no longer
                    // contains the tested prefix, a rerun does not match it again.
                    if (s.contains("Единственная система Wi-Fi авторизации для установки на вашем сервере. Без облаков. В ваших руках. Хотите себе такую - звоните")) {
                        s = s.replace("Единственная система Wi-Fi авторизации для установки на вашем сервере. Без облаков. В ваших руках. Хотите себе такую - звоните в компанию \"Примерсофт\" <a href=\"tel:+70000000000\">+7 (000) 000-00-00</a>",
                                "WNAM. Единственная система Wi-Fi авторизации для установки на вашем сервере. Без облаков. В ваших руках. Хотите себе такую - обращайтесь в компанию <a href=\"http://www.vendor.example\">Примерсофт</a>");
                        log.debug("upgrade pack 3 page matched (branding): '{}' {}", pcn, page.getName());
                        to_update = true;
                        brandedCount++;
                    }

                    // In the page this is the attribute pattern="^\d{$(size)}$". After the
                    // replacement the page holds pattern="^&#92;d{$(size)}$", and an HTML parser
                    // decodes the entity back to a backslash inside the attribute.
                    if (s.contains("pattern=\"^\\d{$(size)}$\"")) {
                        // обратный слэш в паттерне каптчи заменяем на HTML-сущность
                        s = s.replace("pattern=\"^\\d{$(size)}$\"", "pattern=\"^&#92;d{$(size)}$\"");
                        log.debug("upgrade pack 3 page matched (pattern): '{}' {}", pcn, page.getName());
                        to_update = true;
                        patternCount++;
                    }

                    // добавляем апостроф после испанского текста, если его еще нет
                    if (s.contains("de conexión ha sido excedido") && !s.contains("de conexión ha sido excedido'")) {
                        s = s.replace("de conexión ha sido excedido", "de conexión ha sido excedido'");
                        log.debug("upgrade pack 3 page matched (overlimit_es): '{}' {}", pcn, page.getName());
                        to_update = true;
                    }

                    // Only pages that actually changed are written back, so untouched pages keep
                    // their stored state.
                    if (to_update) {
                        page.setContent(s.getBytes(StandardCharsets.UTF_8));
                        pageManager.update(page);
                    }
                }
            }
            // записываем в настройках, что Пакет обновлений 3 применен
            settings.getUpgradepack().add("3");
            // The settings are saved once per pack, after the marker is added.
            settingsManager.update(settings);
            log.debug("[upgrade pack 3] Upgrade of {}+{} items is done.", brandedCount, patternCount);
        }

        // меняем паттерн валидации ваучера
        if (!settings.getUpgradepack().contains("4")) {
            // Pack 4 runs after pack 3 within the same call, and it matches the entity form that
            // pack 3 produces. A digits-only voucher pattern becomes
            // [A-Z0-9-]{$(voucher-length)}$, which also accepts upper-case letters and hyphens.
            int voucherCount = 0;
            for (Page page : pageManager.findAll()) {
                if (page.getContent() != null) {
                    String s = new String(page.getContent(), StandardCharsets.UTF_8);
                    PageContainer pc = pageContainerManager.find(page.getContainerId());
                    String pcn = pc != null ? pc.getName() : "-";
                    if (s.contains("pattern=\"^&#92;d{$(voucher-length)}$\"")) {
                        s = s.replace("pattern=\"^&#92;d{$(voucher-length)}$\"", "pattern=\"[A-Z0-9-]{$(voucher-length)}$\"");
                        log.debug("upgrade pack 4 page matched (voucher pattern): '{}' {}", pcn, page.getName());
                        page.setContent(s.getBytes(StandardCharsets.UTF_8));
                        pageManager.update(page);
                        voucherCount++;
                    }
                }
            }
            // записываем в настройках, что Пакет обновлений 4 применен
            settings.getUpgradepack().add("4");
            settingsManager.update(settings);
            log.debug("[upgrade pack 4] Upgrade of {} items is done.", voucherCount);
        }

        // добавление апострофа после испанского текста о превышении длины
        if (!settings.getUpgradepack().contains("5")) {
            // Pack 5 overlaps with the third rewrite of pack 3. Where pack 3 already appended the
            // apostrophe, the page contains "de longitud de conexión ha sido excedido'", the guard
            // fails and the page is left unchanged.
            int overlimitCount = 0;
            for (Page page : pageManager.findAll()) {
                if (page.getContent() != null) {
                    String s = new String(page.getContent(), StandardCharsets.UTF_8);
                    PageContainer pc = pageContainerManager.find(page.getContainerId());
                    String pcn = pc != null ? pc.getName() : "-";
                    boolean to_update = false;

                    if (s.contains("de longitud de conexión ha sido excedido") && !s.contains("de longitud de conexión ha sido excedido'")) {
                        s = s.replace("de longitud de conexión ha sido excedido", "de longitud de conexión ha sido excedido'");
                        log.debug("upgrade pack 5 page matched (overlimit_es): '{}' {}", pcn, page.getName());
                        to_update = true;
                        overlimitCount++;
                    }

                    if (to_update) {
                        page.setContent(s.getBytes(StandardCharsets.UTF_8));
                        pageManager.update(page);
                    }
                }
            }

            // записываем в настройках, что Пакет обновлений 5 применен
            settings.getUpgradepack().add("5");
            settingsManager.update(settings);
            log.debug("[upgrade pack 5] Upgrade of {} items is done.", overlimitCount);
        }
    }

    // Renders the container list for one category. Site owners need a template permission other
    // than DENY. A client manager sees only its business client's containers, and any owner it
    // passes is dropped. A site owner who names no owner is limited to its own login. With
    // archieved absent, only containers that are not archived are listed.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor")
    public String get(HttpServletRequest request, ModelMap model,
                      @RequestParam(defaultValue = "AUTH") String category,
                      @RequestParam(required = false) String owner,
                      @RequestParam(required = false) Boolean forModeration,
                      @RequestParam(required = false) Boolean archieved
    ) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
        if (principal.getRole().isSiteOwner() && (principal.getTemplatePermission() == null || principal.getTemplatePermission() == UserTemplatePermission.DENY))
            throw new WnamException(WnamException.ACCESS_DENIED);

        String bclient = null;
        if (principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) {
            bclient = principal.getBclient();
            owner = null;
        } else if (StringUtils.isEmpty(owner) && principal.getRole().isSiteOwner()) {
            owner = principal.getLogin();
        }

        HttpSession session = request.getSession();
        // The category is matched case-insensitively against the enum. An unknown name throws
        // IllegalArgumentException instead of falling back to a default.
        Category cat = Category.valueOf(category.toUpperCase());

        List<PageContainer> containers = findByCategory(cat, request, owner, bclient);

        // очищаем редактируемые шаблоны в сессии
        for (PageContainer ctr : containers) {
            ctr.setName(HtmlUtils.htmlEscape(ctr.getName()));
            session.removeAttribute(ctr.getId());
        }

        // The moderation filter runs first, then the archive filter. With forModeration=true and
        // archieved=true, only archived containers that await moderation remain.
        containers = findForModeration(forModeration, containers);
        boolean isArc = (archieved != null && archieved);
        List<PageContainer> list = new ArrayList<>();
        for (PageContainer pc : containers) {
            if (isArc == pc.isArchieved())
                list.add(pc);
        }
        containers = list;

        model.addAttribute("category", cat);
        model.addAttribute("categories", Category.values());
        model.addAttribute("containers", containers);
        model.addAttribute("owner", owner == null ? "" : owner);
        model.addAttribute("forModeration", forModeration != null && forModeration);
        model.addAttribute("archieved", archieved);

        // Fills the owner selector with users of the four roles that can own templates.
        model.addAttribute("owners", userManager.findByRoles(Arrays.asList(WebInterfaceUser.Role.ADVAGENT.name(), WebInterfaceUser.Role.ADVERTISER.name(), WebInterfaceUser.Role.SITEOWNER.name(), WebInterfaceUser.Role.CLIENTMANAGER.name())));

        return "pageconstructor";
    }

    // Opens the simple editor. sessionId is a token chosen by the client. If the session already
    // holds a wrapper with the same token, unsaved edits carry over, as on a reload. A different
    // token replaces the wrapper with one built from stored data. The permission check for site
    // owners runs only when a new wrapper is built.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor_edit")
    public String editPageContainer(HttpServletRequest request,
                                    ModelMap model,
                                    @RequestParam String containerId,
                                    @RequestParam String sessionId,
                                    @RequestParam(value = "lang", required = false) String lang,
                                    @RequestParam(required = false) String owner,
                                    @RequestParam(required = false) String backUrl) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
        checkSiteOwnerPermission(principal);

        HttpSession session = request.getSession();
        PageContainerWrapper pageContainerWrapper = (PageContainerWrapper) session.getAttribute(containerId);
        if (pageContainerWrapper != null && !sessionId.equals(pageContainerWrapper.getSessionId())) {
            session.removeAttribute(containerId);
            pageContainerWrapper = null;
        }

        PageContainer pageContainer;

        if (pageContainerWrapper == null) {
            pageContainer = getPageContainer(containerId);
            // && binds tighter than ||. A site owner is refused a PERMIT_ADMIN container, and also
            // a PERMIT_USER container owned by another login.
            if (principal.getRole().isSiteOwner() && (pageContainer.getPermission() == ContainerPermission.PERMIT_ADMIN || pageContainer.getPermission() == ContainerPermission.PERMIT_USER && !principal.getLogin().equals(pageContainer.getOwner())))
                throw new WnamException(WnamException.ACCESS_DENIED);

            pageContainerWrapper = new PageContainerWrapper(pageContainer, sessionId);
            session.setAttribute(containerId, pageContainerWrapper);
        } else {
            pageContainer = pageContainerWrapper.getPageContainer();
        }

        // The language is set on the wrapper's container. Later calls that read getLang(), such as
        // savePageSource, use the language last opened.
        pageContainer.setLang(lang);

        // For every simple-mode type, lists the containers the edited container's owner can see,
        // grouped by category. LinkedHashMap keeps the categories in the order the enum first
        // yields them. The container being edited is removed from its own type's list through
        // List.remove, so the removal depends on PageContainer's equals.
        Map<Category, List<PageContainer>> containers = new LinkedHashMap<>();
        for (PageContainerType type : PageContainerType.values()) {
            if (type.isSimpleMode()) {
                if (!containers.containsKey(type.getCategory())) {
                    containers.put(type.getCategory(), new ArrayList<>());
                }
                List<PageContainer> list = findByType(request, pageContainer.getOwner(), type);
                if (type == pageContainer.getType())
                    list.remove(pageContainer); // себя исключаем
                containers.get(type.getCategory()).addAll(list);
            }
        }

        model.addAttribute("sessionId", sessionId);
        model.addAttribute("container", pageContainer);
        model.addAttribute("containers", containers);
        model.addAttribute("owner", owner == null ? "" : owner);
        model.addAttribute("parameters", pageContainer.getLangParameters(lang));
        model.addAttribute("languages", PageContainer.LANGUAGES);
        model.addAttribute("phoneTypes", PhoneType.values());
        model.addAttribute("selectedPhone", principal.getPhoneType());
        // The device sizes go to the view as a JSON string built by getPhonesJson.
        model.addAttribute("devices", getPhonesJson());
        model.addAttribute("backUrl", backUrl == null ? "" : backUrl);
        if (lang != null && !lang.isEmpty())
            model.addAttribute("lang", lang);

        return "pageconstructor_edit";
    }

    // Builds a JSON object keyed by PhoneType name. Each value has "width" and "height"
    // properties, which Jackson reads through Size's getters; the numbers are turned into strings
    // by concatenating them with "". A serialization failure is logged, and the view gets "{}".
    private String getPhonesJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Size> devices = new HashMap<>();
        for (PhoneType phoneType : PhoneType.values()) {
            devices.put(phoneType.name(), new Size("" + phoneType.getWidth(), "" + phoneType.getHeight()));
        }
        try {
            return objectMapper.writeValueAsString(devices);
        } catch (JsonProcessingException e) {
            log.error(e.toString());
            return "{}";
        }
    }

    // Drops the session editing state for one container, discarding any unsaved edits. Nothing in
    // the store changes.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/close")
    @ResponseBody
    public void closePageContainer(HttpServletRequest request, @RequestParam String containerId) {
        request.getSession().removeAttribute(containerId);
    }

    // Returns the stored PNG bytes. When no thumbnail has been generated, the body is null with
    // status 200. A missing container raises WnamException.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/{containerId}/thumbnail")
    public ResponseEntity<byte[]> getThumbnail(@PathVariable String containerId) throws Exception {
        PageContainer pageContainer = pageContainerManager.find(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);

        return new ResponseEntity<>(pageContainer.getThumbnail(), responseHeaders, HttpStatus.OK);
    }

    // Returns the container as loaded by findParameters. An unknown id yields a null body.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/{containerId}")
    @ResponseBody
    public PageContainer getContainer(@PathVariable String containerId) {
        return pageContainerManager.findParameters(containerId);
    }

    // The type name is upper-cased before the enum lookup, so "auth" and "AUTH" match the same
    // type. Unknown names throw.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/default/{type}")
    @ResponseBody
    public PageContainer getDefaultContainer(@PathVariable String type) {
        return pageContainerManager.findDefault(PageContainerType.valueOf(type.toUpperCase()));
    }

    // Saves the simple editor's state. The form binds id, lang, parameters and the moderation and
    // archive flags into pageContainer. The session wrapper supplies the edited parameters, an
    // optional replacement HTML page and files uploaded during preview. Default containers may be
    // changed only by ADMIN and PORTAL. The stored container is merged, unreferenced internal
    // files are pruned, moderation is applied, and then the container is saved, audited, given a
    // new thumbnail and saved again.
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor")
    @ResponseBody
    public void update(PageContainer pageContainer,
                       MultipartHttpServletRequest request) throws Exception {
        String language = getLanguage(request);
        WebInterfaceUser user = getWebInterfaceUser();
        checkSiteOwnerPermission(user);

        HttpSession session = request.getSession();

        PageContainer oldPageContainer = pageContainerManager.find(pageContainer.getId());
        if (oldPageContainer == null)
            throw new WnamException("Контейнер не найден");

        if (oldPageContainer.isDef() && !WebInterfaceUser.Role.ADMIN.equals(user.getRole()) && !WebInterfaceUser.Role.PORTAL.equals(user.getRole()))
            throw new WnamException("Недостаточно прав для редактирования шаблона");

        // отслеживаем изменения
        NamedDocument old = oldPageContainer.clone();

        PageContainerWrapper pageContainerWrapper = getPageContainerWrapper(pageContainer.getId(), session);

        // обновляем данные
        oldPageContainer.getParameters().putAll(pageContainerWrapper.getPageContainer().getParameters());
        oldPageContainer.addLangParameters(pageContainerWrapper.getPageContainer().getLangParameters());

        // обновляем страницу
        if (pageContainerWrapper.getHtmlPage() != null) {
            Page page = pageContainerWrapper.getHtmlPage();
            Page oldPage = pageManager.find(pageContainer.getId(), page.getName());
            if (oldPage != null)
                page.setId(oldPage.getId());
            checkBranding(page);
            pageManager.update(page);
        }

        // добавляем новые файлы
        Map<String, Page> files = pageContainerWrapper.getFiles();
        // Parts named "file_<key>" carry uploads. The part name without "file_" becomes the
        // parameter key, and the upload's own name becomes the page name. For example, part
        // "file_logo" carrying "img.png" stores page "img.png" and sets parameter logo=img.png.
        for (String name : request.getFileMap().keySet()) {
            if (name.startsWith("file_")) {
                MultipartFile file = request.getFileMap().get(name);
                String fileName = extractFileName(file.getOriginalFilename());
                if (!StringUtils.isEmpty(fileName)) {
                    name = name.substring(5);
                    Page page = pageManager.find(pageContainer.getId(), fileName);
                    if (page == null) {
                        page = new Page(pageContainer.getId());
                        page.setName(fileName);
                    } else {
                        // A stored page with this name may be overwritten only if it is internal.
                        // An external file of the same name blocks the upload.
                        checkUniqueInternalFile(page);
                    }
                    page.setInternal(true);
                    page.setContentType(file.getContentType());
                    page.loadContent(file.getInputStream());
                    pageManager.update(page);

                    // The upload is now stored, so the copy that savePreview left in the wrapper
                    // is dropped and is not written again below.
                    files.remove(fileName);

                    pageContainer.getParameters().put(name, fileName);
                }
            }
        }

        // Files uploaded during preview and not re-sent here are stored only if no page of that
        // name exists yet.
        for (Page page : files.values()) {
            Page oldPage = pageManager.find(pageContainer.getId(), page.getName());
            if (oldPage == null)
                pageManager.update(page);
        }

        String lang = pageContainer.getLang();
        // The form's parameters are stored under the current language. Their values then form the
        // set of file names still referenced. Every internal page of the container whose name is
        // not in that set is deleted. The prune must follow the merge, or files uploaded in this
        // request would be removed.
        oldPageContainer.putLangParameters(lang, pageContainer.getParameters());
        Set<String> pageNames = oldPageContainer.getAllParametersValues();
        for (Page page : pageManager.findInternal(pageContainer.getId())) {
            if (!pageNames.contains(page.getName())) {
                pageManager.remove(page);
            }
        }

        CmdServiceLog cmdServiceLog = null;

        // проверка на модерацию
        if (user.getRole() == WebInterfaceUser.Role.ADMIN || user.getRole() == WebInterfaceUser.Role.PORTAL) {
            if (pageContainer.getNeedModeration() != null && pageContainer.getNeedModeration() != oldPageContainer.isNeedModeration()) {
                oldPageContainer.setNeedModeration(pageContainer.getNeedModeration());
                String date = DateUtils.getDateTimeFormat().format(new Date());
                oldPageContainer.setModerator(date + " " + user.getId());

                // записываем событие модерации
                Properties mod_p = new Properties();
                mod_p.setProperty("Page", oldPageContainer.getName());
                mod_p.setProperty("Operation", oldPageContainer.getNeedModeration() ? "Reset" : "Pass");
                mod_p.setProperty("PageOwner", oldPageContainer.getOwner() == null ? "" : oldPageContainer.getOwner());
                mod_p.setProperty("PageType", Messages.getString("pagecontainer.type." + oldPageContainer.getType(), language));
                mod_p.setProperty("User", user.getId());
                cmdServiceLog = new CmdServiceLog("MODERATION", mod_p);
            }
        } else {
            // For other users with templatesModeration set, any save puts the container back into
            // moderation.
            if (user.getTemplatesModeration() != null && user.getTemplatesModeration()) {
                // редактирование шаблона приводит к необходимости проверки
                oldPageContainer.setNeedModeration(true);
            }
        }

        oldPageContainer.setArchieved(pageContainer.getArchieved());

        // The first update stores the merged data before the preview address is rendered into a
        // thumbnail. The second update stores the thumbnail. addUpdateAudit clears the thumbnail
        // in memory between the two saves, so the second update needs the new image set just
        // before it.
        pageContainerManager.update(oldPageContainer);
        addUpdateAudit(user, old, oldPageContainer);

        if (cmdServiceLog != null)
            cmdServiceLogManager.create(cmdServiceLog);

        oldPageContainer.setLang(lang);
        byte[] thumbnail = generateThumbnail(request, oldPageContainer);
        oldPageContainer.setThumbnail(thumbnail);
        pageContainerManager.update(oldPageContainer);

        // A fresh wrapper around the saved container replaces the old one. It keeps the client
        // token but drops the pending HTML page and preview files, which are now stored.
        session.setAttribute(pageContainer.getId(), new PageContainerWrapper(oldPageContainer, pageContainerWrapper.getSessionId()));
    }


    // Saves the expert editor's state. Parameters are not merged; only the session's HTML page,
    // the moderation flag and the archive flag are applied. Callers must be ADMIN, PORTAL or hold
    // the EXPERT template permission. Default containers remain limited to ADMIN and PORTAL.
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor/expert/{containerId}")
    @ResponseBody
    public void updateExpert(@PathVariable String containerId, HttpServletRequest request) throws Exception {
        String language = getLanguage(request);
        WebInterfaceUser user = getWebInterfaceUser();

        if (user.getRole() != WebInterfaceUser.Role.ADMIN && user.getRole() != WebInterfaceUser.Role.PORTAL && user.getTemplatePermission() != UserTemplatePermission.EXPERT)
            throw new WnamException(WnamException.ACCESS_DENIED);

        HttpSession session = request.getSession();

        PageContainer pageContainer = pageContainerManager.find(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");

        if (pageContainer.isDef() && !WebInterfaceUser.Role.ADMIN.equals(user.getRole()) && !WebInterfaceUser.Role.PORTAL.equals(user.getRole()))
            throw new WnamException("Недостаточно прав для редактирования шаблона");

        NamedDocument old = pageContainer.clone();

        // обновляем страницу
        PageContainerWrapper pageContainerWrapper = getPageContainerWrapper(containerId, session);
        if (pageContainerWrapper.getHtmlPage() != null) {
            Page page = pageContainerWrapper.getHtmlPage();
            Page oldPage = pageManager.find(containerId, page.getName());
            if (oldPage != null)
                page.setId(oldPage.getId());
            checkBranding(page);
            pageManager.update(page);
        }

        CmdServiceLog cmdServiceLog = null;

        // проверка на модерацию
        if (user.getRole() == WebInterfaceUser.Role.ADMIN || user.getRole() == WebInterfaceUser.Role.PORTAL) {
            // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false.
            // A missing parameter leaves the flag untouched, while "false" or any other present
            // value can clear it.
            String nm = request.getParameter("needModeration");
            boolean needModeration = Boolean.parseBoolean(nm);
            if (nm != null && needModeration != pageContainer.isNeedModeration()) {
                pageContainer.setNeedModeration(needModeration);
                String date = DateUtils.getDateTimeFormat().format(new Date());
                pageContainer.setModerator(date + " " + user.getId());

                // записываем событие модерации
                Properties mod_p = new Properties();
                mod_p.setProperty("Page", pageContainer.getName());
                mod_p.setProperty("Operation", pageContainer.getNeedModeration() ? "Reset" : "Pass");
                mod_p.setProperty("PageOwner", pageContainer.getOwner() == null ? "" : pageContainer.getOwner());
                mod_p.setProperty("PageType", Messages.getString("pagecontainer.type." + pageContainer.getType(), language));
                mod_p.setProperty("User", user.getId());
                cmdServiceLog = new CmdServiceLog("MODERATION", mod_p);
            }
        } else {
            if (user.getTemplatesModeration() != null && user.getTemplatesModeration()) {
                // редактирование шаблона приводит к необходимости проверки
                pageContainer.setNeedModeration(true);
            }
        }

        // The archive flag changes only when the parameter is present.
        String arc = request.getParameter("archieved");
        if (arc != null) {
            pageContainer.setArchieved(Boolean.parseBoolean(arc));
        }

        pageContainerManager.update(pageContainer);
        addUpdateAudit(user, old, pageContainer);

        if (cmdServiceLog != null)
            cmdServiceLogManager.create(cmdServiceLog);

        // As in update, the thumbnail is rendered after the first save and stored by a second one.
        byte[] thumbnail = generateThumbnail(request, pageContainer);
        pageContainer.setThumbnail(thumbnail);

        pageContainerManager.update(pageContainer);

        session.setAttribute(containerId, new PageContainerWrapper(pageContainer, pageContainerWrapper.getSessionId()));
    }

    // Both thumbnails are cleared so the audit comparison does not carry image bytes. This also
    // clears the thumbnail of the container object passed in. Callers that save it afterwards
    // either save before this call, as updateName does, or regenerate the image, as update does.
    private void addUpdateAudit(WebInterfaceUser user, NamedDocument old, PageContainer pageContainer) {
        ((PageContainer) old).setThumbnail(null);
        pageContainer.setThumbnail(null);
        auditManager.updateEvent(user, old, pageContainer);
    }

    // When the "branding" license feature is off, each page must pass Page.isBranded. The
    // exception stops the calling save before the page is written.
    private void checkBranding(Page page) throws WnamException {
        if (!licenseManager.isEnabled("branding") && !page.isBranded()) {
            log.warn("Branding violated for page: '{}'", page.getName());
            throw new WnamException("Branding violated for page");
        }
    }

    // Lets an upload reuse an existing name only when that page is internal, meaning referenced
    // from parameters. A name taken by a file added through addFile is refused.
    private void checkUniqueInternalFile(Page page) throws WnamException {
        if (!page.isInternal())
            throw new WnamException("Файл с именем " + page.getName() + " уже загружен. Переименуйте файл.");
    }

    // Renames a container. For a default container, users other than ADMIN and PORTAL get a silent
    // return with no error. Nothing is written or audited when the new name equals the old one.
    // Objects.equals also handles a null name.
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor/{containerId}/updateName")
    @ResponseBody
    public void updateName(@PathVariable String containerId, @RequestParam("value") String name) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        checkSiteOwnerPermission(user);

        PageContainer pageContainer = pageContainerManager.find(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");

        if (pageContainer.isDef() && !WebInterfaceUser.Role.ADMIN.equals(user.getRole()) && !WebInterfaceUser.Role.PORTAL.equals(user.getRole()))
            return;

        if (!Objects.equals(pageContainer.getName(), name)) {
            // отслеживаем изменения
            NamedDocument old = pageContainer.clone();
            // изменяем только в том случае, если что-то изменили
            pageContainer.setName(name);
            pageContainerManager.update(pageContainer);
            addUpdateAudit(user, old, pageContainer);
        }
    }

    // Sets a container's permission and possibly its owner. The permission name is parsed before
    // the lookup, so an unknown name fails first. PERMIT_USER requires an owner. The exception is
    // thrown after the in-memory change but before update, so nothing is stored.
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor/{containerId}/updatePermission")
    @ResponseBody
    public void updatePermission(@PathVariable String containerId, @RequestParam("value") String permissionName, @RequestParam(value = "owner", required = false) String owner) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        checkSiteOwnerPermission(user);

        ContainerPermission permission = ContainerPermission.valueOf(permissionName.toUpperCase());

        // установка прав на шаблон
        PageContainer pageContainer = pageContainerManager.find(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");

        if (pageContainer.isDef() && !WebInterfaceUser.Role.ADMIN.equals(user.getRole()) && !WebInterfaceUser.Role.PORTAL.equals(user.getRole()))
            return;

        // отслеживаем изменения
        NamedDocument old = pageContainer.clone();

        pageContainer.setPermission(permission);
        if (permission == ContainerPermission.PERMIT_USER && StringUtils.isEmpty(owner))
            throw new WnamException("Не задан владелец шаблона");

        // The limit applies only when the owner changes. A null or zero limit means no limit. For
        // example, with a limit of 3 and 3 containers already owned, the transfer is refused.
        if (owner != null && owner.length() > 0 && !owner.equals(pageContainer.getOwner())) {
            WebInterfaceUser ownerUser = userManager.find(owner);
            if (ownerUser.getTemplatesLimit() != null && ownerUser.getTemplatesLimit() > 0) {
                long count = pageContainerManager.countByUser(owner);
                if (count >= ownerUser.getTemplatesLimit())
                    throw new WnamException("Количество шаблонов для пользователя " + owner + " превышает доступный лимит");
            }
            pageContainer.setOwner(owner);
        }
        pageContainerManager.update(pageContainer);
        addUpdateAudit(user, old, pageContainer);
    }

    // clone
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor/{containerId}/clone")
    @ResponseBody
    public void cloneContainer(@PathVariable String containerId) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        checkSiteOwnerPermission(user);

        PageContainer pageContainer = pageContainerManager.find(containerId);
        if (pageContainer == null)
            throw new WnamException("Шаблон не найден");

        PageContainer cloneContainer = new PageContainer(pageContainer);

        if (user.getRole() != WebInterfaceUser.Role.ADMIN) {
            if (user.getTemplatesLimit() != null && user.getTemplatesLimit() > 0) {
                long count = pageContainerManager.countByUser(user.getId());
                if (count >= user.getTemplatesLimit())
                    throw new WnamException("Количество шаблонов превышает доступный лимит");
            }
            cloneContainer.setPermission(ContainerPermission.PERMIT_USER);
            cloneContainer.setOwner(user.getLogin());
            if (user.getTemplatesModeration() != null && user.getTemplatesModeration()) {
                cloneContainer.setNeedModeration(true);
            }
            if (user.getRole() == WebInterfaceUser.Role.CLIENTMANAGER)
                cloneContainer.setBclient(user.getBclient());
        }

        // The container is created first; pages are then copied from the source id to the clone's
        // id and the creation is audited.
        pageContainerManager.create(cloneContainer);

        pageManager.clonePages(pageContainer.getId(), cloneContainer.getId());

        auditManager.createEvent(user, cloneContainer);
    }

    // copy style
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/copy_style")
    @ResponseBody
    public void copyStyle(@RequestParam String destId, @RequestParam String srcId, @RequestParam(required = false) String params, HttpServletRequest request) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        checkSiteOwnerPermission(user);

        HttpSession session = request.getSession();

        PageContainer srcContainer = pageContainerManager.find(srcId);
        if (srcContainer == null)
            throw new WnamException("Контейнер не найден");

        PageContainerWrapper pageContainerWrapper = getPageContainerWrapper(destId, session);
        PageContainer pageContainer = pageContainerWrapper.getPageContainer();
        Set<String> parameters = new HashSet<>();
        if (params != null && !params.isEmpty()) {
            for (String s : params.split(",")) {
                if (!s.trim().isEmpty())
                    parameters.add(s.trim());
            }
        } else {
            parameters.addAll(pageContainer.getParameters().keySet());
        }
        pageContainerManager.copyParameters(parameters, pageContainer, srcContainer);
    }

    // Fetches the editing state that pageconstructor_edit stored. Every caller therefore needs an
    // open editor for that container in the same HTTP session, or it fails with WnamException.
    private PageContainerWrapper getPageContainerWrapper(String containerId, HttpSession session) throws WnamException {
        PageContainerWrapper pageContainerWrapper = (PageContainerWrapper) session.getAttribute(containerId);
        if (pageContainerWrapper == null)
            throw new WnamException("Не найдена сессия редактирования контейнера");
        return pageContainerWrapper;
    }

    // Renders one file of a container for preview, including the thumbnail renderer's requests.
    // Parameters bound from the request are written into the session wrapper's container, or into
    // a freshly loaded one, under lang. A file is looked up first among unsaved session files and
    // then in the store. When nothing matches, the body is null with status 200.
    @GetMapping("/preview/{containerId}/{pageName:.+}")
    public ResponseEntity<?> getPage(PageContainer container, @PathVariable String containerId, @PathVariable String pageName, @RequestParam(required = false) String lang, @RequestParam(required = false) String activePhase, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();

        PageContainerWrapper pageContainerWrapper = (PageContainerWrapper) session.getAttribute(containerId);

        byte[] content = null;
        Page page = null;
        PageContainer pageContainer;

        if (pageContainerWrapper != null) {
            pageContainer = pageContainerWrapper.getPageContainer();
            page = pageContainerWrapper.findFile(pageName);
        } else {
            pageContainer = getPageContainer(containerId);
        }

        pageContainer.putLangParameters(lang, container.getParameters());

        HttpHeaders responseHeaders = new HttpHeaders();

        // generateThumbnail appends the page name by string concatenation, so a container without
        // a page name produces the name "null". Here that name skips the store lookup.
        if (page == null && !"null".equals(pageName)) {
            page = pageManager.find(containerId, pageName);
        }
        if (page != null) {
            responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));
            content = page.getContent();
            // Pages without content in memory, or marked local, are streamed directly to the
            // servlet response, and an empty entity is returned.
            if (content == null || page.isLocal()) {
                page.writeContent(request, response);
                return new ResponseEntity<>(HttpStatus.OK);
            }

            // HTML is filled from the language's parameters plus containerId. Buttons get
            // onclick='return false;' so the preview cannot submit. Runtime placeholders get
            // sample values. activePhase "2" shows a fixed sample phone number, and "3" sets
            // $(voucher-error) to a single space so it is not empty. $(size) becomes 4, with
            // "1234" as the matching sample.
            if ("text/html".equals(page.getContentType())) {
                Map<String, String> parameters = pageContainer.getLangParameters(lang);
                parameters.put("containerId", pageContainer.getId());
                String template = templatePageService.prepareTemplate(new String(content, StandardCharsets.UTF_8), parameters);
                template = template.replace("<button", "<button onclick='return false;' ");
                template = template.replace("$(error)", "");
                template = template.replace("$(phone)", (activePhase != null && activePhase.equals("2")) ? "79091111111" : "");
                template = template.replace("$(voucher-error)", (activePhase != null && activePhase.equals("3")) ? " " : "");
                template = template.replace("$(size)", "4");
                template = template.replace("$(size-format)", "1234");
                template = template.replace("$(quizName)", "Опрос");
                template = template.replace("$(fio)", "");
                template = template.replace("$(email)", "");
                template = template.replace("$(like_url)", "");
                content = template.getBytes(StandardCharsets.UTF_8);
            }
        }
        return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
    }

    // Applies form parameters and uploaded files to the session wrapper only; nothing is stored.
    // Uploads go into the wrapper's pending files, and their parameter keys are set after the text
    // parameters, so a file value wins over a text value of the same key. The response holds the
    // parameters parsed from the page template, or, when no page exists, the wrapper's parameters
    // for the language.
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor/preview", consumes = "multipart/form-data")
    @ResponseBody
    public Map<String, String> savePreview(PageContainer container, MultipartHttpServletRequest request) throws IOException, WnamException {
        getWebInterfaceUser();

        String lang = container.getLang();

        HttpSession session = request.getSession();

        PageContainer pageContainer = pageContainerManager.findParameters(container.getId());

        PageContainerWrapper pageContainerWrapper = getPageContainerWrapper(container.getId(), session);

        pageContainerWrapper.getPageContainer().putLangParameters(lang, container.getParameters());

        Map<String, String> paramMap = new HashMap<>();
        for (String name : request.getFileMap().keySet()) {
            if (name.startsWith("file_")) {
                MultipartFile file = request.getFileMap().get(name);
                String fileName = extractFileName(file.getOriginalFilename());
                if (!StringUtils.isEmpty(fileName)) {
                    name = name.substring(5);
                    // A stored external file with the same name blocks the upload, just as in
                    // update.
                    Page oldPage = pageManager.find(container.getId(), fileName);
                    if (oldPage != null) {
                        checkUniqueInternalFile(oldPage);
                    }
                    Page page = new Page(container.getId());
                    page.setInternal(true);
                    page.setName(fileName);
                    page.setContentType(file.getContentType());
                    page.loadContent(file.getInputStream());
                    pageContainerWrapper.getFiles().put(fileName, page);
                    paramMap.put(name, fileName);
                }
            }
        }
        pageContainerWrapper.getPageContainer().putLangParameters(lang, paramMap);

        Page page;

        // An HTML page edited in the session takes precedence over the stored one.
        // getContainerParameters also rewrites the chosen page's content in memory, which for the
        // session page changes the editing state.
        if (pageContainerWrapper.getHtmlPage() != null) {
            page = pageContainerWrapper.getHtmlPage();
        } else {
            page = pageManager.find(pageContainer.getId(), pageContainer.getPageName());
        }

        Map<String, String> parameters;

        if (page != null) {
            parameters = new HashMap<>();
            parameters = getContainerParameters(lang, parameters, page);
        } else {
            parameters = pageContainerWrapper.getPageContainer().getLangParameters(lang);
        }

        return parameters;
    }

    // Puts edited HTML source into the session as the container's main page, under the container's
    // page name, without storing it. Site owners need the EXPERT permission. The returned
    // parameters are parsed from the source for the wrapper's current language. The wrapper's page
    // then holds the parsed template, not the raw source.
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor/pagesource/{containerId}")
    @ResponseBody
    public Map<String, String> savePageSource(@PathVariable String containerId, @RequestParam String source, HttpServletRequest request) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();

        if (user.getRole().isSiteOwner() && user.getTemplatePermission() != UserTemplatePermission.EXPERT)
            throw new WnamException(WnamException.ACCESS_DENIED);

        HttpSession session = request.getSession();

        PageContainer container = getPageContainer(containerId);

        PageContainerWrapper pageContainerWrapper = getPageContainerWrapper(containerId, session);

        Page page = new Page(containerId);
        page.setName(container.getPageName());
        page.setContent(source.getBytes(StandardCharsets.UTF_8));
        page.setContentType("text/html");
        page.setSize(page.getContent().length);
        pageContainerWrapper.setHtmlPage(page);

        String lang = pageContainerWrapper.getPageContainer().getLang();

        Map<String, String> parameters = new HashMap<>();
        parameters = getContainerParameters(lang, parameters, page);

        return parameters;
    }

    // Lists only the files added through addFile, after confirming that the container exists.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/{containerId}/files")
    @ResponseBody
    public List<Page> getFiles(@PathVariable String containerId) throws Exception {
        PageContainer pageContainer = pageContainerManager.findParameters(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");
        return pageManager.findExternal(containerId);
    }

    // Returns the HTML page being edited in the session if there is one, and otherwise the stored
    // main page. A missing page raises WnamException instead of returning an empty body.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/{containerId}/page")
    public ResponseEntity<byte[]> getPageSource(@PathVariable String containerId, HttpServletRequest request) throws Exception {
        getWebInterfaceUser(); // Надо быть как минимум авторизованным в веб-интерфейсе

        PageContainer pageContainer = pageContainerManager.findParameters(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");
        Page page = null;
        PageContainerWrapper pageContainerWrapper = (PageContainerWrapper) request.getSession().getAttribute(containerId);
        if (pageContainerWrapper != null)
            page = pageContainerWrapper.getHtmlPage();
        if (page == null) {
            page = pageManager.find(containerId, pageContainer.getPageName());
            if (page == null)
                throw new WnamException("Страница не найдена");
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));
        responseHeaders.setAcceptCharset(Collections.singletonList(StandardCharsets.UTF_8));
        return new ResponseEntity<>(page.getContent(), responseHeaders, HttpStatus.OK);
    }

    // A default container is not removed but recreated from defaults. This is recorded as a delete
    // event followed by a create event, and a new thumbnail is generated. Other containers are
    // removed. An unknown id does nothing. The session editing state is cleared in every case.
    @RequestMapping(method = RequestMethod.DELETE, value = "/pageconstructor/{containerId}")
    @ResponseBody
    public void delete(@PathVariable String containerId, HttpServletRequest request) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        checkSiteOwnerPermission(user);

        PageContainer container = pageContainerManager.find(containerId);
        if (container != null) {
            if (container.isDef()) {
                auditManager.deleteEvent(user, container);
                PageContainer defaultContainer = pageContainerManager.recreate(container);
                auditManager.createEvent(user, defaultContainer);
                updateThumbnail(request, defaultContainer);
            } else {
                // пользовательские шаблоны - удаляем
                pageContainerManager.remove(containerId);
                auditManager.deleteEvent(user, container);
            }
        }

        request.getSession().removeAttribute(containerId);
    }

    // Stores an uploaded file as an external page of the container. The steps run in order:
    // non-empty upload, permission (site owners need EXPERT), existing container, non-empty name,
    // no page of that name of any kind. Read errors are logged and reported as WnamException.
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor/{containerId}/file/new")
    @ResponseBody
    public void addFile(@PathVariable String containerId, @RequestParam("file") MultipartFile file) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();

        if (file.isEmpty()) {
            throw new WnamException("Не выбран файл");
        }
        if (file.getSize() == 0) {
            throw new WnamException("Выбран пустой файл");
        }
        if (user.getRole().isSiteOwner() && user.getTemplatePermission() != UserTemplatePermission.EXPERT)
            throw new WnamException(WnamException.ACCESS_DENIED);

        PageContainer pageContainer = pageContainerManager.findParameters(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");

        Page page = new Page(containerId);
        page.setName(extractFileName(file.getOriginalFilename()));
        if (page.getName().isEmpty())
            throw new WnamException("Не указано имя файла");
        page.setExternal(true);

        Page oldPage = pageManager.find(containerId, page.getName());
        if (oldPage != null)
            throw new WnamException("Файл с таким именем уже загружен. Удалите старый файл или загрузите под другим именем.");

        page.setContentType(file.getContentType());
        try {
            page.loadContent(file.getInputStream());
        } catch (IOException e) {
            log.error("", e);
            throw new WnamException("Ошибка чтения файла");
        }
        pageManager.create(page);
    }

    // Removes the page with that name whatever its internal or external flag. A missing page is
    // ignored.
    @RequestMapping(method = RequestMethod.DELETE, value = "/pageconstructor/{containerId}/file/{fileName:.+}")
    @ResponseBody
    public void deleteFile(@PathVariable String containerId, @PathVariable String fileName) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();

        if (user.getRole().isSiteOwner() && user.getTemplatePermission() != UserTemplatePermission.EXPERT)
            throw new WnamException(WnamException.ACCESS_DENIED);

        Page page = pageManager.find(containerId, fileName);
        if (page != null)
            pageManager.remove(page);
    }

    // Serves a file for an open editor. Unsaved session files, the HTML page among them, are
    // looked up before the store. Status 404 means the name was found in neither. Without an
    // editing session the call fails in getPageContainerWrapper.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/{containerId}/file/{fileName:.+}")
    public ResponseEntity<byte[]> downloadFile(@PathVariable String containerId, @PathVariable String fileName, HttpSession session) throws WnamException {
        PageContainerWrapper pageContainerWrapper = getPageContainerWrapper(containerId, session);
        Page page = pageContainerWrapper.findFile(fileName);
        if (page == null) {
            page = pageManager.find(containerId, fileName);
        }
        if (page != null) {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));
            responseHeaders.setAcceptCharset(Collections.singletonList(StandardCharsets.UTF_8));

            return new ResponseEntity<>(page.getContent(), responseHeaders, HttpStatus.OK);
        }
        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }
    // Lists containers a user may pick for a category or a comma list of types. Site owners with
    // no or DENY template permission get an empty list. Any failure is logged and also yields an
    // empty list.
    @RequestMapping(method = RequestMethod.GET, value = "/containers/select")
    @ResponseBody
    public List<PageContainer> selectPages(@RequestParam(name = "category", required = false) String cat, @RequestParam(required = false) String type, HttpServletRequest request) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();

        if (principal.getRole().isSiteOwner() && (principal.getTemplatePermission() == null || principal.getTemplatePermission() == UserTemplatePermission.DENY))
            return Collections.emptyList();

        try {
            List<PageContainerType> containerTypes = new ArrayList<>();
            Category category = null;

            // An unknown category name is ignored, leaving category null.
            if (cat != null && !cat.isEmpty()) {
                try {
                    category = Category.valueOf(cat.toUpperCase());
                } catch (Exception ignore) {}
            }

            // Each type adds itself and overrides the category, so the last type's category wins.
            // If a name fails to parse, the types read before it are kept, and the whole string is
            // tried as a category name when none was set. "X,BAD" keeps type X, while a bare
            // category name such as "AUTH" becomes the category if it is not also a type name.
            if (type != null && !type.isEmpty()) {
                try {
                    String[] types = type.split(",");
                    for (String t : types) {
                        if (!t.trim().isEmpty()) {
                            PageContainerType containerType = PageContainerType.valueOf(t.trim().toUpperCase());
                            containerTypes.add(containerType);
                            category = containerType.getCategory();
                        }
                    }
                } catch (Exception e) {
                    if (category == null)
                        category = Category.valueOf(type.toUpperCase());
                }
            }

            List<PageContainer> containers = new ArrayList<>();
            // The listed types take precedence over the category's types. A default container is
            // added for any type whose list has none. Containers awaiting moderation or archived
            // are then dropped.
            List<PageContainerType> typeList = !containerTypes.isEmpty() ? containerTypes : PageContainerType.findByCategory(category);
            for (PageContainerType t : typeList) {
                List<PageContainer> list = pageContainerManager.findByType(t);
                boolean existsDef = isExistsDef(list);

                if (!existsDef) {
                    PageContainer defaultContainer = createDefaultContainer(request, t);
                    if (defaultContainer != null)
                        list.add(defaultContainer);
                }
                for (PageContainer p : list) {
                    if (!p.isNeedModeration() && !p.isArchieved())
                        containers.add(p);
                }
            }

            // When no type list is given and the category is not OTHER, the OTHER containers are
            // appended as returned, without the moderation and archive filter applied above.
            if (category != Category.OTHER && (type == null || type.isEmpty())) {
                // all +other
                containers.addAll(pageContainerManager.findByType(PageContainerType.OTHER));
            }

            // Site owners keep containers open to all, plus PERMIT_USER containers they own.
            if (principal.getRole().isSiteOwner()) {
                List<PageContainer> list = new ArrayList<>();
                for (PageContainer container : containers) {
                    if (container.getPermission() == ContainerPermission.PERMIT_ALL || container.getPermission() == ContainerPermission.PERMIT_USER && principal.getLogin().equals(container.getOwner())) {
                        list.add(container);
                    }
                }
                containers = list;
            }

            return containers;
        } catch (Exception e) {
            log.error(e.toString());
            return Collections.emptyList();
        }
    }

    // The JSON counterpart of the list page, with owner and bclient taken straight from the
    // request. Unlike get, an absent archieved parameter means no archive filter at all. Errors,
    // including an unknown category, give an empty list.
    @RequestMapping(method = RequestMethod.GET, value = "/containers/category")
    @ResponseBody
    public List<PageContainer> getContainers(@RequestParam(name = "category", defaultValue = "AUTH") String cat, @RequestParam(required = false) String owner, @RequestParam(required = false) Boolean forModeration, @RequestParam(required = false) Boolean archieved, @RequestParam(required = false) String bclient, HttpServletRequest request) {
        try {
            Category category = Category.valueOf(cat.toUpperCase());
            List<PageContainer> containers = findByCategory(category, request, owner, bclient);

            containers = findForModeration(forModeration, containers);

            if (archieved != null) {
                List<PageContainer> list = new ArrayList<>();
                for (PageContainer pc : containers) {
                    if (pc.isArchieved() == archieved)
                        list.add(pc);
                }
                containers = list;
            }

            return containers;
        } catch (Exception e) {
            log.error(e.toString());
            return Collections.emptyList();
        }
    }

    // With forModeration null or false, the same list instance is returned unchanged. With true, a
    // new list holds only containers awaiting moderation.
    private List<PageContainer> findForModeration(Boolean forModeration, List<PageContainer> containers) {
        if (forModeration != null && forModeration) {
            List<PageContainer> list = new ArrayList<>();
            for (PageContainer pc : containers) {
                if (pc.isNeedModeration())
                    list.add(pc);
            }
            containers = list;
        }
        return containers;
    }

    // Offers every non-archived container of the category's types for assignment to a business
    // client, sorted by name. Each entry is mapped to a SelectedObject holding id, name and
    // current client. bclient only has to be present; it does not filter the result. Without both
    // parameters, the result is an empty AjaxData.
    public @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "/containers/category/select")
    AjaxData<SelectedObject> getContainers(@RequestParam(name = "category", required = false) String cat, @RequestParam String bclient) {
        List<PageContainer> result = new ArrayList<>();
        if (cat != null && bclient != null) {
            Category category = Category.valueOf(cat.toUpperCase());
            for (PageContainerType type : PageContainerType.findByCategory(category)) {
                for (PageContainer p : pageContainerManager.findByType(type)) {
                    if (!p.isArchieved())
                        result.add(p);
                }
            }
            result.sort(Comparator.comparing(PageContainer::getName));
            return new AjaxData<>(result.stream().map(s -> new SelectedObject(s.getId(), s.getName(), s.getBclient())).collect(Collectors.toList()));
        } else {
            return new AjaxData<>();
        }
    }

    // Assigns each listed container id to the business client given with it.
    @RequestMapping(method = RequestMethod.POST, value = "/containers/category/select")
    @ResponseBody
    public void selectPages(@RequestBody List<SelectedObject> pages) {
        for (SelectedObject ss : pages) {
            pageContainerManager.updateBClient(ss.getId(), ss.getBclient());
        }
    }

    // Returns the name as UTF-8 plain text, or status 204 with no body when the id is unknown.
    @RequestMapping(method = RequestMethod.GET, value = "/containers/name/{containerId}")
    public ResponseEntity<String> getContainerName(@PathVariable String containerId) {
        PageContainer pageContainer = pageContainerManager.findParameters(containerId);
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.parseMediaType("text/plain;charset=UTF-8"));
        if (pageContainer != null)
            return new ResponseEntity<>(pageContainer.getName(), responseHeaders, HttpStatus.OK);
        else
            return new ResponseEntity<>(responseHeaders, HttpStatus.NO_CONTENT);
    }

    // Exports a container as a zip with one entry, pagecontainer.json. The entry holds a
    // PageContainerDTO of the container and all its pages. The stream is closed in finally before
    // toByteArray so the zip is complete. The file name uses the filename*=UTF-8'' form.
    // URLEncoder turns spaces into '+', so "My page" downloads as "My+page.zip".
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/export/{containerId}")
    public ResponseEntity<byte[]> exportContainer(@PathVariable String containerId) throws Exception {
        PageContainer pageContainer = pageContainerManager.find(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");

        PageContainerDTO pageContainerDTO = new PageContainerDTO(pageContainer, pageManager.findByContainer(pageContainer.getId()));

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(pageContainerDTO);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zipStream = new ZipOutputStream(out);
        try {
            ZipEntry entry = new ZipEntry("pagecontainer.json");
            zipStream.putNextEntry(entry);
            zipStream.write(json.getBytes(StandardCharsets.UTF_8));
        } finally {
            zipStream.close();
        }

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        responseHeaders.set("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(pageContainer.getName(), "UTF-8") + ".zip");
        responseHeaders.set("Accept-Charset", "UTF-8");

        return new ResponseEntity<>(out.toByteArray(), responseHeaders, HttpStatus.OK);
    }

    // Replaces a container's content from an upload; the extension is compared in lower case. A
    // .zip must have pagecontainer.json as its first entry, and that entry's bytes are read. A
    // .json file is read as is. An .html file replaces only the main page and its parameters. The
    // whole input is buffered in memory in 64 KiB reads until read returns -1.
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor/import")
    @ResponseBody
    public void importContainer(@RequestParam String containerId, @RequestParam("importFile") MultipartFile file, HttpServletRequest request) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        String language = getLanguage(request);

        PageContainer pageContainer = pageContainerManager.find(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");

        if (file.isEmpty())
            throw new WnamException("Не выбран файл");

        if (file.getSize() == 0)
            throw new WnamException("Выбран пустой файл");

        String fileName = file.getOriginalFilename();
        if (fileName == null)
            throw new WnamException("Не указано имя файла");
        fileName = fileName.toLowerCase();

        InputStream in;
        if (fileName.endsWith(".zip")) {
            ZipInputStream zipStream = new ZipInputStream(file.getInputStream());
            ZipEntry entry;
            try {
                entry = zipStream.getNextEntry();
            } catch (IOException e) {
                zipStream.close();
                throw e;
            }
            if (entry == null) {
                zipStream.close();
                throw new WnamException("Выбран пустой файл");
            }
            if (!entry.getName().equals("pagecontainer.json")) {
                zipStream.close();
                throw new WnamException("Неправильный формат файла");
            }
            in = zipStream;
        } else if (fileName.endsWith(".json") || fileName.endsWith(".html")) {
            in = file.getInputStream();
        } else {
            throw new WnamException("Неверное расширение файла");
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int count = 65536;
        byte[] buf = new byte[count];
        try {
            do {
                count = in.read(buf);
                if (count > 0)
                    stream.write(buf, 0, count);
            } while (count > 0);
        } finally {
            in.close();
        }

        // отслеживаем изменения
        NamedDocument old = pageContainer.clone();

        String json = stream.toString("UTF-8");
        // The HTML branch parses the template into ordered parameters and overwrites the stored
        // main page, which must already exist. The session editing state is cleared so that stale
        // edits are not saved over the import.
        if (fileName.endsWith(".html")) {
            Page page = pageManager.find(containerId, pageContainer.getPageName());
            Map<String, String> parameters = new LinkedHashMap<>();
            String template = templatePageService.parseTemplate(new String(stream.toByteArray(), StandardCharsets.UTF_8), parameters);
            pageContainer.setRawParameters(parameters);
            page.setContent(template.getBytes(StandardCharsets.UTF_8));
            page.setSize(page.getContent().length);
            request.getSession().removeAttribute(containerId);
            pageManager.update(page);
            pageContainerManager.update(pageContainer);
            addUpdateAudit(user, old, pageContainer);
        } else {
            // Unknown JSON properties are ignored. The DTO must hold a container and at least one
            // page, and the container's type must match the target's.
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            PageContainerDTO pageContainerDTO = mapper.readValue(json, PageContainerDTO.class);
            if (pageContainerDTO.getPageContainer() == null || pageContainerDTO.getPages() == null || pageContainerDTO.getPages().isEmpty())
                throw new WnamException("Неправильный формат файла");
            if (!pageContainer.getType().equals(pageContainerDTO.getPageContainer().getType()))
                throw new WnamException("Загружаемый шаблон другого типа - " + Messages.getString("pagecontainer.type." + pageContainerDTO.getPageContainer().getType(), language));
            // All stored pages are removed before the imported ones are created. The imported
            // container takes over the target's id and default flag, so links to the id stay
            // valid.
            request.getSession().removeAttribute(containerId);
            pageManager.removeByContainerId(pageContainer.getId());

            pageContainerDTO.getPageContainer().setId(pageContainer.getId());
            if (pageContainer.isDef())
                pageContainerDTO.getPageContainer().setDef();
            // запись данных
            pageContainer = pageContainerManager.update(pageContainerDTO.getPageContainer());
            addUpdateAudit(user, old, pageContainer);
            for (Page page : pageContainerDTO.getPages()) {
                page.setContainerId(pageContainer.getId());
                pageManager.create(page);
            }
        }
    }

    // Stores the preview device on the user record, with "NONE" clearing it. The change is copied
    // onto the principal so the next editor view shows it without a new login. An unknown name or
    // a missing login is only logged, never reported to the caller.
    @RequestMapping(method = RequestMethod.POST, value = "/pageconstructor/phone_type/{phoneType}")
    @ResponseBody
    public void setPhoneType(@PathVariable String phoneType) {
        try {
            PhoneType pt = null;
            if (!"NONE".equals(phoneType)) {
                pt = PhoneType.valueOf(phoneType);
            }

            WebInterfaceUser principal = getWebInterfaceUser();
            WebInterfaceUser user = userManager.find(principal.getId());
            if (pt != null) {
                user.setPhoneType(pt.name());
            } else {
                user.setPhoneType(null);
            }
            userManager.update(user);
            principal.setPhoneType(user.getPhoneType());
        } catch (Exception e) {
            log.error(e.toString());
        }
    }

    // Resets part of the session editing state from the defaults for the container's type. Type 1
    // rebuilds the parameters, and type 2 swaps in a fresh HTML page. The new page reuses the
    // stored page's id, so a later update or updateExpert overwrites that page. Nothing is stored
    // here.
    @RequestMapping(method = RequestMethod.GET, value = "/pageconstructor/{containerId}/clear/{type}")
    @ResponseBody
    public void clearParameters(@PathVariable String containerId, @PathVariable Integer type, HttpSession session) throws Exception {
        PageContainerWrapper pageContainerWrapper = getPageContainerWrapper(containerId, session);
        PageContainer container = pageContainerWrapper.getPageContainer();

        if (type == 1) {
            container.getParameters().clear();
            container.getLangParameters().clear();
            Map<String, String> parameters = pageContainerManager.createParametersFromResource(container.getType());
            if (parameters == null)
                throw new WnamException("Ошибка чтения шаблона");
            container.setRawParameters(parameters);
        } else if (type == 2) {
            Page page = pageManager.find(containerId, container.getPageName());
            if (page == null)
                throw new WnamException("Не найдена страница контейнера");
            Page newPage = pageContainerManager.createPageFromResource(container.getType());
            if (newPage == null)
                throw new WnamException("Ошибка чтения шаблона");
            newPage.setContainerId(container.getId());
            newPage.setId(page.getId());
            pageContainerWrapper.setHtmlPage(newPage);
        } else {
            throw new WnamException("Неверный параметр type");
        }
    }

    // parseTemplate fills the given map with the parameters it extracts and returns the template
    // text, which replaces the page's content. A temporary container converts those raw parameters
    // into the view for one language. On failure the original map is returned, holding whatever
    // was parsed before the error.
    private Map<String, String> getContainerParameters(String lang, Map<String, String> parameters, Page page) {

        try {
            PageContainer tmpContainer = new PageContainer();
            page.setContent(templatePageService.parseTemplate(new String(page.getContent(), StandardCharsets.UTF_8), parameters).getBytes(StandardCharsets.UTF_8));
            tmpContainer.setRawParameters(parameters);
            parameters = tmpContainer.getLangParameters(lang);
        } catch (Exception e) {
            log.error(e.toString());
        }
        return parameters;
    }

    // Site owners may change templates only with the EDIT or EXPERT permission. Other roles pass
    // this check.
    private void checkSiteOwnerPermission(WebInterfaceUser user) throws WnamException {
        if (user.getRole().isSiteOwner() && user.getTemplatePermission() != UserTemplatePermission.EDIT && user.getTemplatePermission() != UserTemplatePermission.EXPERT)
            throw new WnamException(WnamException.ACCESS_DENIED);
    }

    // Requires a logged-in principal whose role is one of the eight listed. Any other role, or no
    // principal, is refused with ACCESS_DENIED.
    @Override
    protected WebInterfaceUser getWebInterfaceUser() throws WnamException {
        WebInterfaceUser principal = SecurityUtils.principal();
        if (principal == null) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
        if (principal.getRole() != WebInterfaceUser.Role.SITEOWNER && principal.getRole() != WebInterfaceUser.Role.CLIENTMANAGER && principal.getRole() != WebInterfaceUser.Role.ADMIN && principal.getRole() != WebInterfaceUser.Role.PORTAL && principal.getRole() != WebInterfaceUser.Role.OPERATOR && principal.getRole() != WebInterfaceUser.Role.OPERATORLIM && principal.getRole() != WebInterfaceUser.Role.ADVAGENT && principal.getRole() != WebInterfaceUser.Role.ADVERTISER) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
        return principal;
    }

    // Loads a container through findParameters and turns a missing one into WnamException.
    private PageContainer getPageContainer(String containerId) throws WnamException {
        PageContainer pageContainer = pageContainerManager.findParameters(containerId);
        if (pageContainer == null)
            throw new WnamException("Контейнер не найден");
        return pageContainer;
    }

    // Gathers containers for every type in the category. With a business client they are limited
    // to that client's ids; without one, a default container is added per type when missing. The
    // result is newest change first: change times 200 and 100 sort as 200, 100.
    private List<PageContainer> findByCategory(Category cat, HttpServletRequest request, String user, String bclient) {
        List<PageContainer> result = new ArrayList<>();
        for (PageContainerType type : PageContainerType.findByCategory(cat)) {
            if (bclient != null) {
                result.addAll(findByType(user, type, bclient));
            } else {
                result.addAll(findByType(request, user, type));
            }
        }
        result.sort((o1, o2) -> Long.compare(o2.getChangeTime(), o1.getChangeTime()));
        return result;
    }

    // Adds the type's default container when the returned list has none marked default. The list
    // from findByType is extended in place, and a thumbnail is rendered and saved each time this
    // happens. The owner filter runs last.
    private List<PageContainer> findByType(HttpServletRequest request, String user, PageContainerType type) {
        List<PageContainer> containers = pageContainerManager.findByType(type);
        boolean existsDef = isExistsDef(containers);

        if (!existsDef) {
            PageContainer defaultContainer = createDefaultContainer(request, type);
            if (defaultContainer != null)
                containers.add(defaultContainer);
        }
        return findForUser(user, containers);
    }

    // An empty or null user means no filter. Otherwise the result keeps containers open to all,
    // plus PERMIT_USER containers whose owner equals the user.
    private List<PageContainer> findForUser(String user, List<PageContainer> containers) {
        if (user != null && !user.isEmpty()) {
            List<PageContainer> result = new ArrayList<>();
            for (PageContainer pageContainer : containers) {
                if (pageContainer.getPermission().equals(ContainerPermission.PERMIT_ALL) || pageContainer.getPermission().equals(ContainerPermission.PERMIT_USER) && pageContainer.getOwner().equals(user)) {
                    result.add(pageContainer);
                }
            }
            return result;
        } else {
            return containers;
        }
    }

    // Limits the search to the given business client's client ids before applying the owner
    // filter.
    private List<PageContainer> findByType(String user, PageContainerType type, String bclient) {
        List<PageContainer> containers = pageContainerManager.findByTypeAndClients(type, bClientManager.getClientsId(bclient));
        return findForUser(user, containers);
    }

    // Returns the stored default for the type, refreshing its thumbnail first, or null when there
    // is none.
    private PageContainer createDefaultContainer(HttpServletRequest request, PageContainerType type) {
        PageContainer defaultContainer = pageContainerManager.findDefault(type);
        if (defaultContainer != null) {
            updateThumbnail(request, defaultContainer);
        }
        return defaultContainer;
    }

    // Failures are logged and swallowed. The container keeps its previous thumbnail in the store
    // because the update is skipped.
    private void updateThumbnail(HttpServletRequest request, PageContainer defaultContainer) {
        try {
            byte[] thumbnail = generateThumbnail(request, defaultContainer);
            defaultContainer.setThumbnail(thumbnail);
            pageContainerManager.update(defaultContainer);
        } catch (Exception e) {
            log.error("Failed generate thumbnail", e);
        }
    }

    private boolean isExistsDef(List<PageContainer> containers) {
        boolean existsDef = false;
        for (PageContainer pageContainer : containers) {
            if (pageContainer.isDef()) {
                existsDef = true;
                break;
            }
        }
        return existsDef;
    }

    // Builds the preview address that thumbnailService renders to a PNG. A configured render
    // address is used as the base when it is non-empty. Otherwise the current request's URL is cut
    // before "/pageconstructor". For /wnam/pageconstructor/c1/clone this gives the base /wnam and
    // the final /wnam/preview/c1/<page name>. Requests whose URL lacks that segment, such as
    // /containers/select, get null.
    private byte[] generateThumbnail(HttpServletRequest request, PageContainer pageContainer) throws Exception {
        StringBuffer url = null;
        if (thumbnailService.getRenderPageUrl() != null)
            url = new StringBuffer(thumbnailService.getRenderPageUrl());
        if (url == null || url.length() == 0) {
            url = request.getRequestURL();
            int i = url.indexOf("/pageconstructor");
            if (i < 0)
                return null;
            url.setLength(i);
        }
        url.append("/preview/").append(pageContainer.getId()).append("/").append(pageContainer.getPageName());
        return thumbnailService.getThumbnail(url.toString());
    }

    // Per-container editing state kept in the HTTP session under the container id. It holds the
    // client's editor token, the container being edited, files uploaded during preview and not yet
    // stored, and an optional replacement HTML page.
    private static class PageContainerWrapper {
        private final String sessionId;
        private final PageContainer pageContainer;
        /**
         * Keyed by file name; savePreview fills it and update removes or stores the entries.
         */
        private final Map<String, Page> files = new HashMap<>();
        /**
         * Set by savePageSource and by clearParameters type 2, and stored by update or
         * updateExpert.
         */
        private Page htmlPage;

        public PageContainerWrapper(PageContainer pageContainer, String sessionId) {
            this.pageContainer = pageContainer;
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public PageContainer getPageContainer() {
            return pageContainer;
        }

        public Map<String, Page> getFiles() {
            return files;
        }

        public Page getHtmlPage() {
            return htmlPage;
        }

        public void setHtmlPage(Page htmlPage) {
            this.htmlPage = htmlPage;
        }

        /**
         * The edited HTML page wins over a pending upload of the same name.
         */
        public Page findFile(String fileName) {
            if (htmlPage != null && htmlPage.getName().equals(fileName))
                return htmlPage;
            else
                return files.get(fileName);
        }
    }

    // Holds a device's width and height as strings for getPhonesJson, which Jackson writes out
    // through the two getters.
    private static class Size {
        private final String width;
        private final String height;

        public Size(String width, String height) {
            this.width = width;
            this.height = height;
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }
    }
}
