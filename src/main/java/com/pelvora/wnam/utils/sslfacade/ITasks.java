package com.pelvora.wnam.utils.sslfacade;

import javax.net.ssl.SSLException;

/**
 * Definition of loading task
 *
 */
public interface ITasks {
    /**
     * Get next piece of work
     * @return Runnable
     */
    Runnable next();

    /**
     * Upon completing the task, the handshake needs to be resumed
     * Data will flow in
     * @throws javax.net.ssl.SSLException
     */
    void done() throws SSLException;
}
