/*
 * Stores anchors through the shared JPA helpers: new anchors with store, changed ones with a merge
 * inside a transaction.
 */
package ru.selreria.odgassist.service.spring_implementation;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.service.AnchorManagementService;
import ru.selreria.wordreportgenerator.domain.Anchor;

public class SpringAnchorManagementService extends JpaServiceSupport implements AnchorManagementService {

    public SpringAnchorManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public void saveAnchor(Anchor anchor) {
        store(anchor);
    }

    @Override
    public void updateAnchor(Anchor anchor) {
        // The managed copy that merge returns is dropped, so the caller keeps working with its own
        // instance.
        tx().execute(status -> em().merge(anchor));
    }
}
