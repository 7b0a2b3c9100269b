/*
 * Keeps, per resource installation id, the task views subscribed to that installation, and
 * separately the last string value published for it. subscribe and unsubscribe both reduce to add
 * and remove on a two-level concurrent map: installation id to a map from view object to its
 * Subscription. publish and getSingleResult work only on the second map, so storing a value
 * touches no subscription, and the listening views are read back with getSubscribers. Both maps
 * are concurrent hash maps, so each single read or write on them is thread-safe.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.hardware_processors.v2.SpreadSheetInfo;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.HardwareManagementService;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskWrapper;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;

/**
 * Keeps which task views listen to which equipment (resource installations with a hardware
 * converter) and the last value each piece of equipment reported through {@link #publish}.
 */
public class SpringHardwareManagementService implements HardwareManagementService {

    /**
     * One listening task view: the view, the task it shows, the user working on it and, for
     * spreadsheet tasks, the spreadsheet position the values go to.
     */
    public static final class Subscription {
        /**
         * Fixed at construction and without setters, so a changed task or user needs a new
         * subscribe call, which replaces the old entry for the same view.
         */
        private final Object view;
        private final DivisionTask divisionTask;
        private final MasterUser masterUser;
        private final SpreadSheetInfo spreadSheetInfo;

        Subscription(Object view, DivisionTask divisionTask, MasterUser masterUser, SpreadSheetInfo spreadSheetInfo) {
            this.view = view;
            this.divisionTask = divisionTask;
            this.masterUser = masterUser;
            this.spreadSheetInfo = spreadSheetInfo;
        }

        public Object getView() {
            return view;
        }

        public DivisionTask getDivisionTask() {
            return divisionTask;
        }

        public MasterUser getMasterUser() {
            return masterUser;
        }

        public SpreadSheetInfo getSpreadSheetInfo() {
            return spreadSheetInfo;
        }
    }

    private final ApplicationContext applicationContext;
    /**
     * The outer key is the installation id and the inner key is the view object itself, so one
     * view holds at most one subscription per installation, as judged by the view's equals and
     * hashCode.
     */
    private final Map<Long, Map<Object, Subscription>> subscriptions = new ConcurrentHashMap<>();
    /**
     * Maps installation id to the latest published value; later publishes overwrite earlier ones,
     * and nothing in this class removes entries.
     */
    private final Map<Long, String> lastResults = new ConcurrentHashMap<>();

    public SpringHardwareManagementService(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private void add(Object view, ResourceInstallation resourceInstallation, DivisionTask divisionTask, MasterUser masterUser, SpreadSheetInfo spreadSheetInfo) {
        // computeIfAbsent creates the inner map atomically on the first subscription, and putting
        // the same view again replaces its Subscription. A null installation, or one with a null
        // id, throws here, unlike in remove.
        subscriptions.computeIfAbsent(resourceInstallation.getId(), id -> new ConcurrentHashMap<>())
                .put(view, new Subscription(view, divisionTask, masterUser, spreadSheetInfo));
    }

    private void remove(Object view, ResourceInstallation resourceInstallation) {
        // Unsubscribing with no installation is a no-op rather than an error.
        if (resourceInstallation == null) {
            return;
        }
        Map<Object, Subscription> listeners = subscriptions.get(resourceInstallation.getId());
        if (listeners != null) {
            // The inner map stays even when it becomes empty, and getSubscribers then returns its
            // empty key set.
            listeners.remove(view);
        }
    }

    @Override
    public void subscribe(DivisionTaskWrapper divisionTaskWrapper, ResourceInstallation resourceInstallation, DivisionTask divisionTask, MasterUser masterUser, SpreadSheetInfo spreadSheetInfo) {
        add(divisionTaskWrapper, resourceInstallation, divisionTask, masterUser, spreadSheetInfo);
    }

    @Override
    public void subscribe(OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent, ResourceInstallation resourceInstallation, DivisionTask divisionTask, MasterUser masterUser, SpreadSheetInfo spreadSheetInfo) {
        add(ordinaryDivisionTaskComponent, resourceInstallation, divisionTask, masterUser, spreadSheetInfo);
    }

    @Override
    public void unsubscribe(DivisionTaskWrapper divisionTaskWrapper, ResourceInstallation resourceInstallation) {
        remove(divisionTaskWrapper, resourceInstallation);
    }

    @Override
    public void unsubscribe(OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent, ResourceInstallation resourceInstallation) {
        remove(ordinaryDivisionTaskComponent, resourceInstallation);
    }

    /**
     * The last value the equipment reported, or null when it has reported none.
     */
    @Override
    public String getSingleResult(ResourceInstallation resourceInstallation) {
        // Independent of subscriptions: a value comes back even when no view is listening.
        return lastResults.get(resourceInstallation.getId());
    }

    /**
     * Entry point of the equipment drivers: stores the value as the equipment's last result.
     */
    public void publish(ResourceInstallation resourceInstallation, String value) {
        lastResults.put(resourceInstallation.getId(), value);
    }

    /**
     * The task views currently listening to the equipment.
     */
    public Set<Object> getSubscribers(ResourceInstallation resourceInstallation) {
        Map<Object, Subscription> listeners = subscriptions.get(resourceInstallation.getId());
        // Returns the live key set of the inner map, not a copy, so later subscribes and
        // unsubscribes show through it; the set given for an unknown installation is immutable.
        return listeners == null ? java.util.Collections.emptySet() : listeners.keySet();
    }
}
