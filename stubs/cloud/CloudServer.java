// Stand-in for the app's cloud (the server at HttpClient.BASE_URL can't be had): a small HTTP server
// answering the four calls HttpClient makes, sign up, log in, token refresh and messages.
// Users live in memory; messages are read from the JSON file given at start, and each goes to a user once.
// Start: mvn -q compile exec:java -Dexec.args="PORT MESSAGES_FILE"
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudServer implements HttpHandler {
    private static final long TOKEN_LIFE_SECONDS = 24 * 60 * 60;

    private static class Account {
        String password;
        // Every token issued, with its expiry: a new one leaves the older ones valid until they expire
        final Map<String, Long> tokens = new HashMap<>();
        final Set<String> messagesGiven = new HashSet<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final String messagesFile;
    private final HttpServer server;

    private CloudServer(int port, String messagesFile) throws IOException {
        this.messagesFile = messagesFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", this);
        server.start();
    }

    public static CloudServer start(int port, String messagesFile) throws IOException {
        return new CloudServer(port, messagesFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Cloud stand-in on http://127.0.0.1:" + cloud.getPort());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> params = parseForm(exchange.getRequestBody());
            if (path.equals("/api/v1/registrations.json"))
                signup(exchange, params);
            else if (path.equals("/api/v1/sessions.json"))
                login(exchange, params);
            else if (path.equals("/api/v1/sessions/refresh.json"))
                refresh(exchange, params);
            else if (path.equals("/api/v1/messages.json"))
                messages(exchange);
            else
                answer(exchange, 404, "Not found");
        } catch (JSONException e) {
            answer(exchange, 500, e.getMessage());
        }
    }

    private void signup(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        String email = p.get("user[email]");
        String password = p.get("user[password]");
        String error = null;
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            error = "Email and password are required";
        else if (!password.equals(p.get("user[password_confirmation]")))
            error = "Password confirmation doesn't match Password";
        else if (accounts.containsKey(email))
            error = "Email has already been taken";
        if (error != null) {
            answer(exchange, 200, new JSONObject().put("errors", new JSONArray().put(error)).toString());
            return;
        }
        Account account = new Account();
        account.password = password;
        accounts.put(email, account);
        answerToken(exchange, account);
    }

    private void login(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        Account account = accounts.get(p.get("user[email]"));
        if (account == null || !account.password.equals(p.get("user[password]")))
            answer(exchange, 401, "Invalid email or password");
        else
            answerToken(exchange, account);
    }

    private void refresh(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        Account account = accounts.get(p.get("user[email]"));
        if (account == null || !isValid(account, p.get("user[authentication_token]")))
            answer(exchange, 401, "Invalid authentication token");
        else
            answerToken(exchange, account);
    }

    private void messages(HttpExchange exchange) throws IOException, JSONException {
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        Account account = null;
        for (Account a : accounts.values())
            if (isValid(a, token))
                account = a;
        if (account == null) {
            answer(exchange, 401, "Invalid authentication token");
            return;
        }
        JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get(messagesFile)), StandardCharsets.UTF_8));
        JSONArray fresh = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            if (account.messagesGiven.add(message.toString()))
                fresh.put(message);
        }
        answer(exchange, 200, fresh.toString());
    }

    private static boolean isValid(Account account, String token) {
        Long expiresAt = account.tokens.get(token);
        return expiresAt != null && System.currentTimeMillis() / 1000 < expiresAt;
    }

    private void answerToken(HttpExchange exchange, Account account) throws IOException, JSONException {
        String token = UUID.randomUUID().toString();
        long expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFE_SECONDS;
        account.tokens.put(token, expiresAt);
        answer(exchange, 200, new JSONObject()
                .put("authentication_token", token)
                .put("authentication_token_expires_at", String.valueOf(expiresAt)).toString());
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> params = new HashMap<>();
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
