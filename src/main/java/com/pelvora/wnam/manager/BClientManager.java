/*
 * Manages client documents arranged in a tree by parent id, and tracks which client the logged-in
 * web user has made active. Subtree lookups recurse through repository.findByParent, and
 * getClientsId flattens a subtree into a set of ids. remove refuses to delete a client that still
 * has children. The active client id lives on the user principal, and getActiveClient loads that
 * client and fills in a full name built by walking up its parents.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.BClient;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.repository.BClientRepository;
import com.pelvora.wnam.repository.BaseRepository;
import com.pelvora.wnam.services.security.SecurityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class BClientManager extends BaseManager<BClient>
{
	@Autowired
	private BClientRepository repository;
	@Autowired
	private WebInterfaceUserManager userManager;

	public BaseRepository<BClient> getRepository()
	{
		return repository;
	}

	public List<BClient> getRootClients()
	{
		return repository.getRootClients();
	}

	public List<BClient> getChildClients(String parent)
	{
		return repository.findByParent(parent);
	}

	/**
	 * Depth-first: direct children come first, then each child's subtree is appended. For A with
	 * children B and C, where B has child D, the result is B, C, D.
	 */
	public List<BClient> getAllChildClients(String parent)
	{
		List<BClient> clients = repository.findByParent(parent);
		List<BClient> list = new ArrayList<BClient>(clients);

		for (BClient c : clients) {
			list.addAll(getAllChildClients(c.getId()));
		}

		return list;
	}

	public Set<String> getClientsId(String parent)
	{
		// A null or empty parent yields an empty set without querying the repository.
		if (StringUtils.isEmpty(parent)) {
			return Collections.emptySet();
		}

		Set<String> clients = getAllChildClients(parent)
			.stream()
			.map(BaseDocument::getId)
			.collect(Collectors.toSet());

		// The parent itself is included, so the set covers the whole subtree: for A above it is
		// {A, B, C, D}.
		clients.add(parent);

		return clients;
	}

	public void remove(String id) throws DependException
	{
		List<BClient> childs = repository.findByParent(id);

		// Only direct children are checked; any subdivision blocks deletion with a
		// DependException.
		if (!childs.isEmpty()) {
			throw new DependException("Клиент имеет подразделения");
		}
		
		getRepository().deleteById(id);
	}

	public String getActiveClientId()
	{
		return getWebInterfaceUser().getBclient();
	}

	public BClient getActiveClient()
	{
		String clientId = getActiveClientId();

		if (StringUtils.isEmpty(clientId)) {
			return null;
		}

		BClient bclient = find(clientId);
		
		if (bclient != null) {
			// Ancestor names are prefixed, so client C under B under A becomes "A / B / C". With
			// no parent, getFullName returns null and the name stands alone.
			String fullName = getFullName(bclient.getParent());
			
			fullName = (StringUtils.isEmpty(fullName) ? bclient.getName() : fullName + " / " + bclient.getName());
	
			bclient.setFullName(fullName);
		}

		return bclient;
	}

	public void setActiveClient(String clientId) throws WnamException
	{
		WebInterfaceUser user = SecurityUtils.getPrincipal();

		// For site owners the call changes nothing.
		if (!user.getRole().isSiteOwner()) {
			// The principal in memory and the stored user record are both updated so they stay in
			// step.
			user.setBclient(clientId);
			
			userManager.updateBClient(user.getId(), clientId);
		}
	}

	public void clearActiveClient() throws WnamException
	{
		setActiveClient(null);
	}

	private WebInterfaceUser getWebInterfaceUser()
	{
		WebInterfaceUser user = SecurityUtils.principal();

		// getActiveClientId relies on this: with no principal it fails with a RuntimeException
		// rather than returning null.
		if (user == null) {
			throw new RuntimeException("Access denied");
		}
		
		return user;
	}

	// Walks up the parent chain and builds "root / ... / id" from the client names
	private String getFullName(String id)
	{
		// A null id gives null, while an empty id skips the loop and gives an empty string;
		// getActiveClient treats both as no prefix.
		if (id == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		while (!StringUtils.isEmpty(id)) {
			BClient bclient = find(id);

			// A missing document ends the walk, so the name covers only the ancestors that could
			// be loaded.
			if (bclient == null) {
				break;
			}

			id = bclient.getParent();
			
			if (sb.length() > 0) {
				// Names are inserted at the front because the walk runs from child to root.
				sb.insert(0," / ");
			}

			sb.insert(0,bclient.getName());
		}

		return sb.toString();
	}
}
