/*
 * Checks login behaviour against the running application, mostly through a real HTTP client. For
 * per-address cases it uses MockMvc with the security filter chain added. The tests cover the
 * form, the redirect after a right or wrong password, the audit row of a failure, blocking after
 * repeated failures, the session record from opening to logout, and refusal at the session limit.
 * They share the context's state: audit counts, session records and the security bean's
 * maxSessions. Unique nanoTime suffixes keep one run's counters apart from another's.
 */
package ru.selreria.odgassist.v3;

import javax.servlet.Filter;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.WebApplicationContext;

import ru.selreria.odgassist.model.VaadinSessionInformation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.AuditTrailRepository;
import ru.selreria.odgassist.v3.session_utils.VaadinSessionListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/**
 * The login page, admin's login through the security chain, a refused password with its audit row; and
 * the other jobs that go through the security chain and the servlets.
 */
public class LoginTest extends ApplicationTestBase {

    /**
     * The tests read 302 responses and their Location directly, so this client hands back
     * redirects instead of following them.
     */
    @Autowired
    private TestRestTemplate restTemplate;

    /**
     * Counted before and after an action to prove that exactly one audit row was added.
     */
    @Autowired
    private AuditTrailRepository auditTrailRepository;

    @Autowired
    private WebApplicationContext webApplicationContext;

    /**
     * Added to MockMvc so that requests pass through the same security chain as real HTTP calls.
     */
    @Autowired
    private Filter springSecurityFilterChain;
    @Autowired
    private ApplicationContext context;

    /**
     * Used only for the max-id query over session records.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Posts the same form as a browser and returns the raw response, so its status, Location and
     * Set-Cookie can be inspected.
     */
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

    /** A shared task link (#!external_process_open/id) opened before login keeps its view through the login form. */
    @Test
    public void loginFormCarriesTheLinkedViewThroughTheLogin() {
        String page = restTemplate.getForEntity("/login", String.class).getBody();
        // The browser never sends the URL fragment. Appending location.hash to the action on
        // submit carries a link such as #!external_process_open/id through the login post.
        assertTrue(page.contains("onsubmit=\"this.action += location.hash\""));
    }

    @Test
    public void adminLogsInAndLandsOnTheMainPage() {
        ResponseEntity<String> response = postLogin(ADMIN, ADMIN_PASSWORD);
        // 302 to the root means the login succeeded.
        assertEquals(HttpStatus.FOUND, response.getStatusCode());
        assertTrue(response.getHeaders().getLocation().toString().endsWith("/"));
    }

    @Test
    public void wrongPasswordReturnsToLoginWithErrorAndIsAudited() {
        long before = auditTrailRepository.count();
        ResponseEntity<String> response = postLogin(ADMIN, "wrong-password");
        assertEquals(HttpStatus.FOUND, response.getStatusCode());
        assertTrue(response.getHeaders().getLocation().toString().endsWith("/login?error"));
        // Exactly one row. Other writers to the audit table at the same time would break this
        // count.
        assertEquals(before + 1, auditTrailRepository.count());
    }

    /**
     * Sets the remote address by hand, because MockMvc requests would otherwise all share one
     * address and failures are counted per address.
     */
    private static MockHttpServletRequestBuilder loginFrom(String address, String password) {
        return post("/login").param("username", ADMIN).param("password", password)
                .with(request -> {
                    request.setRemoteAddr(address);
                    return request;
                });
    }

    @Test
    public void tooManyFailuresBlockTheAddressButNotOthers() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(webApplicationContext).addFilters(springSecurityFilterChain).build();
        // A fresh address, so failures left over from earlier tests do not count toward the block.
        String address = "blocked-host-" + System.nanoTime();
        // Ten wrong passwords are each still answered with /login?error, so the block only shows
        // from the next attempt.
        for (int i = 0; i < 10; i++) {
            mvc.perform(loginFrom(address, "wrong-password")).andExpect(redirectedUrl("/login?error"));
        }
        // With the address blocked, even the right password is sent to /login?tma. The session is
        // kept to check that it stays logged out.
        MockHttpSession session = (MockHttpSession) mvc.perform(loginFrom(address, ADMIN_PASSWORD))
                .andExpect(redirectedUrl("/login?tma")).andReturn().getRequest().getSession();
        // the refused login leaves its session not logged in
        assertEquals("http://localhost/login", mvc.perform(get("/").session(session)).andReturn().getResponse().getRedirectedUrl());
        // A different address logs in normally with the same account, so the block is per address,
        // not per user.
        mvc.perform(loginFrom("other-host-" + System.nanoTime(), ADMIN_PASSWORD)).andExpect(redirectedUrl("/"));
    }

    /**
     * Builds a request entity carrying the login's JSESSIONID. If the response set none, the
     * cookie header value is null.
     */
    private static HttpEntity<Void> withSessionOf(ResponseEntity<?> login) {
        String cookie = login.getHeaders().get(HttpHeaders.SET_COOKIE).stream()
                .filter(c -> c.startsWith("JSESSIONID=")).map(c -> c.split(";")[0]).findFirst().orElse(null);
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie);
        return new HttpEntity<>(headers);
    }

    /**
     * The newest session record, or null on an empty table because JPQL max over no rows gives
     * null.
     */
    private Long lastSessionRecordId() {
        return entityManager.createQuery("select max(e.id) from VaadinSessionInformation e", Long.class).getSingleResult();
    }

    /** The browser session is recorded when the page opens and closed at logout. */
    @Test
    public void browserSessionIsRecordedFromOpeningToLogout() {
        // before may be null when no session record exists yet, hence the null check below.
        Long before = lastSessionRecordId();
        HttpEntity<Void> session = withSessionOf(postLogin(ADMIN, ADMIN_PASSWORD));
        // Opening the main page with the session is what creates the record.
        assertEquals(HttpStatus.OK, restTemplate.exchange("/", HttpMethod.GET, session, String.class).getStatusCode());
        Long id = lastSessionRecordId();
        // A higher id than before proves that a new record was written by this opening.
        assertTrue(before == null || id > before);
        VaadinSessionInformation record = DefaultService.getViewService().findSessionsById(id);
        assertNotNull(record.getStartDate());
        assertNull(record.getEndDate());

        long audited = auditTrailRepository.count();
        // Logout is done with a GET and redirects to /login?logged-out.
        ResponseEntity<String> logout = restTemplate.exchange("/logout", HttpMethod.GET, session, String.class);
        assertTrue(logout.getHeaders().getLocation().toString().endsWith("/login?logged-out"));
        // Logout writes one audit row.
        assertEquals(audited + 1, auditTrailRepository.count());
        // Read again after logout, the same record now has its end date.
        assertNotNull(DefaultService.getViewService().findSessionsById(id).getEndDate());
    }

    /** With as many open sessions as ru.odg.max_sessions allows, a login is turned away. */
    @Test
    public void loginIsRefusedWhenTheSessionLimitIsReached() {
        // Looked up by its class name as it stands, to reach the private maxSessions field.
        ApplicationOdgAssist.SecutiryConfiguration security = context.getBean(ApplicationOdgAssist.SecutiryConfiguration.class);
        Object limit = ReflectionTestUtils.getField(security, "maxSessions");
        // Setting the limit to the current active count means one more login would go over it.
        ReflectionTestUtils.setField(security, "maxSessions", VaadinSessionListener.getActiveSessions());
        try {
            assertTrue(postLogin(ADMIN, ADMIN_PASSWORD).getHeaders().getLocation().toString().endsWith("/login?tooMuchActiveUsers"));
        } finally {
            // Restored in finally, or every later login in the shared context would be refused.
            ReflectionTestUtils.setField(security, "maxSessions", limit);
        }
    }
}
