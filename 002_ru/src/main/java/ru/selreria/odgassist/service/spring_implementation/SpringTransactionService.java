package ru.selreria.odgassist.service.spring_implementation;

import java.util.function.Consumer;

import org.hibernate.Session;
import org.hibernate.engine.spi.SessionImplementor;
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
            if (!em().contains(entity)) {
                SavedInstanceKeeper.takeStoredChanges(em().unwrap(SessionImplementor.class), entity);
                em().unwrap(Session.class).saveOrUpdate(entity);
            }
            return null;
        });
    }
}
