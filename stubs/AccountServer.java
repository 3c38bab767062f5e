// Stand-in for the account API, a server of the app's maker. Run: java stubs/AccountServer.java PORT
// GET /account: 401 without a token, else {"accountId": ...}, new for a new token, the same after.
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> accountIds = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/account", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (token == null || !token.startsWith("Bearer ")) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                String accountId = accountIds.computeIfAbsent(token, t -> UUID.randomUUID().toString());
                byte[] body = ("{\"accountId\":\"" + accountId + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("AccountServer listening on " + server.getAddress());
    }
}
