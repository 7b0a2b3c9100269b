/*
 * Checks that a rating's risk priority number is the product of its dangerous, probability and
 * undetectability scores, 6 × 5 × 4 = 120, and that it is 0.0 before any score is set.
 */
package ru.optimaldrive.odg.deviation.domain;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FMECARatingTest {

    @Test
    public void riskPriorityNumberIsTheProductOfTheThreeRatings() {
        FMECARating rating = new FMECARating();
        assertEquals(0.0, rating.getTotalScore(), 0.0);

        rating.setDangerousScore(6.0);
        rating.setProbabilityScore(5.0);
        rating.setUndetectabilityScore(4.0);
        rating.setProbabilityScoreNew(2.0);

        assertEquals(120.0, rating.getTotalScore(), 0.0);
        // The new number uses the new probability 2 with the other two scores: 6 × 2 × 4 = 48.
        assertEquals(48.0, rating.getTotalScoreNew(), 0.0);
    }
}
