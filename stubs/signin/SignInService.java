package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the shared sign-in service, which can't be had here. It checks user ids and passwords against
 * the users file (default stubs/signin/users.txt) and answers as UserBasicAuth and IsvBasicAuth read it:
 * <ul>
 * <li>GET /authentication?userid=U&amp;pwd=P: the info of user U;</li>
 * <li>GET /server_authentication?userid=A&amp;pwd=P&amp;onBehalfOf=E: the external app A checked the same way,
 * then the info of the user whose extid is E.</li>
 * </ul>
 * Start, from the project root: <code>java stubs/signin/SignInService.java [port, default 8081] [users file]</code>
 */
public class SignInService {
    private static final String[] INFO = { "id", "extid", "fullname", "org_id", "org_name", "bssorgid", "roles" };

    private static List<String[]> users = new ArrayList<String[]>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/signin/users.txt"))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                // user id;password;id;extid;fullname;org_id;org_name;bssorgid;roles
                users.add(line.split(";", -1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/authentication", exchange -> {
            Map<String, String> query = query(exchange);
            answer(exchange, check(query));
        });
        server.createContext("/server_authentication", exchange -> {
            Map<String, String> query = query(exchange);
            String[] user = null;
            if (check(query) != null) {
                for (String[] candidate : users) {
                    if (candidate[3].equalsIgnoreCase(query.get("onBehalfOf"))) {
                        user = candidate;
                    }
                }
            }
            answer(exchange, user);
        });
        server.start();
        System.out.println("Sign-in service stand-in on port " + port + " with " + users.size() + " users");
    }

    /**
     * @return the user whose user id and password the query gives, or null
     */
    private static String[] check(Map<String, String> query) {
        for (String[] user : users) {
            if (user[0].equals(query.get("userid")) && user[1].equals(query.get("pwd"))) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyvalue = pair.split("=", 2);
                if (keyvalue.length == 2) {
                    query.put(keyvalue[0], URLDecoder.decode(keyvalue[1], StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String[] user) throws IOException {
        StringBuilder json = new StringBuilder("{\"openid_authorization\": ");
        if (user == null) {
            json.append("\"failure\"}");
        } else {
            json.append("\"success\", \"info\": {");
            for (int i = 0; i < INFO.length; i++) {
                json.append(i > 0 ? ", " : "").append(quote(INFO[i])).append(": ").append(quote(user[i + 2]));
            }
            json.append("}}");
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
