/*
 * Keeps a process-wide record of which user holds each division task and which view is showing it,
 * so that two sessions cannot fill the same task at once. Every operation first takes the single
 * permit of one shared semaphore, so take, release and view changes never overlap. A caller takes
 * a task before editing and gets an AlreadyTakenException carrying the current holder and its view
 * if someone else holds it. The holder releases the task later, and changeMainComponent can point
 * the record at a different view in between. Views are held through weak references, so this
 * registry does not keep a closed view in memory.
 */
package ru.selreria.odgassist.v3.components.points_editor_view;

import com.vaadin.ui.Component;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * Only one instance exists, created eagerly and reached through getInstance, because the
 * constructor is private.
 */
public class SessionBlockingSIngleton {

    private final static SessionBlockingSIngleton ourInstance = new SessionBlockingSIngleton();
    /**
     * Maps a task id to the user who holds it. A task with no entry here counts as free, even when
     * a view is recorded for it.
     */
    private final ConcurrentHashMap<Long, MasterUser> taskUserMap = new ConcurrentHashMap<>(1000);
    /**
     * Maps a task id to the view that holds it. The component can be collected, so a lookup may
     * return a reference whose get yields null.
     */
    private final ConcurrentHashMap<Long, WeakReference<Component>> viewElements = new ConcurrentHashMap<>();

    /**
     * A single permit makes every method below run one at a time across all sessions.
     */
    private final Semaphore semaphore = new Semaphore(1);

    public static SessionBlockingSIngleton getInstance() {
        return ourInstance;
    }

    private SessionBlockingSIngleton() {
    }

    /**
     * Registers the user and view for the task and returns the user, or throws when another user
     * already holds the task. With a null user only the view is recorded and null is returned, so
     * the task stays free for the next caller.
     */
    public MasterUser takeDivisionTask(DivisionTask divisionTask, MasterUser user, Component fillingViewForList) throws AlreadyTakenException {
        boolean acquired = false;
        try {
            semaphore.acquire();
            // Set only after acquire succeeds, so the finally block never releases a permit this
            // call did not get.
            acquired = true;
            long divisionID = divisionTask.getId();
            if (taskUserMap.get(divisionID) != null){
                // If the weakly held view has been collected, component is null, the instanceof
                // test fails, and the exception is built with a null component.
                Component component = viewElements.get(divisionID).get();
                if (component instanceof FillingViewForList) {
                    throw new AlreadyTakenException(taskUserMap.get(divisionID), (FillingViewForList) component);
                }else{
                    throw new AlreadyTakenException(taskUserMap.get(divisionID), component);
                }
            }
            if (user != null){
                taskUserMap.put(divisionID, user);
            }
            viewElements.put(divisionID, new WeakReference<>(fillingViewForList));
            return user;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return user;
        }finally {
            if (acquired) {
                semaphore.release();
            }
        }
    }

    /**
     * Clears both entries only when the stored holder equals the given user. A call from another
     * user, or for a free task, changes nothing.
     */
    public void releaseDivisionTask(DivisionTask divisionTask, MasterUser user){
        boolean acquired = false;
        try {
            semaphore.acquire();
            acquired = true;

            long divisionID = divisionTask.getId();
            if (taskUserMap.get(divisionID) != null){
                if (taskUserMap.get(divisionID).equals(user)) {
                    taskUserMap.remove(divisionID);
                    viewElements.remove(divisionID);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (acquired) {
                semaphore.release();
            }
        }
    }

    /**
     * Replaces the recorded view for the task without checking or changing who holds it.
     */
    public void changeMainComponent(DivisionTask divisionTask, FillingViewForList fillingViewForList){
        boolean acquired = false;
        try {
            semaphore.acquire();
            acquired = true;
            long divisionID = divisionTask.getId();
            viewElements.put(divisionID, new WeakReference<>(fillingViewForList));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (acquired) {
                semaphore.release();
            }
        }
    }


    /**
     * Reports the current holder of a task. Exactly one of fillingViewForList and component is
     * set, depending on which constructor the registry chose.
     */
    public static class AlreadyTakenException extends IOException {

        private final MasterUser takenBy;
        private Component component;
        private final FillingViewForList fillingViewForList;

        public AlreadyTakenException(MasterUser takenBy, FillingViewForList fillingViewForList) {
            this.takenBy = takenBy;
            this.fillingViewForList = fillingViewForList;
        }

        public AlreadyTakenException(MasterUser alreadySigned, Component component) {
            this.takenBy = alreadySigned;
            this.fillingViewForList = null;
            this.component = component;
        }

        public MasterUser getTakenBy() {
            return takenBy;
        }

        public FillingViewForList getFillingViewForList() {
            return fillingViewForList;
        }

        public Component getComponent() {
            return component;
        }

        @Override
        public String toString() {
            // The leading empty string turns the sum into string concatenation. Null fields print
            // as "null".
            return "" + takenBy + fillingViewForList + super.toString();
        }
    }
}
