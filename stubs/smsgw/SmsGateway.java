/*
 * Stand-in SMS gateway for WNAM: an outside server that can't be had here. It listens on 127.0.0.1
 * and accepts every message WNAM's gateway providers send it:
 *  - the HTTP_GET / HTTP_POST providers, pointed at it by the auth settings' SMS header (gateway URL)
 *    or SMS text (URL template), e.g. http://127.0.0.1:13013/send;
 *  - the Kannel provider, through the kannel_url setting (default http://127.0.0.1:13013), at
 *    /cgi-bin/sendsms, answered "0: Accepted for delivery" as Kannel does.
 * Each message is recorded as one line "METHOD path?query body", printed to stdout and kept;
 * GET /_sent returns the recorded lines. Nothing is delivered anywhere.
 *
 * Run (JDK 11+):  java stubs/smsgw/SmsGateway.java [port]     (default port 13013)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsGateway {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 13013;
        List<String> sent = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String answer;
            if ("/_sent".equals(ex.getRequestURI().getPath())) {
                answer = String.join("\n", sent);
            } else {
                String query = ex.getRequestURI().getRawQuery();
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                        + (query != null ? "?" + URLDecoder.decode(query, "UTF-8") : "")
                        + (body.isEmpty() ? "" : " " + URLDecoder.decode(body, "UTF-8"));
                sent.add(line);
                System.out.println(line);
                answer = ex.getRequestURI().getPath().startsWith("/cgi-bin/sendsms") ? "0: Accepted for delivery" : "OK";
            }
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + port);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
