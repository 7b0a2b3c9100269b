package ru.selreria.odgassist.v3;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import ru.selreria.odgassist.service.spring_implementation.repository.AuditTrailRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J-LOGIN-1: the login page, admin's login through the security chain, a refused password with its audit row.
 */
public class LoginTest extends ApplicationTestBase {

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private AuditTrailRepository auditTrailRepository;

    private ResponseEntity<String> postLogin(String user, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", user);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return restTemplate.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }

    @Test
    public void loginPageShowsTheForm() {
        ResponseEntity<String> page = restTemplate.getForEntity("/login", String.class);
        assertEquals(HttpStatus.OK, page.getStatusCode());
        assertTrue(page.getBody().contains("name=\"username\""));
        assertTrue(page.getBody().contains("name=\"password\""));
    }

    @Test
    public void adminLogsInAndLandsOnTheMainPage() {
        ResponseEntity<String> response = postLogin(ADMIN, ADMIN_PASSWORD);
        assertEquals(HttpStatus.FOUND, response.getStatusCode());
        assertTrue(response.getHeaders().getLocation().toString().endsWith("/"));
    }

    @Test
    public void wrongPasswordReturnsToLoginWithErrorAndIsAudited() {
        long before = auditTrailRepository.count();
        ResponseEntity<String> response = postLogin(ADMIN, "wrong-password");
        assertEquals(HttpStatus.FOUND, response.getStatusCode());
        assertTrue(response.getHeaders().getLocation().toString().endsWith("/login?error"));
        assertEquals(before + 1, auditTrailRepository.count());
    }
}
