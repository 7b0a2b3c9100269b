/*
 * Runs a background loop that, every two seconds, opens a socket, sends the field user and reads a
 * map of process ids to division ids. It then sends every queued sweep point, reads back the set
 * the server accepted and passes both to the registered listeners. writeResults fills the queue
 * from any thread, and stopService ends the loop. Points drawn for a failed exchange go back into
 * the queue.
 */
package ru.selreria.odgassist.model.service;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.SweepPointV2;
import ru.selreria.odgassist.model.mobile.MDivision;
import ru.selreria.odgassist.model.mobile.MProcessInstance;

@Deprecated
public class RealtimeServerServiceV1 implements RealtimeServerService {
    private static final int POLLING_INTERVAL = 2*1000;

    /**
     * Volatile so the thread sees the value set by stopService; the loop ends after its current
     * round and pause.
     */
    private volatile boolean polling = true;

    /**
     * Used as a listener set with weak keys, so a listener held nowhere else may drop out; guarded
     * by its own monitor because WeakHashMap is not thread-safe.
     */
    WeakHashMap<RealtimeListener, Integer> listeners = new WeakHashMap<RealtimeListener, Integer>();
    /**
     * Pending points used as a concurrent set; the value is never read, and equal points collapse
     * into one entry.
     */
    ConcurrentHashMap<SweepPointV2, Integer> result = new ConcurrentHashMap<SweepPointV2, Integer>();

    @Override
    public void addListener(RealtimeListener listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    @Override
    public void writeResults(Set<SweepPointV2> listenerSet) {
        for(SweepPointV2 sweepPointV2 : listenerSet) {
            result.put(sweepPointV2, 0);
        }
    }

    @Override
    public void stopService() {
        polling = false;
    }

    /**
     * Allows java.lang, java.util and its subpackages, the model package and its subpackages, and
     * arrays of primitives. Example: [Ljava.lang.String; loses the bracket and the L...; wrapper,
     * giving package java.lang, so it passes; a name with no dot gets an empty package and fails.
     */
    private static boolean isExpectedClass(String name) {
        String type = name;
        while (type.startsWith("[")) {
            type = type.substring(1);
        }
        if (name.startsWith("[") && type.length() == 1) {
            return true;
        }
        if (type.startsWith("L") && type.endsWith(";")) {
            type = type.substring(1, type.length() - 1);
        }
        int dot = type.lastIndexOf('.');
        String pkg = dot < 0 ? "" : type.substring(0, dot);
        return pkg.equals("java.lang")
                || pkg.equals("java.util") || pkg.startsWith("java.util.")
                || pkg.equals("ru.selreria.odgassist.model") || pkg.startsWith("ru.selreria.odgassist.model.");
    }

    /**
     * Starts the polling thread at once, so the service is live as soon as it is built.
     */
    protected RealtimeServerServiceV1(final String ipAddress, final int port, final FieldUser fieldUser) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (polling) {
                    HashSet<SweepPointV2> sendItems = new HashSet<>();
                    try (Socket s = new Socket(ipAddress, port)) {
                        // A read waiting over one second throws an IOException, ending this round.
                        s.setSoTimeout(1000);

                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(s.getOutputStream());
                        // Rejects classes outside isExpectedClass before they are loaded.
                        ObjectInputStream objectInputStream = new ObjectInputStream(s.getInputStream()) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                if (!isExpectedClass(desc.getName())) {
                                    throw new InvalidClassException(desc.getName(), "Unexpected class in realtime response");
                                }
                                return super.resolveClass(desc);
                            }
                        };

                        objectOutputStream.writeObject(fieldUser);

                        // The tasks entry maps each process id to its division ids; each becomes
                        // an MProcessInstance holding MDivision objects with only the id set.
                        Object obj = objectInputStream.readObject();
                        Map map = (Map) obj;
                        Object item = map.get("tasks");
                        Map<Integer, Set<Integer>> processes = (Map<Integer, Set<Integer>>) item;
                        Set<MProcessInstance> obtained = new HashSet<>();
                        for (Map.Entry<Integer, Set<Integer>> entry : processes.entrySet()) {
                            MProcessInstance processInstance = new MProcessInstance();
                            processInstance.setProcessId(entry.getKey());
                            for (Integer divisionId : entry.getValue()) {
                                processInstance.getAccessibleDivisions().add(new MDivision(divisionId.longValue(), null, null));
                            }
                            obtained.add(processInstance);
                        }

                        // hand over all pending results and clear them from the queue
                        Enumeration<SweepPointV2> newResult = result.keys();
                        // Each key is removed before it is added, so a point written meanwhile is
                        // either sent now or left for the next round.
                        while (newResult.hasMoreElements()) {
                            SweepPointV2 element = newResult.nextElement();
                            result.remove(element);
                            sendItems.add(element);
                        }

                        objectOutputStream.writeObject(sendItems);

                        Object approval = objectInputStream.readObject();
                        Set<SweepPointV2> results = (Set<SweepPointV2>) approval;
                        // Cleared once the reply has arrived, so the catch block re-queues points
                        // only when the exchange failed before that.
                        sendItems.clear();
                        Set<RealtimeListener> currentListeners;
                        // Copies under the lock so callbacks run without holding it.
                        synchronized (listeners) {
                            currentListeners = new HashSet<>(listeners.keySet());
                        }
                        for(RealtimeListener listener : currentListeners) {
                            listener.processesObtained(obtained);
                            listener.dataAccepted(results);
                            listener.pollingTick();
                        }
                    } catch (IOException | ClassNotFoundException e) {
                        e.printStackTrace();
                        for (SweepPointV2 item : sendItems) {
                            result.put(item, 0);
                        }
                    }
                    // the pause follows a failed exchange too
                    try {
                        Thread.sleep(POLLING_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }
}
