package ru.od.assist.process_tester.domain;

import java.util.ArrayList;
import java.util.List;

import ru.od.assist.process_tester.database_domain.TrialPointAnswerVariants;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;

/**
 * The results of one answer variant of a point, ready to be mixed into a trial run.
 */
public class AnswerElements {

    public final Point point;

    public final List<DesktopSweepPointV2> values;

    public AnswerElements(TrialPointAnswerVariants trialPointAnswerVariants) {
        this.point = trialPointAnswerVariants.getPoint();
        // The list is copied, so later changes to the variant's list do not reach it; the results
        // themselves are shared.
        this.values = new ArrayList<>(trialPointAnswerVariants.getDesktopSweepPointV2s());
    }
}
