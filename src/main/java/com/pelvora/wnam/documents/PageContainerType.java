/*
 * Lists every page container kind, each tied to a Category and a simpleMode flag. The flag is
 * false unless the two-argument constructor sets it. PageContainer.getCategory and isSimpleMode
 * delegate to these values. findByCategory filters values() and returns matches in declaration
 * order, so SMS comes before SMS_RECV. Renaming a constant changes its page file name, because
 * getPageName lowercases the constant's name.
 */
package com.pelvora.wnam.documents;

import java.util.ArrayList;
import java.util.List;

public enum PageContainerType {
	
	SMS (Category.AUTH, true),
	SMS_RECV (Category.AUTH, true),
	
	CALL (Category.AUTH, true),
	CALL_RECV (Category.AUTH, true),
	CALL_RECV_POOL(Category.AUTH, true),
	
	MOBILEID (Category.AUTH, true),
	
	LOGIN (Category.AUTH, true),
	
    EDELWEISS (Category.AUTH),
    
    SHELTER (Category.AUTH),
    
    ONECHOTEL (Category.AUTH),
    
    VOUCHER(Category.AUTH, true),
    
    DOMRU (Category.AUTH, true),

    REDIRECT (Category.REDIRECT, true),

    REDIRECT_SOCNET (Category.REDIRECT),
    REDIRECT_VIDEO (Category.REDIRECT, true),
    REDIRECT_IMAGE (Category.REDIRECT, true),
    
    OVERLIMIT (Category.OVERLIMIT),

    QUIZ (Category.QUIZ),
    QUIZ_FINISH (Category.QUIZ),
    
    REPORT (Category.REPORTS),
    
    OTHER (Category.OTHER),
    CNA_ESCAPE(Category.OTHER),
    PAGE_PARAMETERS (Category.OTHER),
    COUNTDOWN(Category.OTHER),
    PRINT_VOUCHER(Category.OTHER),
    ;

	private Category category;
	private boolean simpleMode = false;
	
	PageContainerType(Category category){
		this.category = category;
	}

	PageContainerType(Category category, boolean simpleMode){
		this(category);
		this.simpleMode = simpleMode;
	}

	public Category getCategory() {
		return category;
	}
	
	public boolean isSimpleMode(){
		return simpleMode;
	}
	
	public static List<PageContainerType> findByCategory(Category category){
		List<PageContainerType> result = new ArrayList<PageContainerType>();
		for(PageContainerType type : values()){
			if(type.getCategory().equals(category))
				result.add(type);
		}
		return result;
	}
}
