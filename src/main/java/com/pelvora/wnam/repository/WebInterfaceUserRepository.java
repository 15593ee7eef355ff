/*
 * Repository for WebInterfaceUser accounts, adding a listing of users by their bclient field.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.WebInterfaceUser;

import java.util.List;

public interface WebInterfaceUserRepository extends BaseRepository<WebInterfaceUser> {

    List<WebInterfaceUser> findByBclient(String client);


}
