/*
 * Calls an account service over HTTP to reset a user's password and returns the response body as
 * text. One shared instance is created lazily through getInstance from the configured base
 * address; each reset opens and closes its own HTTP client.
 */
package ru.selreria.odgassist.controller;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import ru.selreria.odgassist.v3.PropertyUtil;

/**
 * HTTP client of the Office 365 account service. The service's base address is the setting
 * {@value #BASE_URL_PROPERTY}; a password reset is {@code POST <base>/users/<user id>/reset-password},
 * answered with "user name&lt;br/&gt;password" as text.
 */
public class RestOneDriveAPI implements RestOneDriveAPIInterface {

    public static final String BASE_URL_PROPERTY = "ru.selreria.odgassist.office365.api_url";

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile RestOneDriveAPI instance;

    private final String baseUrl;

    /**
     * Package-private, so other packages go through getInstance.
     */
    RestOneDriveAPI(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static RestOneDriveAPIInterface getInstance() {
        RestOneDriveAPI current = instance;
        if (current == null) {
            synchronized (RestOneDriveAPI.class) {
                // Re-read under the lock so two threads racing past the first check still create
                // only one instance.
                current = instance;
                if (current == null) {
                    current = new RestOneDriveAPI(PropertyUtil.readProperty(BASE_URL_PROPERTY));
                    instance = current;
                }
            }
        }
        return current;
    }

    @Override
    public String resetUserPasswordAndGetData(String userId) throws IOException {
        // The setting is read once on first use; if it is missing, every call fails here with an
        // IOException rather than getInstance failing.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            throw new IOException("The Office 365 service address (" + BASE_URL_PROPERTY + ") is not set");
        }
        // Drops one trailing slash so a base ending in "/" does not produce "//users".
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // The user id is form-encoded, so a space becomes "+", not "%20".
        HttpPost request = new HttpPost(base + "/users/" + URLEncoder.encode(userId, "UTF-8") + "/reset-password");
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status other than 200, other 2xx codes included, raises an IOException carrying
            // the status and body.
            if (status != 200) {
                throw new IOException("Office 365 service answered " + status + ": " + body);
            }
            return body;
        }
    }
}
