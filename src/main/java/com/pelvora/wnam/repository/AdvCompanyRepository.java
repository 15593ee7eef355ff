/*
 * Repository for AdvCompany documents, filtered by advertiser and by status. The queries over
 * several advertisers use $in on a collection of advertiser values, while the derived methods take
 * a single advertiser.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.AdvCompany;

import java.util.Collection;

import org.springframework.data.mongodb.repository.Query;

public interface AdvCompanyRepository extends BaseRepository<AdvCompany> {

    @Query("{'advertiser' :  { $in: ?0}}")
    Collection<AdvCompany> findAll(Collection<String> users);

    @Query("{'advertiser' :  { $in: ?0}, 'status' : 'RUNNING'}")
    Collection<AdvCompany> findActive(Collection<String> users);

    /**
     * Groups INACTIVE and STOPPED together as one inactive state; findByInactiveStatus applies the
     * same grouping without an advertiser filter.
     */
    @Query("{'advertiser' :  { $in: ?0}, 'status' : { $in: ['INACTIVE', 'STOPPED']}}")
    Collection<AdvCompany> findInactive(Collection<String> users);


    @Query("{'advertiser' :  { $in: ?0}, 'status' : 'COMPLETED'}")
    Collection<AdvCompany> findCompleted(Collection<String> users);


    Collection<AdvCompany> findByBlockId(String blockId);

    /**
     * Projects only _id, so callers can count the results while the other fields of each returned
     * company are not loaded.
     */
    @Query(value = "{'advertiser' :  ?0}", fields = "{'_id' : 1}")
    Collection<AdvCompany> findCount(String advertiser);

    Collection<AdvCompany> findByAdvertiserAndStatus(String advertiser, AdvCompany.AdvCompanyStatus status);

    Collection<AdvCompany> findByAdvertiser(String advertiser);

    Collection<AdvCompany> findByStatus(AdvCompany.AdvCompanyStatus status);


    @Query("{'status' : { $in: ['INACTIVE', 'STOPPED']}}")
    Collection<AdvCompany> findByInactiveStatus();
}
