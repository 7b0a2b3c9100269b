package ru.selreria.odgassist.service.spring_implementation;

import com.google.common.collect.MapMaker;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import org.hibernate.boot.Metadata;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.MergeEvent;
import org.hibernate.event.spi.MergeEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.hibernate.type.Type;

/**
 * The callers of the services change the instances they loaded, save them, and go on using the same
 * instances (and saving them again), while every save (a repository's save, store) merges the instance
 * into a copy of its own. After each merge, the instance passed in is made to stand for what was stored:
 * it takes the id of its stored copy, and its collections count as stored, so its next save writes only
 * the changes made after this one (else a link added once is inserted again, and a removal is lost).
 * Registered for every merge of the persistence unit (META-INF/services).
 * <p>
 * Each instance also keeps the state it was loaded or last stored with, so that reattaching an instance
 * ({@link #takeStoredChanges}) writes what its caller changed since, and not its old view of the values that
 * others stored meanwhile (a view opened earlier holds old copies).
 */
public class SavedInstanceKeeper implements MergeEventListener, PostLoadEventListener, PostInsertEventListener,
        PostUpdateEventListener, Integrator {

    /**
     * Weak keys, so an entry goes away once its instance is unreachable. Guava's weak keys compare
     * by identity, so two instances that are equal by id keep separate states.
     */
    private static final Map<Object, Object[]> STORED_STATES = new MapMaker().weakKeys().makeMap();

    /**
     * Takes into the instance the values stored for it since it was loaded or stored, where its caller has
     * not changed them itself (collections are left to their snapshots).
     */
    public static void takeStoredChanges(SharedSessionContractImplementor session, Object entity) {
        Object[] known = STORED_STATES.get(entity);
        EntityPersister persister = session.getEntityPersister(null, entity);
        // Only instances seen at load or store have a known state. For any other instance, or when
        // the row is gone from the database, nothing is taken.
        Object[] stored = known == null ? null : persister.getDatabaseSnapshot(persister.getIdentifier(entity, session), session);
        if (stored == null) {
            return;
        }
        Type[] types = persister.getPropertyTypes();
        Object[] values = persister.getPropertyValues(entity);
        for (int i = 0; i < types.length; i++) {
            // A property is replaced only if it is updatable, not a collection, left unchanged by
            // the caller since it was known, and different in the database. Example: known A,
            // caller left A, database now B, so B is taken. Had the caller set C, C stays.
            if (!types[i].isCollectionType() && persister.getPropertyUpdateability()[i]
                    && !types[i].isDirty(known[i], values[i], session)
                    && types[i].isModified(stored[i], known[i], checkable(types[i].getColumnSpan(session.getFactory())), session)) {
                values[i] = types[i].resolve(stored[i], session, entity);
            }
        }
        persister.setPropertyValues(entity, values);
    }

    private static boolean[] checkable(int columns) {
        boolean[] checkable = new boolean[columns];
        Arrays.fill(checkable, true);
        return checkable;
    }

    private static void remember(Object entity, EntityPersister persister, Object[] state) {
        Object[] copy = new Object[state.length];
        for (int i = 0; i < state.length; i++) {
            // Deep copies, so later changes to the instance, such as a mutable Date, do not alter
            // the remembered state.
            copy[i] = persister.getPropertyTypes()[i].deepCopy(state[i], persister.getFactory());
        }
        STORED_STATES.put(entity, copy);
    }

    @Override
    public void onPostLoad(PostLoadEvent event) {
        remember(event.getEntity(), event.getPersister(), event.getPersister().getPropertyValues(event.getEntity()));
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        remember(event.getEntity(), event.getPersister(), event.getState());
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        remember(event.getEntity(), event.getPersister(), event.getState());
    }

    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return false;
    }

    @Override
    public void onMerge(MergeEvent event) {
        keep(event);
    }

    @Override
    public void onMerge(MergeEvent event, Map copiedAlready) {
        keep(event);
    }

    private void keep(MergeEvent event) {
        Object saved = event.getEntity();
        Object stored = event.getResult();
        // Nothing to do when the merge returned the instance itself, which means it was already
        // managed.
        if (saved == null || stored == null || saved == stored) {
            return;
        }
        SessionFactoryImplementor factory = event.getSession().getFactory();
        EntityPersister persister = event.getSession().getEntityPersister(event.getEntityName(), stored);
        Serializable id = persister.getIdentifier(stored, event.getSession());
        // Copies the id of the stored copy onto the caller's instance, so its next save merges
        // into that row instead of inserting another.
        if (!id.equals(persister.getIdentifier(saved, event.getSession()))) {
            persister.setIdentifier(saved, id, event.getSession());
        }
        // The caller's current values now count as the stored state that takeStoredChanges
        // compares against.
        remember(saved, persister, persister.getPropertyValues(saved));
        for (Object value : persister.getPropertyValues(saved)) {
            // Only initialized collections with a role hold elements to snapshot. Lazy ones that
            // were never loaded are left as they are.
            if (value instanceof PersistentCollection && ((PersistentCollection) value).wasInitialized()
                    && ((PersistentCollection) value).getRole() != null) {
                PersistentCollection collection = (PersistentCollection) value;
                // The new snapshot holds the current elements, and the dirty flag is cleared, so
                // the next flush writes only what changes after this save.
                collection.setSnapshot(collection.getKey(), collection.getRole(),
                        collection.getSnapshot(factory.getMetamodel().collectionPersister(collection.getRole())));
                collection.clearDirty();
            }
        }
    }

    @Override
    public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
        EventListenerRegistry registry = serviceRegistry.getService(EventListenerRegistry.class);
        // Appended after Hibernate's own merge listener, so event.getResult() is already set when
        // keep reads it.
        registry.appendListeners(EventType.MERGE, this);
        registry.appendListeners(EventType.POST_LOAD, this);
        registry.appendListeners(EventType.POST_INSERT, this);
        registry.appendListeners(EventType.POST_UPDATE, this);
    }

    @Override
    public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
    }
}
