package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A version of a recipe: its elements and their proportions.
 */
@Entity
public class FormulaVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String versionName;

    @ManyToOne
    private Formula formula;

    /**
     * Without mappedBy, this one-to-many is unidirectional and JPA maps it through a join table by
     * default. There is no order column, so list order after loading is not guaranteed, and
     * calculateAmounts follows that order.
     */
    @OneToMany
    private List<FormulaElement> formulaElements = new ArrayList<>();

    public FormulaVersion() {
    }

    /**
     * The amount of each element for the given total amount of the recipe: each element gets
     * proportion * total / (sum of proportions); with a zero sum the divisor is 1, so each element
     * gets proportion * total. Example: proportions 1 and 3 for 100 give 25 and 75.
     */
    public Map<FormulaElement, Double> calculateAmounts(double totalAmount) {
        double proportionSum = 0.0;
        for (FormulaElement formulaElement : formulaElements) {
            proportionSum += formulaElement.getProportion();
        }
        if (proportionSum == 0.0) {
            proportionSum = 1.0;
        }
        // Insertion order keeps the list order. An element listed twice adds to the sum twice but
        // keeps one entry. An empty list gives an empty map.
        Map<FormulaElement, Double> amounts = new LinkedHashMap<>();
        for (FormulaElement formulaElement : formulaElements) {
            amounts.put(formulaElement, formulaElement.getProportion() * totalAmount / proportionSum);
        }
        return amounts;
    }

    /**
     * The weighed amount of a lot that gives the pure amount wanted, corrected for the share of
     * active material and the water content of the lot (both as fractions of 1).
     */
    public static double correctForContent(double pureAmount, float activeMaterial, float waterComponent) {
        // Example: 10 pure with active 0.5 and water 0.2 gives 10 * 2 * 1.25, about 25. Both
        // shares must leave a non-zero divisor, since active 0 or water 1 makes the result
        // infinite. The water term is computed in float.
        return pureAmount * (1.0 / activeMaterial) * (1.0 / (1.0f - waterComponent));
    }

    @Override
    public String toString() {
        return versionName == null ? "" : versionName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    public List<FormulaElement> getFormulaElements() {
        return formulaElements;
    }

    public void setFormulaElements(List<FormulaElement> formulaElements) {
        this.formulaElements = formulaElements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FormulaVersion) || id == null) {
            return false;
        }
        return id.equals(((FormulaVersion) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
