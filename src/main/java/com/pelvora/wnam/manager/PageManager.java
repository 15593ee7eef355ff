/*
 * Stores pages, each tied to a container by containerId and a name, and deletes page records along
 * with their local content. PageContainerManager uses it to remove, look up and recreate the pages
 * of a container.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.repository.PageRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PageManager extends BaseManager<Page> {

    @Autowired
    private PageRepository repository;

    @Override
    public PageRepository getRepository() {
        return repository;
    }

    public void removeByContainerId(String containerId) {
        // A page that fails to be removed is logged and the loop goes on, so the rest of the pages
        // and the path deletion still happen.
        for (Page p : repository.findAll(containerId))
            try {
                remove(p);
            } catch (DependException e) {
                log.error(e.toString());
            }
        try {
            // Deletes the path Page.CONTENT_PATH/containerId; deleteIfExists does nothing when the
            // path is absent, and any IOException is logged, not thrown.
            Files.deleteIfExists(Paths.get(Page.CONTENT_PATH, containerId));
        } catch (IOException e) {
            log.error(e.toString());
        }
    }

    public List<Page> findByContainer(String containerId) {
        return repository.findByContainerId(containerId);
    }

    /**
     * Pages are looked up by container id and page name; copyParameters uses this pair to find the
     * dst page to replace.
     */
    public Page find(String containerId, String name) {
        return repository.findByContainerIdAndName(containerId, name);
    }

    public void clonePages(String srcContainerId, String destContainerId) {
        for (Page page : findByContainer(srcContainerId)) {
            // Clearing the id makes create insert a new record for the destination instead of
            // overwriting the source record.
            page.setId(null);
            page.setContainerId(destContainerId);
            create(page);
        }
    }

    public List<Page> findExternal(String containerId) {
        return repository.findExternal(containerId);
    }

    public List<Page> findInternal(String containerId) {
        return repository.findInternal(containerId);
    }

    @Override
    public void remove(Page page) throws DependException {
        // Local content goes only after the record is deleted, so a removal that fails keeps both.
        super.remove(page);
        page.removeLocalContent();
    }
}
