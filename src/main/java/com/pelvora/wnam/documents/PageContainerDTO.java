/*
 * Wraps a container and its pages for JSON export and import. The two-argument constructor mutates
 * the passed objects by clearing the default flag, ids and container links. Language overrides are
 * carried as a property of this wrapper, because PageContainer hides them from JSON.
 * setLangParameters holds them until a container exists, so the JSON property order does not
 * matter.
 */
package com.pelvora.wnam.documents;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageContainerDTO {

	private PageContainer pageContainer;
	
	private List<Page> pages;

	private List<LangParameters> pendingLangParameters;

	public PageContainerDTO(){}
	
	public PageContainerDTO(PageContainer pageContainer, List<Page> pages){
		this.pageContainer = pageContainer;
		this.pages = pages;
		
		pageContainer.setDef(false);
		pageContainer.setId(null);
		for(Page p : pages){
			p.setContainerId(null);
			p.setId(null);
		}
	}

	public PageContainer getPageContainer() {
		return pageContainer;
	}

	public void setPageContainer(PageContainer pageContainer) {
		this.pageContainer = pageContainer;
		// Applies overrides that arrived before the container did, clearing the pending list
		// first.
		if (pageContainer != null && pendingLangParameters != null) {
			List<LangParameters> list = pendingLangParameters;
			pendingLangParameters = null;
			setLangParameters(list);
		}
	}

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public List<LangParameters> getLangParameters() {
		// Throws NullPointerException when no container is set.
		return pageContainer.getLangParameters();
	}

	public void setLangParameters(List<LangParameters> list) {
		if (pageContainer == null) {
			pendingLangParameters = list;
			return;
		}
		// Replaces rather than merges the container's existing overrides.
		pageContainer.getLangParameters().clear();
		pageContainer.getLangParameters().addAll(list);
	}

	
	
}
