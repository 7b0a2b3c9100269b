/*
 * Builds every chain of answer variants that runs from the first trial point through the following
 * points, one row at a time, as a tree of AnswerCombinationTreeBuilder nodes. prepare() makes one
 * root per usable variant of row 0. addOthersExceptContainedRows then recursively hangs each
 * usable variant of the next row under the current node, so each tree level is one row. All nodes
 * land in the shared combinationTreeBuilders list. Those reporting isLast() become the
 * combinations returned by getAnswerCombinations().
 */
package ru.od.assist.process_tester.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;
import ru.od.assist.process_tester.database_domain.TrialPointAnswerVariants;
import ru.od.assist.process_tester.database_domain.TrialPointProperties;
import ru.od.assist.process_tester.domain.AnswerCombination;
import ru.od.assist.process_tester.domain.AnswerCombinationTreeBuilder;
import ru.od.assist.process_tester.domain.AnswerElements;

public class AnswerMixerController {

    private final Logger logger = LoggerFactory.getLogger(AnswerMixerController.class);
    private final ProcessTemplateTrialProperties processTemplateTrialProperties;
    /**
     * Empty until prepare() runs, so reading it earlier yields no combinations.
     */
    private List<AnswerCombination> answerCombinations = new ArrayList<>();
    /**
     * Flat list of every node created during one prepare() call, roots and descendants alike; it
     * is replaced at the start of each call.
     */
    private List<AnswerCombinationTreeBuilder> combinationTreeBuilders;

    public AnswerMixerController(ProcessTemplateTrialProperties processTemplateTrialProperties) {
        this.processTemplateTrialProperties = processTemplateTrialProperties;
    }

    public void prepare() {
        List<TrialPointProperties> trialPointProperties = processTemplateTrialProperties.getTrialPointProperties();
        combinationTreeBuilders = new ArrayList<>();
        int i = 0;
        List<Integer> containedRows = new ArrayList<>();
        // Only row 0 starts trees, and an empty trial point list makes this get throw
        // IndexOutOfBoundsException.
        TrialPointProperties pointProperties = trialPointProperties.get(i);
        containedRows.add(i);
        List<TrialPointAnswerVariants> trialPointAnswerVariants = pointProperties.getTrialPointAnswerVariants();
        for (int j = 0; j < trialPointAnswerVariants.size(); j++) {
            logger.debug("head records row {} col {}", i, j);
            List<Integer> closeLoopContainedRows = containedRows;
            TrialPointAnswerVariants variant = trialPointAnswerVariants.get(j);
            // A variant counts only when it is non-null and holds at least one desktop sweep
            // point; deeper rows use the same test.
            if (variant != null && !variant.getDesktopSweepPointV2s().isEmpty()) {
                AnswerElements answerElements = new AnswerElements(variant);
                AnswerCombinationTreeBuilder answerCombinationTreeBuilder = new AnswerCombinationTreeBuilder(answerElements);
                combinationTreeBuilders.add(answerCombinationTreeBuilder);
                addOthersExceptContainedRows(i, answerCombinationTreeBuilder, trialPointProperties);
            }
        }
        List<AnswerCombinationTreeBuilder> deadEnds = combinationTreeBuilders.stream()
                .filter(combinationTreeBuilder -> combinationTreeBuilder.isLast())
                .collect(Collectors.toList());
        // Collecting through a Set first drops combinations equal to each other before the rest
        // are copied into a list.
        answerCombinations = new ArrayList<>(combinationTreeBuilders.stream()
                .filter(answerCombinationTreeBuilder -> answerCombinationTreeBuilder.isLast())
                .map(answerCombinationTreeBuilder -> answerCombinationTreeBuilder.gererateUpstreamList())
                .collect(Collectors.toSet()));

        logger.debug("Points preparing is finished total count of variants is {}", answerCombinations.size());
    }


    private void addOthersExceptContainedRows(int lastRow, AnswerCombinationTreeBuilder
            parentTreeBuilder, List<TrialPointProperties> trialPointProperties) {
        // The second bound limits the loop to the single row lastRow + 1, so recursion moves down
        // one row per level. Example: rows with 2 and 3 usable variants give 2 roots plus 2 × 3
        // children, 8 nodes in total.
        for (int i = lastRow + 1; i < trialPointProperties.size() && i < lastRow + 2 ; i++) {
            logger.debug("go deep");
            TrialPointProperties pointProperties = trialPointProperties.get(i);
            List<TrialPointAnswerVariants> trialPointAnswerVariants = pointProperties.getTrialPointAnswerVariants();
            for (int j = 0; j < trialPointAnswerVariants.size(); j++) {
                TrialPointAnswerVariants variant = trialPointAnswerVariants.get(j);
                if (variant != null && !variant.getDesktopSweepPointV2s().isEmpty()) {
                    AnswerElements answerElement = new AnswerElements(variant);
                    AnswerCombinationTreeBuilder answerCombinationTreeBuilder =
                            new AnswerCombinationTreeBuilder(parentTreeBuilder, answerElement);
                    // The child is registered both on its parent through addChildren and in the
                    // flat list before recursing into the next row.
                    parentTreeBuilder.addChildren(answerElement);
                    combinationTreeBuilders.add(answerCombinationTreeBuilder);
                    addOthersExceptContainedRows(i, answerCombinationTreeBuilder, trialPointProperties);
                }
            }
        }
    }


    public List<AnswerCombination> getAnswerCombinations() {
        return answerCombinations;
    }
}
