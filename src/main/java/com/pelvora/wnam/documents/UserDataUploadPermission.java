/*
 * Declares four constants in ordinal order: DENY, MACS, MAC_PHONES, ALL.
 */
package com.pelvora.wnam.documents;

public enum UserDataUploadPermission {
	DENY, MACS, MAC_PHONES, ALL
}
