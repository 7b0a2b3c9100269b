// Stand-in for the outside support (helpdesk) service that SupportNotifier posts its requests to (the real
// service can't be had here). It serves POST <base>/api/cases.json on the loopback address, as SupportNotifier
// sends it: a JSON case ({"case": {...}}) or multipart form fields case[...] with an attached file
// case[attachments][0], under HTTP Basic auth "email:key". It refuses other credentials (401), records each case
// and saves its files under <folder>/<case id>/, and answers 201 with the created case.
// Point the setting ru.selreria.odgassist.v3.omnidesk.api.uri at getBaseUrl() + "/api/cases.json" and give the
// settings ru.selreria.odgassist.v3.omnidesk.api.email / .key the same email and key as this stand-in.
package standin.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SupportServiceStandIn {

    private final HttpServer server;
    private final String credentials;
    private final File folder;
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Map<String, Object>> cases = Collections.synchronizedList(new ArrayList<>());

    private SupportServiceStandIn(HttpServer server, String email, String key, File folder) {
        this.server = server;
        this.credentials = "Basic " + Base64.getEncoder().encodeToString((email + ":" + key).getBytes(StandardCharsets.UTF_8));
        this.folder = folder;
    }

    /**
     * Starts the stand-in on 127.0.0.1 at the given port (0: any free port), taking requests of the given account
     * and saving attached files under the folder.
     */
    public static SupportServiceStandIn start(int port, String email, String key, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SupportServiceStandIn standIn = new SupportServiceStandIn(server, email, key, folder);
        server.createContext("/api/cases.json", standIn::handle);
        server.start();
        return standIn;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The cases taken so far, in order: their fields, with "attachments" the saved files. */
    public List<Map<String, Object>> getCases() {
        return cases;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, Collections.singletonMap("error", "use POST"));
            } else if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, Collections.singletonMap("error", "wrong email or api key"));
            } else {
                Map<String, Object> created = createCase(exchange.getRequestHeaders().getFirst("Content-Type"),
                        read(exchange.getRequestBody()));
                System.out.println("case " + created.get("case_id") + " from " + created.get("user_email") + ": "
                        + created.get("subject") + ", files " + created.get("attachments"));
                answer(exchange, 201, Collections.singletonMap("case", created));
            }
        } catch (Exception e) {
            answer(exchange, 400, Collections.singletonMap("error", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> createCase(String contentType, byte[] body) throws Exception {
        Map<String, Object> created = new LinkedHashMap<>();
        List<String> attachments = new ArrayList<>();
        synchronized (cases) {
            created.put("case_id", cases.size() + 1);
            created.put("case_number", String.format("%06d", cases.size() + 1));
            if (contentType != null && contentType.startsWith("multipart/")) {
                MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, contentType));
                for (int i = 0; i < multipart.getCount(); i++) {
                    BodyPart part = multipart.getBodyPart(i);
                    String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
                    byte[] content = read(part.getInputStream());
                    if (part.getFileName() != null) {
                        File file = new File(new File(folder, String.valueOf(created.get("case_id"))), new File(part.getFileName()).getName());
                        file.getParentFile().mkdirs();
                        Files.write(file.toPath(), content);
                        attachments.add(file.getPath());
                    } else {
                        String charset = new ContentType(part.getContentType()).getParameter("charset");
                        created.put(name.replaceAll("^case\\[(.*)]$", "$1"),
                                new String(content, charset == null ? StandardCharsets.US_ASCII : Charset.forName(charset)));
                    }
                }
            } else {
                created.putAll((Map<String, Object>) mapper.readValue(body, Map.class).get("case"));
            }
            if (created.get("user_email") == null || created.get("subject") == null || created.get("content") == null) {
                throw new IllegalArgumentException("case needs user_email, subject and content");
            }
            created.put("status", "open");
            created.put("attachments", attachments);
            cases.add(created);
        }
        return created;
    }

    private static byte[] read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = inputStream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private void answer(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] body = mapper.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    /** Arguments: port, email, api key, folder for the attached files. */
    public static void main(String[] args) throws IOException {
        SupportServiceStandIn standIn = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("Support service stand-in at " + standIn.getBaseUrl() + "/api/cases.json, files in " + args[3]);
    }
}
