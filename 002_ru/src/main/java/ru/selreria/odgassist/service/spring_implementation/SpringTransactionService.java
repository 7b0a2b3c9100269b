/*
 * Runs caller code inside a Spring transaction and puts detached entities back into the Hibernate
 * session. wrapWithTransaction hands the TransactionStatus of the tx() callback to the caller's
 * Consumer, so the caller can act on that transaction. attachObject unwraps the JPA EntityManager
 * to Hibernate's SessionImplementor. It then reattaches the entity and the loaded collection
 * elements that persist cascades to.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.Collection;
import java.util.function.Consumer;

import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.CascadingActions;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;

import ru.selreria.odgassist.service.TransactionService;

public class SpringTransactionService extends JpaServiceSupport implements TransactionService {

    public SpringTransactionService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public void wrapWithTransaction(Consumer<TransactionStatus> action) {
        tx().execute(status -> {
            action.accept(status);
            return null;
        });
    }

    @Override
    public void attachObject(Object entity) {
        tx().execute(status -> {
            reattach(em().unwrap(SessionImplementor.class), entity);
            return null;
        });
    }

    /**
     * Reattaches the instance and the loaded elements of its collections that the flush cascades its persist
     * to (which refuses a detached element).
     */
    private void reattach(SessionImplementor session, Object entity) {
        // An instance the session already manages is left alone, which also ends the recursion
        // when entities refer to each other in a cycle.
        if (session.contains(entity)) {
            return;
        }
        SavedInstanceKeeper.takeStoredChanges(session, entity);
        session.saveOrUpdate(entity);
        EntityPersister persister = session.getEntityPersister(null, entity);
        Object[] values = persister.getPropertyValues(entity);
        for (int i = 0; i < values.length; i++) {
            // Only collections Hibernate has already initialized are walked, so reattaching never
            // starts lazy loading; the cascade style at the same index i as the property value
            // decides whether persist-on-flush reaches the elements.
            if (values[i] instanceof PersistentCollection && ((PersistentCollection) values[i]).wasInitialized()
                    && values[i] instanceof Collection
                    && persister.getPropertyCascadeStyles()[i].doCascade(CascadingActions.PERSIST_ON_FLUSH)) {
                ((Collection<?>) values[i]).forEach(element -> reattach(session, element));
            }
        }
    }
}
