/*
 * Manages voucher groups, including each user's default group, and deletes a group's vouchers
 * together with the group. A scheduled ClearVouchersTask periodically deletes expired vouchers
 * that were not activated. It then recounts every group and deletes non-default groups left empty.
 * Default groups are recognised by the iddefault_ id prefix, and both remove methods refuse to
 * delete them.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.Voucher;
import com.pelvora.wnam.documents.VoucherGroup;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.repository.VoucherGroupRepository;
import com.pelvora.wnam.services.ScheduledService;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VoucherGroupManager extends BaseManager<VoucherGroup> {

    @Autowired
    private VoucherGroupRepository repository;
    @Autowired
    private VoucherManager voucherManager;
    @Autowired
    private PageContainerManager pageContainerManager;
    @Autowired
    private ScheduledService scheduledService;
    
    @PostConstruct
    void init() {
        scheduledService.scheduleTask("clear_voucher_task", new ClearVouchersTask(), 120, 60);
    }
    
    @Override
    public VoucherGroupRepository getRepository() {
	return repository;
    }

    /**
     * Created and saved on first request, with a voucher count of 0, so later calls load the
     * stored group.
     */
    public VoucherGroup getDefaultGroup(String userId) {
	// the default group of a user has id "iddefault_" + user id
	String id = "iddefault_" + userId;
	VoucherGroup voucherGroup = repository.findById(id).orElse(null);
	if (voucherGroup == null) {
	    voucherGroup = new VoucherGroup("Выписанные индивидуально", 0, userId);
	    voucherGroup.setId(id);
	    PageContainer pageContainer = pageContainerManager.findDefault(PageContainerType.PRINT_VOUCHER);
	    // If no default print-voucher page exists, the group is saved without a form.
	    if (pageContainer != null) {
		voucherGroup.setForm(pageContainer.getId());
	    }
	    repository.save(voucherGroup);
	}
	return voucherGroup;
    }

    @Override
    public void remove(VoucherGroup voucherGroup) throws DependException {
        if (voucherGroup.isDef())
            throw new DependException("Нельзя удалять группу по умолчанию");
        // The group is removed before its vouchers, so a DependException from super.remove leaves
        // the vouchers in place.
        super.remove(voucherGroup);
        voucherManager.removeByGroupId(voucherGroup.getId());
    }
    
    @Override
    public void remove(String id) throws DependException {
        if (id.startsWith("iddefault_"))
            throw new DependException("Нельзя удалять группу по умолчанию");
        super.remove(id);
        voucherManager.removeByGroupId(id);
    }
    
    public List<VoucherGroup> findAll(String userId) {
	return repository.findByUserId(userId);
    }

    /**
     * Hazelcast injects the manager through the setter when the task is deserialized; the field is
     * transient and is not serialized.
     */
    @SpringAware
    public static class ClearVouchersTask implements Runnable, Serializable {
        
        private static final long serialVersionUID = 5209264999623233330L;

        private transient VoucherGroupManager manager;
        
        @Autowired
        public void setManager(VoucherGroupManager manager) {
            this.manager = manager;
        }
        
        @Override
        public void run() {
            manager.deleteExpiredVouchers();
        }
    }
    
    /**
     * Skips the run while ScheduledService denies tasks.
     */
    private void deleteExpiredVouchers() {
		if (scheduledService.isDenyRunTasks())
			return;

        long now = System.currentTimeMillis();
        List<Voucher> to_delete = new LinkedList<>();
        for (Voucher v : voucherManager.findAll()) {
            // An expireTime of 0 means the voucher never expires.
            if (v.getExpireTime() != 0 && v.getExpireTime() < now &&
                v.getStatus() != Voucher.Status.ACTIVATED) { // remove not activated and expired vouchers
                to_delete.add(v);
            }
        }
        if (to_delete.size() > 0) {
            log.debug("Delete expired and not activated vouchers: " + to_delete.size());
            voucherManager.delete(to_delete);
        }
        // Every group's stored count is refreshed from its current vouchers before deciding
        // whether to delete it.
        for (VoucherGroup vg : repository.findAll()) {
            List<Voucher> vl = voucherManager.findByGroupId(vg.getId());
            vg.setVoucherCount(vl.size());
            repository.save(vg);
            if (!vg.getId().startsWith("iddefault_")) {
                if (vl.size() == 0) {
                    log.debug("Delete empty non-default voucher group: '"+vg.getName()+"'");
                    repository.delete(vg);
                }
            }
        }
    }
}
