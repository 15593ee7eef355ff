/*
 * Stores and queries vouchers by group, code and activation status. createVouchers makes as many
 * vouchers as the group's voucherCount, each described by group name and owner. findValidByCode
 * returns matching vouchers that either never expire or expire now or later.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.Voucher;
import com.pelvora.wnam.documents.VoucherGroup;
import com.pelvora.wnam.repository.VoucherRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class VoucherManager extends BaseManager<Voucher> {

    @Autowired
    private VoucherRepository repository;
    @Autowired
    private MongoOperations mongoTemplate;

    @Override
    public VoucherRepository getRepository() {
	return repository;
    }

    public List<Voucher> findByGroupId(String groupId) {
	return repository.findByGroupId(groupId);
    }

    public void removeByGroupId(String groupId) {
	repository.deleteByGroupId(groupId);
    }

    public void createVouchers(VoucherGroup vg) {
	// A voucherCount of zero or less creates no vouchers.
	for (int i = 0; i < vg.getVoucherCount(); i++) {
	    Voucher v = new Voucher(vg, "Группа: "+vg.getName()+", владелец: "+vg.getUserId());
	    create(v);
	}
    }
    
    public void delete(List<Voucher> e) {
	repository.deleteAll(e);
    }
    
    public int getCount(String groupId) {
	return repository.countByGroupId(groupId).intValue();
    }
    public int getActiveCount(String groupId) {
	return repository.countByGroupIdAndStatus(groupId, Voucher.Status.ACTIVATED).intValue();
    }

    public List<Voucher> findNotActive(String groupId) {
	return repository.findByGroupIdAndStatus(groupId, Voucher.Status.NOT_ACTIVATED);
    }
    
    /**
     * An expireTime of 0 counts as never expiring, so such vouchers are always valid here.
     */
    public List<Voucher> findValidByCode(String code) {
        Query query = new Query(new Criteria().andOperator(
                new Criteria("code").is(code),
                new Criteria().orOperator(
                        new Criteria("expireTime").gte(System.currentTimeMillis()),
                        new Criteria("expireTime").is(0))));
        
        return mongoTemplate.find(query, Voucher.class);
    }
}
