/*
 * Names the four buffers: plain and cipher data, each inbound and outbound.
 */
package com.pelvora.wnam.utils.sslfacade;

public enum BufferType {
    IN_PLAIN, IN_CIPHER, OUT_PLAIN, OUT_CIPHER;
}
