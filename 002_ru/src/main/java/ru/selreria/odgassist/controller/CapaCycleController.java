package ru.selreria.odgassist.controller;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.optimaldrive.odg.deviation.domain.Capa;

/**
 * Looks for cyclic "should be finished before" dependencies through a CAPA.
 */
public class CapaCycleController {

    private final Capa capa;

    public CapaCycleController(Capa capa) {
        this.capa = capa;
    }

    /**
     * @return the CAPAs on the dependency cycles that lead back to the checked CAPA (itself included);
     * empty when it is on no cycle
     */
    public Set<Capa> check() {
        Set<Capa> inCycle = new LinkedHashSet<>();
        Deque<Capa> path = new ArrayDeque<>();
        // The start is pushed first, so every cycle found includes the checked CAPA.
        path.push(capa);
        walk(capa, path, new HashSet<>(), inCycle);
        return inCycle;
    }

    private void walk(Capa current, Deque<Capa> path, Set<Capa> finished, Set<Capa> inCycle) {
        if (current.getShouldBeFinishedBefore() == null) {
            return;
        }
        for (Capa next : current.getShouldBeFinishedBefore()) {
            if (next == null) {
                continue;
            }
            // Reaching the checked CAPA closes a cycle, and every CAPA on the current path lies on
            // it.
            if (next.equals(capa)) {
                inCycle.addAll(path);
                continue;
            }
            // A CAPA already on a cycle leads back to the start, so the path that reaches it does
            // too.
            if (inCycle.contains(next)) {
                inCycle.addAll(path);
            }
            // Never re-entering a CAPA keeps the walk finite on cycles that do not pass through
            // the start.
            if (path.contains(next) || finished.contains(next)) {
                continue;
            }
            path.push(next);
            walk(next, path, finished, inCycle);
            path.pop();
            // A CAPA is marked finished only after everything below it has been walked.
            finished.add(next);
        }
    }
}
