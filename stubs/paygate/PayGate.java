// Stand-in for the Yandex.Kassa payment form (a billing service, not rebuilt here). WNAM's /cp/pay
// posts the customer's browser to the address in the setting yandex_kassa_url; point that setting at
// http://127.0.0.1:8099/ and this answers every payment as NOT paid: it shows the order it got and
// never sends the check/aviso notices. Only the tests send those notices, as the gateway would.
// Run: java stubs/paygate/PayGate.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PayGate {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String order = "", sum = "";
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8").replaceAll("[<>&'\"]", "") : "";
                if ("orderNumber".equals(kv[0])) order = value;
                if ("sum".equals(kv[0])) sum = value;
            }
            System.out.println("payment form: " + form + " -> unpaid");
            byte[] page = ("<html><body><h3>Платёж не выполнен</h3><p>Заказ " + order + ", сумма " + sum
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        System.out.println("payment gateway stand-in (always unpaid) on 127.0.0.1:" + port);
    }
}
