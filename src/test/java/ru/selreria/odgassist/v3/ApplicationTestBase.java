package ru.selreria.odgassist.v3;

import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The whole program started once for all tests that extend this class, on the test database.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ApplicationOdgAssist.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:postgresql://localhost:5432/odgassist_test")
public abstract class ApplicationTestBase {

    protected static final String ADMIN = "admin";
    /** The password that ApplicationOdgAssist.addAdmin gives the first user. */
    protected static final String ADMIN_PASSWORD = "<ADMIN_PASSWORD>";
}
