/*
 * Contract for a server link that accepts listeners, queues sweep point results for sending and
 * can be stopped.
 */
package ru.selreria.odgassist.model.service;

import java.util.Set;

import ru.selreria.odgassist.model.SweepPointV2;

@Deprecated
public interface RealtimeServerService {
    void addListener(RealtimeListener listener);
    void writeResults(Set<SweepPointV2> listenerSet);
    void stopService();
}
