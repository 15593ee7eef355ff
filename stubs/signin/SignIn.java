/*
 * Stand-in sign-in provider for WNAM: an outside server that can't be had here. It listens on
 * 127.0.0.1 and takes the sign-in requests WNAM sends to a provider whose address it reads from
 * settings: the MobileID (Mobile Connect) si-authorize request at mobileid_url, e.g.
 * http://127.0.0.1:18080/si-authorize. Every request is accepted with an empty JSON object "{}"
 * (the provider's answer arrives later, from the handset, at WNAM's /api/mobileid), recorded as
 * one line "METHOD path?query body" (form bodies URL-decoded), printed to stdout and kept;
 * GET /_sent returns the recorded lines.
 *
 * Run (JDK 11+):  java stubs/signin/SignIn.java [port]     (default port 18080)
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

public class SignIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String answer;
            String type = "text/plain; charset=utf-8";
            if ("/_sent".equals(ex.getRequestURI().getPath())) {
                answer = String.join("\n", requests);
            } else {
                String query = ex.getRequestURI().getRawQuery();
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                        + (query != null ? "?" + URLDecoder.decode(query, "UTF-8") : "")
                        + (body.isEmpty() ? "" : " " + URLDecoder.decode(body, "UTF-8"));
                requests.add(line);
                System.out.println(line);
                answer = "{}";
                type = "application/json; charset=utf-8";
            }
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        System.out.println("Sign-in stand-in listening on 127.0.0.1:" + port);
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
