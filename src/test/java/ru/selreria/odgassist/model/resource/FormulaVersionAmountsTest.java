/*
 * Checks how FormulaVersion splits a total across its elements by their proportions, and how a
 * weighed amount is corrected for content and water.
 */
package ru.selreria.odgassist.model.resource;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class FormulaVersionAmountsTest {

    /**
     * Builds an element carrying only the name and proportion that the calculation reads.
     */
    private static FormulaElement element(String name, double proportion) {
        FormulaElement element = new FormulaElement();
        element.setPseudoname(name);
        element.setProportion(proportion);
        return element;
    }

    @Test
    public void amountsAreSharedByProportion() {
        FormulaVersion version = new FormulaVersion();
        FormulaElement salt = element("salt", 1);
        FormulaElement water = element("water", 3);
        version.getFormulaElements().add(salt);
        version.getFormulaElements().add(water);
        // The proportions sum to 4, so 100 splits into 100 × 1/4 = 25 for salt and 100 × 3/4 = 75
        // for water.
        Map<FormulaElement, Double> amounts = version.calculateAmounts(100);
        assertEquals(25.0, amounts.get(salt), 1e-9);
        assertEquals(75.0, amounts.get(water), 1e-9);
    }

    @Test
    public void zeroProportionSumGivesProportionTimesTotal() {
        FormulaVersion version = new FormulaVersion();
        FormulaElement nothing = element("nothing", 0);
        version.getFormulaElements().add(nothing);
        // With a proportion sum of 0 there is nothing to divide by, and the element gets
        // proportion × total = 0 × 100 = 0.
        assertEquals(0.0, version.calculateAmounts(100).get(nothing), 1e-9);
    }

    @Test
    public void weighedAmountIsCorrectedForContentAndWater() {
        // 100 at content 0.8 with no water needs 100 / 0.8 = 125 weighed. The looser delta allows
        // for the float arguments.
        assertEquals(125.0, FormulaVersion.correctForContent(100, 0.8f, 0.0f), 1e-4);
        // At full content with water 0.5, only half of what is weighed counts, so 100 becomes 200.
        assertEquals(200.0, FormulaVersion.correctForContent(100, 1.0f, 0.5f), 1e-6);
    }
}
