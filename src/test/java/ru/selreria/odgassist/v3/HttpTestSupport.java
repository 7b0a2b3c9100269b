/*
 * Drives the running application over HTTP as one logged-in user. login posts the form credentials
 * to /login and keeps the session cookie, and every later exchange, get or getBytes call sends
 * that cookie back through entity. Calls made before login go out without a Cookie header. entity
 * also picks the content type from the body: form maps go urlencoded and other non-String objects
 * go as JSON.
 */
package ru.selreria.odgassist.v3;

import java.net.URI;
import java.util.List;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Calls the running test context over HTTP with the session cookie of a logged-in admin.
 */
public class HttpTestSupport {

    private final TestRestTemplate restTemplate;
    /**
     * Only the name=value part of the cookie, e.g. "JSESSIONID=ABC" out of "JSESSIONID=ABC;
     * Path=/; HttpOnly". It stays null until a login response sets one.
     */
    private String sessionCookie;

    public HttpTestSupport(TestRestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /** Logs admin in through the form login of the security chain, keeping the new session cookie. */
    public HttpTestSupport login(String user, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", user);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        ResponseEntity<String> response = restTemplate.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
        List<String> cookies = response.getHeaders().get(HttpHeaders.SET_COOKIE);
        for (String cookie : cookies) {
            if (cookie.startsWith("JSESSIONID=")) {
                // Cuts off the attributes from the first semicolon on. If several JSESSIONID
                // headers arrive, the last one wins.
                sessionCookie = cookie.substring(0, cookie.indexOf(';'));
            }
        }
        // Returns this so a test can chain login straight into its first call.
        return this;
    }

    public <T> ResponseEntity<T> exchange(HttpMethod method, String url, Object body, Class<T> type) {
        // A String URL goes through URI template expansion, so braces in it are read as variables;
        // use the URI overload for encoded paths.
        return restTemplate.exchange(url, method, entity(body), type);
    }

    /** For paths that are already percent-encoded (no URI template expansion). */
    public <T> ResponseEntity<T> exchange(HttpMethod method, URI url, Object body, Class<T> type) {
        return restTemplate.exchange(url, method, entity(body), type);
    }

    private HttpEntity<Object> entity(Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (sessionCookie != null) {
            headers.add(HttpHeaders.COOKIE, sessionCookie);
        }
        // Form maps are sent urlencoded. String bodies get no type here and are left to the
        // message converter. A null body means no body and no Content-Type.
        if (body instanceof MultiValueMap) {
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        } else if (body != null && !(body instanceof String)) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        return new HttpEntity<>(body, headers);
    }

    public ResponseEntity<String> get(String url) {
        return exchange(HttpMethod.GET, url, null, String.class);
    }

    public ResponseEntity<byte[]> getBytes(String url) {
        return exchange(HttpMethod.GET, url, null, byte[].class);
    }
}
