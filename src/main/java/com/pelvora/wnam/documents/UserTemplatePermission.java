/*
 * Declares four constants in ordinal order: DENY, SELECT, EDIT, EXPERT.
 */
package com.pelvora.wnam.documents;

public enum UserTemplatePermission {
	DENY, SELECT, EDIT, EXPERT
}
