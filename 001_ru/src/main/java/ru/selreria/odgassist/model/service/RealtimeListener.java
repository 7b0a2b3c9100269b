package ru.selreria.odgassist.model.service;

import java.util.Set;

import ru.selreria.odgassist.model.SweepPointV2;
import ru.selreria.odgassist.model.mobile.MProcessInstance;

/**
 * Callbacks run on the polling thread, once per successful exchange, processesObtained and
 * dataAccepted before pollingTick.
 */
@Deprecated
public interface RealtimeListener {
    void processesObtained(Set<MProcessInstance> processes);
    void dataAccepted(Set<SweepPointV2> result);
    void pollingTick();
}
