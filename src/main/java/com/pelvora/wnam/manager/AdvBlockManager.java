/*
 * Manages ad blocks and cascades their deletion. Removal is refused while any company still
 * references the block; otherwise the block's pages and its history entries are deleted before the
 * block itself.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.AdvBlock;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.repository.AdvBlockRepository;
import com.pelvora.wnam.repository.BaseRepository;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdvBlockManager extends BaseManager<AdvBlock> {

    @Autowired
    private AdvBlockRepository repository;

    @Autowired
    private AdvBlockPageManager pageManager;

    @Autowired
    private AdvHistoryManager advHistoryManager;

    @Autowired
    private AdvCompanyManager companyManager;

    @Override
    public BaseRepository<AdvBlock> getRepository() {
        return repository;
    }

    @Override
    public void remove(String id) {
        // An unknown id does nothing, and a refusal caused by dependent companies is only logged,
        // not thrown.
        AdvBlock block = find(id);
        if (block != null) {
            try {
                remove(block);
            } catch (DependException e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * A block still used by a company is refused. Otherwise its pages and history entries are
     * deleted before the block.
     */
    @Override
    public void remove(AdvBlock advBlock) throws DependException {
        // AdvCompanyManager counts companies by block id, and any nonzero count stops the removal
        // before anything is deleted.
        if (companyManager.getCountByBlock(advBlock.getId()) > 0)
            throw new DependException("Блок используется в рекламных кампаниях");
        // getPages holds page ids, which deleteAll removes one at a time.
        pageManager.deleteAll(advBlock.getPages());
        //удалим то же из истории
        advHistoryManager.removeByBlock(advBlock.getId());
        super.remove(advBlock);
    }

    public Collection<AdvBlock> findByUsers(Collection<String> types) {
        return repository.findByUsers(types);
    }

    public AdvBlock findByPages(String pageId) {
        return repository.findByPages(pageId);
    }

}
