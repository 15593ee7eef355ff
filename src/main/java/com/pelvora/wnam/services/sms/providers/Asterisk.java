package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Call through the local Asterisk PBX manager interface (AMI, 127.0.0.1:5038): logs in with the
 * gateway login and password and originates a call to the channel made from the pattern
 * (asterisk_pattern, %PHONE% replaced by the phone), with the task's message (the code, or the
 * pool caller number) as caller ID. The call is hung up as soon as it is answered.
 */
public class Asterisk implements CallHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String AMI_HOST = "127.0.0.1";
    private static final int AMI_PORT = 5038;
    private static final int TIMEOUT = 10000;

    private final String pattern;

    public Asterisk(String pattern) {
        this.pattern = StringUtils.isEmpty(pattern) ? "SIP/%PHONE%" : pattern;
    }

    @Override
    public void call(SendSmsTask t) throws SmsException {
        String channel = pattern.replace("%PHONE%", t.getPhone());
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(AMI_HOST, AMI_PORT), TIMEOUT);
            s.setSoTimeout(TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            // banner: "Asterisk Call Manager/x.y"
            in.readLine();

            String r = action(in, out, "Action: Login\r\nUsername: " + t.getAp().getSmsGatewayLogin()
                    + "\r\nSecret: " + t.getAp().getSmsGatewayPassword() + "\r\nEvents: off\r\n");
            if (!r.contains("Response: Success")) {
                throw new SmsException("asterisk login failed: " + r);
            }
            r = action(in, out, "Action: Originate\r\nChannel: " + channel
                    + "\r\nCallerID: " + t.getMessage()
                    + "\r\nApplication: Hangup\r\nTimeout: 30000\r\nAsync: true\r\n");
            log.debug("asterisk call_to: +{} channel={} callerid={} return '{}'", t.getPhone(), channel, t.getMessage(), r);
            action(in, out, "Action: Logoff\r\n");
            if (!r.contains("Response: Success")) {
                throw new SmsException("asterisk originate failed: " + r);
            }
        } catch (SmsException e) {
            throw e;
        } catch (Exception e) {
            throw new SmsException(e);
        }
    }

    // Sends one AMI action and returns its response block (lines up to the empty line)
    private static String action(BufferedReader in, OutputStream out, String action) throws Exception {
        out.write((action + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
