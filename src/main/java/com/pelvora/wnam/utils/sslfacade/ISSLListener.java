/*
 * Callback pair receiving ByteBuffers, one method for wrapped data, one for plain.
 */
package com.pelvora.wnam.utils.sslfacade;

import java.nio.ByteBuffer;

public interface ISSLListener {
    void onWrappedData(ByteBuffer data);
    
    void onPlainData(ByteBuffer data);
}
