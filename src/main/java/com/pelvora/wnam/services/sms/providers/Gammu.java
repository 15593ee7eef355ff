/*
 * Sends an SMS by starting the configured gammu injection command as a child process, treating a
 * non-zero exit code as failure. The command's merged output is logged and put into the error
 * message.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * SMS through a local gammu modem service: runs the command at gammu_path (gammu-smsd-inject)
 * as "gammu_path TEXT +phone -unicode -text message".
 */
public class Gammu implements SmsHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final String gammuPath;

    public Gammu(String gammuPath) {
        this.gammuPath = gammuPath;
    }

    @Override
    public void sendSms(SendSmsTask t) throws SmsException {
        if (StringUtils.isEmpty(gammuPath)) {
            throw new SmsException("gammu_path is not set");
        }
        try {
            // The arguments go as a list, not a shell line, so a message with spaces or quotes
            // stays a single argument.
            Process p = new ProcessBuilder(gammuPath, "TEXT", "+" + t.getPhone(), "-unicode", "-text", t.getMessage())
                    .redirectErrorStream(true).start();
            // The merged output is read to its end before waitFor, so a child that writes a lot
            // cannot stall on a full pipe.
            String out = new String(IOUtils.toByteArray(p.getInputStream()), "UTF-8");
            int rc = p.waitFor();
            log.debug("gammu sms_to: +{} return {}, output '{}'", t.getPhone(), rc, out.trim());
            if (rc != 0) {
                throw new SmsException("gammu returned " + rc + ": " + out.trim());
            }
        } catch (SmsException e) {
            throw e;
        } catch (Exception e) {
            log.debug("gammu exception: ", e);
            throw new SmsException(e);
        }
    }
}
