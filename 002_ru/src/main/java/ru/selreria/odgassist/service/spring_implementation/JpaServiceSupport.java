package ru.selreria.odgassist.service.spring_implementation;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

import org.springframework.context.ApplicationContext;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Common persistence plumbing of the Spring services that DefaultService creates itself (they are
 * not container beans, so they run their writes through a TransactionTemplate). Entities without
 * a repository of their own are read and written through the shared EntityManager; queries name
 * the entity by its class name, which Hibernate accepts in JPQL.
 */
public abstract class JpaServiceSupport {

    protected final ApplicationContext applicationContext;
    private volatile EntityManager entityManager;
    private volatile EntityManagerFactory entityManagerFactory;
    private volatile TransactionTemplate transactionTemplate;

    protected JpaServiceSupport(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    protected <R> R repository(Class<R> type) {
        return applicationContext.getBean(type);
    }

    /**
     * Built on first use rather than in the constructor, and this also sets entityManagerFactory.
     * The shared EntityManager works with the transaction current at each call, so one instance
     * serves every thread.
     */
    protected EntityManager em() {
        if (entityManager == null) {
            entityManagerFactory = applicationContext.getBean(EntityManagerFactory.class);
            entityManager = SharedEntityManagerCreator.createSharedEntityManager(entityManagerFactory);
        }
        return entityManager;
    }

    protected TransactionTemplate tx() {
        if (transactionTemplate == null) {
            transactionTemplate = new TransactionTemplate(applicationContext.getBean(PlatformTransactionManager.class));
        }
        return transactionTemplate;
    }

    /**
     * Persists a new entity (no id, or a primitive id still 0; its generated id is then set on the
     * object passed in) or merges a stored one, as Spring Data's save does.
     */
    protected <T> T store(T entity) {
        return tx().execute(status -> {
            // Must come before the next line, because entityManagerFactory is only set by em().
            EntityManager manager = em();
            Object id = entityManagerFactory.getPersistenceUnitUtil().getIdentifier(entity);
            // A numeric id of 0 counts as new, as for a primitive long id never assigned. Any
            // other id is merged, and then the managed copy is returned, not the argument.
            if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
                manager.persist(entity);
                return entity;
            }
            return manager.merge(entity);
        });
    }

    protected void remove(Object entity) {
        tx().execute(status -> {
            EntityManager manager = em();
            // remove accepts only a managed instance, so a detached one is merged first and its
            // merged copy is removed.
            manager.remove(manager.contains(entity) ? entity : manager.merge(entity));
            return null;
        });
    }

    protected <T> T byId(Class<T> type, Object id) {
        // A null id gives null here. EntityManager.find would throw IllegalArgumentException
        // instead.
        if (id == null) {
            return null;
        }
        return em().find(type, id);
    }

    protected <T> List<T> all(Class<T> type) {
        return em().createQuery("select e from " + type.getName() + " e", type).getResultList();
    }

    /**
     * Runs "select e from Type e " + clause, with ?1, ?2... bound to the parameters in order.
     */
    protected <T> List<T> where(Class<T> type, String clause, Object... parameters) {
        return query(type, "select e from " + type.getName() + " e " + clause, parameters);
    }

    protected <T> List<T> query(Class<T> type, String jpql, Object... parameters) {
        // A null parameter gives an empty list without running the query. "= null" in JPQL matches
        // no row, so the result is the same, and null never means "is null" here.
        for (Object parameter : parameters) {
            if (parameter == null) {
                return Collections.emptyList();
            }
        }
        TypedQuery<T> query = em().createQuery(jpql, type);
        for (int i = 0; i < parameters.length; i++) {
            // Positional parameters are 1-based, so ?1 binds parameters[0].
            query.setParameter(i + 1, parameters[i]);
        }
        return query.getResultList();
    }

    /**
     * Returns the first row, or null when there is none. Without an order by in the clause, the
     * database decides which row comes first.
     */
    protected <T> T first(Class<T> type, String clause, Object... parameters) {
        List<T> result = where(type, clause, parameters);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * JPQL names the entity by its fully qualified class name.
     */
    protected static String entity(Class<?> type) {
        return type.getName();
    }
}
