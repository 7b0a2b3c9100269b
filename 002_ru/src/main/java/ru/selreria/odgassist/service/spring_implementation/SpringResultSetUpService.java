/*
 * Read-only access to result set-up records: its one method returns every ResultSetUp through the
 * all() helper of JpaServiceSupport, with no filtering or ordering.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.List;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.ui_elements.consolidate_results.ResultSetUp;
import ru.selreria.odgassist.service.ResultSetUpService;

public class SpringResultSetUpService extends JpaServiceSupport implements ResultSetUpService {

    public SpringResultSetUpService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public List<ResultSetUp> getResultSetUps() {
        return all(ResultSetUp.class);
    }
}
