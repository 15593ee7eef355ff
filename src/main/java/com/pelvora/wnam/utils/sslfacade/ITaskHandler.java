/*
 * Callback given an ITasks batch to process, which may throw SSLException.
 */
package com.pelvora.wnam.utils.sslfacade;

import javax.net.ssl.SSLException;

public interface ITaskHandler {
    void process(ITasks delegatedTasks) throws SSLException;
}
