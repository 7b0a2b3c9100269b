// Stand-in for the Office 365 account service that RestOneDriveAPI calls (the real service can't be had here).
// It serves POST <base>/users/<user id>/reset-password on the loopback address and answers
// "<account name><br/><new password>", giving each program user one account whose password changes on every reset.
// Point the setting ru.selreria.odgassist.office365.api_url at getBaseUrl().
package standin.office365;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Office365ServiceStandIn {

    private static final Pattern RESET_PATH = Pattern.compile("^/users/([^/]+)/reset-password$");
    private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    private Office365ServiceStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on 127.0.0.1 at the given port (0: any free port).
     */
    public static Office365ServiceStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Office365ServiceStandIn standIn = new Office365ServiceStandIn(server);
        server.createContext("/users/", standIn::handle);
        server.start();
        return standIn;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The password last given to the account of a user, or null. */
    public String getPassword(String userId) {
        return passwords.get(userId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher matcher = RESET_PATH.matcher(exchange.getRequestURI().getPath());
            if (!matcher.matches()) {
                answer(exchange, 404, "Unknown address");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "Use POST");
                return;
            }
            String userId = matcher.group(1);
            String password = newPassword();
            passwords.put(userId, password);
            answer(exchange, 200, "odg_user_" + userId + "@standin.local<br/>" + password);
        } finally {
            exchange.close();
        }
    }

    private String newPassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            password.append(PASSWORD_CHARACTERS.charAt(random.nextInt(PASSWORD_CHARACTERS.length())));
        }
        return password.toString();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Office365ServiceStandIn standIn = start(port);
        System.out.println("Office 365 stand-in at " + standIn.getBaseUrl());
    }
}
