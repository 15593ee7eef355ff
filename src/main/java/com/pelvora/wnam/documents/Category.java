/*
 * Fixed set of category tags, ending with OTHER as the catch-all.
 */
package com.pelvora.wnam.documents;

public enum Category {
	AUTH,
	REDIRECT, 
	OVERLIMIT,
	QUIZ, 
	REPORTS,
	OTHER
}
