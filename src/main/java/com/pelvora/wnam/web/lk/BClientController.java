/*
 * Handles the business-client pages and AJAX endpoints under /lk. Page handlers fill the model
 * through the inherited fillModel and echo the filter parameters back to the view. Other handlers
 * create, update or remove clients, set or clear the active client, and return a client's name.
 * The client tree is built recursively: root clients first, then each node's children are fetched
 * from the shared manager inherited from the base class.
 */
package com.pelvora.wnam.web.lk;

import com.pelvora.wnam.documents.BClient;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.WnamException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/lk")
public class BClientController extends BaseBClientController {

	/**
	 * Each absent filter becomes an empty string, and category is lowercased, so "Cafe" becomes
	 * "cafe". forModeration is true only when sent as true, while forSelect goes through unchanged
	 * and may be null.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/bclients")
	public String get(ModelMap model,
			@RequestParam(required = false) String bclient,
			@RequestParam(required = false) String category,
			@RequestParam(required = false) String owner,
			@RequestParam(required = false) Boolean forModeration,
			@RequestParam(required = false) String forSelect) throws WnamException {
		fillModel(model);
		model.addAttribute("bclient", bclient == null ? "" : bclient);
		model.addAttribute("category", category == null ? "" : category.toLowerCase());
		model.addAttribute("owner", owner == null ? "" : owner);
		model.addAttribute("forModeration", forModeration != null && forModeration);
		model.addAttribute("forSelect", forSelect);
		return "lkbclients";
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/bclients_inner/{pageId}")
	public String bclientsInner(ModelMap model, @PathVariable String pageId,
			@RequestParam(required = false) String bclient,
			@RequestParam(required = false) String category,
			@RequestParam(required = false) String owner,
			@RequestParam(required = false) Boolean forModeration) throws WnamException {
		fillModel(model);
		model.addAttribute("bclient", bclient == null ? "" : bclient);
		model.addAttribute("category", category == null ? "" : category.toLowerCase());
		model.addAttribute("owner", owner == null ? "" : owner);
		model.addAttribute("forModeration", forModeration != null && forModeration);
		// The view name comes from the path, so pageId "edit" renders the view "bclients_edit".
		return "bclients_" + pageId;
	}

	@RequestMapping(method = RequestMethod.GET, value = "/bclients/root")
	public @ResponseBody List<BClientNode> getRoot() {
		// Returned as JSON, each root carrying its full subtree of child nodes.
		return getbClientNodes();
	}

	@RequestMapping(method = RequestMethod.POST, value = "/bclients")
	public @ResponseBody void updateClient(BClient bClient) {
		// An empty parent is stored as null, making the client a root of the tree.
		if (StringUtils.isEmpty(bClient.getParent())) {
			bClient.setParent(null);
		}
		// An empty id is cleared so the manager assigns a new one on create. Any non-empty id
		// takes the update path instead.
		if (StringUtils.isEmpty(bClient.getId())) {
			bClient.setId(null);
			manager.create(bClient);
		} else {
			manager.update(bClient);
		}
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/bclients/{id}")
	public @ResponseBody void deleteClient(@PathVariable String id) throws DependException {
		// The manager may refuse with DependException.
		manager.remove(id);
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/bclients/clear")
	public @ResponseBody void clearActiveClient() throws WnamException {
		manager.clearActiveClient();
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/bclients/select/{clientId}")
	public @ResponseBody void setActiveClient(@PathVariable String clientId) throws WnamException {
		// The client is looked up first, so an unknown id raises WnamException and the active
		// client stays as it was.
		BClient bclient = manager.find(clientId);
		if (bclient == null)
			throw new WnamException("Client not found");
		manager.setActiveClient(bclient.getId());
		log.debug("Select active client {}", bclient.getName());
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/bclients/name/{clientId}")
	public ResponseEntity<String> getClientName(@PathVariable String clientId) {
		BClient bclient = manager.find(clientId);
		// An unknown id yields 404 with no body. Otherwise the bare name is returned as UTF-8
		// plain text.
		if (bclient == null) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		} else {
			HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.setContentType(new MediaType("text", "plain", StandardCharsets.UTF_8));
			return new ResponseEntity<>(bclient.getName(), responseHeaders, HttpStatus.OK);
		}
	}
		
	/**
	 * Builds one node per root client, and fillChilds completes each one depth-first before it is
	 * added.
	 */
	private List<BClientNode> getbClientNodes() {
		List<BClientNode> nodes = new ArrayList<>();
		Collection<BClient> clients = manager.getRootClients();
		for (BClient bclient : clients) {
			BClientNode node = new BClientNode(bclient);
			fillChilds(node);
			nodes.add(node);
		}
		return nodes;
	}

	/**
	 * Recurses into each child before attaching the list. A client with no children keeps nodes as
	 * null, not an empty list.
	 */
	private void fillChilds(BClientNode parentNode) {
		List<BClient> childs = manager.getChildClients(parentNode.getId());
		if (childs.isEmpty()) {
			return;
		}
		List<BClientNode> nodes = new ArrayList<>();
		for (BClient bclient : childs) {
			BClientNode node = new BClientNode(bclient);
			fillChilds(node);
			nodes.add(node);
		}
		parentNode.setNodes(nodes);
	}
}
