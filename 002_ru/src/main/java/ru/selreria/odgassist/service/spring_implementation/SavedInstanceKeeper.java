package ru.selreria.odgassist.service.spring_implementation;

import java.io.Serializable;
import java.util.Map;

import org.hibernate.boot.Metadata;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.MergeEvent;
import org.hibernate.event.spi.MergeEventListener;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * The callers of the services change the instances they loaded, save them, and go on using the same
 * instances (and saving them again), while every save (a repository's save, store) merges the instance
 * into a copy of its own. After each merge, the instance passed in is made to stand for what was stored:
 * it takes the id of its stored copy, and its collections count as stored, so its next save writes only
 * the changes made after this one (else a link added once is inserted again, and a removal is lost).
 * Registered for every merge of the persistence unit (META-INF/services).
 */
public class SavedInstanceKeeper implements MergeEventListener, Integrator {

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
        if (saved == null || stored == null || saved == stored) {
            return;
        }
        SessionFactoryImplementor factory = event.getSession().getFactory();
        EntityPersister persister = event.getSession().getEntityPersister(event.getEntityName(), stored);
        Serializable id = persister.getIdentifier(stored, event.getSession());
        if (!id.equals(persister.getIdentifier(saved, event.getSession()))) {
            persister.setIdentifier(saved, id, event.getSession());
        }
        for (Object value : persister.getPropertyValues(saved)) {
            if (value instanceof PersistentCollection && ((PersistentCollection) value).wasInitialized()
                    && ((PersistentCollection) value).getRole() != null) {
                PersistentCollection collection = (PersistentCollection) value;
                collection.setSnapshot(collection.getKey(), collection.getRole(),
                        collection.getSnapshot(factory.getMetamodel().collectionPersister(collection.getRole())));
                collection.clearDirty();
            }
        }
    }

    @Override
    public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
        serviceRegistry.getService(EventListenerRegistry.class).appendListeners(EventType.MERGE, this);
    }

    @Override
    public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
    }
}
