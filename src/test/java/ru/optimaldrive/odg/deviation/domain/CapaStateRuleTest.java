/*
 * Checks the CAPA state rules in memory, without persistence. A single action's closed flag and
 * real closing date follow its CapaState. A plan's state and closing date are derived from its
 * actions' states, or from a source plan. The copy constructor used for history copies content but
 * not the id or the history.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CapaStateRuleTest {

    private static Capa action(CapaState state) {
        Capa capa = new Capa();
        capa.setCapaState(state);
        return capa;
    }

    @Test
    public void closingAnActionRecordsTheClosingDateAndReopeningClearsIt() {
        Capa capa = action(CapaState.APPROVED);
        assertFalse(capa.isClosed());
        assertNull(capa.getRealClosingDate());

        // Moving into CLOSED is expected to stamp the real closing date.
        capa.setCapaState(CapaState.CLOSED);
        assertTrue(capa.isClosed());
        Date closedAt = capa.getRealClosingDate();
        assertNotNull(closedAt);

        // Setting CLOSED again must keep the first date, so the stamp happens only on the change
        // into CLOSED.
        capa.setCapaState(CapaState.CLOSED);
        assertEquals(closedAt, capa.getRealClosingDate());

        // NULLED still counts as closed but carries no closing date.
        capa.setCapaState(CapaState.NULLED);
        assertTrue(capa.isClosed());
        assertNull(capa.getRealClosingDate());

        capa.setCapaState(CapaState.CORRECTION);
        assertFalse(capa.isClosed());
    }

    @Test
    public void planStateFollowsItsActions() {
        CapaPlan plan = new CapaPlan();
        assertEquals(CapaPlanState.PREPARING, plan.getCapaPlanState());

        // With one APPROVED and one OPEN action the plan stays PREPARING; the later cases replace
        // the whole list through setCapaElements.
        plan.getCapaElements().addAll(Arrays.asList(action(CapaState.APPROVED), action(CapaState.OPEN)));
        assertEquals(CapaPlanState.PREPARING, plan.getCapaPlanState());

        // One CLOSED action beside an APPROVED one moves the plan to IN_PROGRESS, with no closing
        // date yet.
        plan.setCapaElements(new ArrayList<>(Arrays.asList(action(CapaState.APPROVED), action(CapaState.CLOSED))));
        assertEquals(CapaPlanState.IN_PROGRESS, plan.getCapaPlanState());
        assertNull(plan.getClosingDate());

        // Once both actions are NULLED or CLOSED the plan is END and gets a closing date.
        plan.setCapaElements(new ArrayList<>(Arrays.asList(action(CapaState.NULLED), action(CapaState.CLOSED))));
        assertEquals(CapaPlanState.END, plan.getCapaPlanState());
        assertNotNull(plan.getClosingDate());

        // A plan with no actions of its own but a source plan takes the source plan's state, here
        // END.
        CapaPlan joined = new CapaPlan();
        joined.setSourceCapaPlan(plan);
        assertEquals(CapaPlanState.END, joined.getCapaPlanState());
    }

    @Test
    public void historyCopyKeepsContentButNotIdentity() {
        Capa capa = action(CapaState.APPROVED);
        capa.setId(7L);
        capa.setDescription("<p>Replace <b>filter</b></p>");
        Capa copy = new Capa(capa);
        assertNull(copy.getId());
        assertEquals(capa.getDescription(), copy.getDescription());
        assertEquals(CapaState.APPROVED, copy.getCapaState());
        // The history copy is expected not to count as a first save and to start with an empty
        // history list.
        assertFalse(copy.isFirstSave());
        assertTrue(copy.getCapasHistory().isEmpty());
        // toString gives the description's text without its HTML tags.
        assertEquals("Replace filter", capa.toString());
    }
}
