/*
 * Checks a five-why tree by recursion over children that are neither null nor removed. complete is
 * true only if at least one such root exists and every live branch ends at depth 5 or deeper below
 * it.
 */
package ru.selreria.odgassist.controller;

import java.util.List;

import ru.selreria.odgassist.model.investigations.FiveWhyElement;

/**
 * Tells whether a five-why analysis is finished: every branch that was not removed goes down to the
 * fifth "why" below its root.
 */
public class FiveWhyElementController {

    static final int REQUIRED_DEPTH = 5;

    private final List<FiveWhyElement> rootElements;

    public FiveWhyElementController(List rootElements) {
        this.rootElements = rootElements;
    }

    public boolean complete() {
        boolean anyRoot = false;
        for (FiveWhyElement root : rootElements) {
            if (root == null || root.isRemoved()) {
                continue;
            }
            anyRoot = true;
            if (!deepEnough(root, 0)) {
                return false;
            }
        }
        // With no live roots, including an empty list, the analysis counts as not finished.
        return anyRoot;
    }

    private boolean deepEnough(FiveWhyElement element, int depth) {
        boolean hasChild = false;
        for (FiveWhyElement child : element.getChildrens()) {
            if (child == null || child.isRemoved()) {
                continue;
            }
            hasChild = true;
            if (!deepEnough(child, depth + 1)) {
                return false;
            }
        }
        // A leaf passes only at depth 5 or more with the root at depth 0, so a chain
        // root→1→2→3→4→5 passes, while any leaf at depth 4 fails the whole check.
        return hasChild || depth >= REQUIRED_DEPTH;
    }
}
