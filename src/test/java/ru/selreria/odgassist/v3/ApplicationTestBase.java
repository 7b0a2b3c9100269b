package ru.selreria.odgassist.v3;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessInstanceRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessTemplateRepository;

/**
 * The whole program started once for all tests that extend this class, on the test database.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ApplicationOdgAssist.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:postgresql://localhost:5432/${odg.test.database:odgassist_test}")
public abstract class ApplicationTestBase {

    static {
        // Runs when the class loads, so the folders exist before the Spring context starts.
        try {
            ApplicationOdgAssist.prepareFolders();
        } catch (java.io.IOException e) {
            // A static initializer cannot throw checked exceptions, so the IOException is wrapped.
            throw new IllegalStateException(e);
        }
    }

    protected static final String ADMIN = "admin";
    /** The password that ApplicationOdgAssist.addAdmin gives the first user. */
    protected static final String ADMIN_PASSWORD = "<ADMIN_PASSWORD>";

    @Autowired
    private ProcessInstanceRepository processInstanceRepository;

    @Autowired
    private ProcessTemplateRepository processTemplateRepository;

    /**
     * Tests that need only a process row save a bare ProcessInstance (with no template), which the program
     * itself never makes; such rows get a template of their own, so that the process views see data of the
     * program's shape.
     */
    @Before
    public void giveBareProcessesOfOtherTestsATemplate() {
        // Runs before every test and walks all process rows, so its cost grows with the table.
        for (ProcessInstance processInstance : processInstanceRepository.findAll()) {
            if (processInstance.getTemplate() == null) {
                ProcessTemplate processTemplate = new ProcessTemplate();
                processTemplate.setName("test " + processInstance.getId());
                // The template is saved first, so the process refers to a stored template when it
                // is saved.
                processInstance.setTemplate(processTemplateRepository.save(processTemplate));
                processInstanceRepository.save(processInstance);
            }
        }
    }
}
