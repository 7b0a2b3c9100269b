/*
 * Mutable holder for one candidate parameter taken from a spreadsheet formula cell: the position
 * label, the left and top label texts each with a flag saying whether to use it, the unit text and
 * a used flag, all read and set through plain accessors.
 */
package ru.selreria.odgassist.controller;

/**
 * A formula cell found in a point's spreadsheet, offered to become a parameter of its own: the cell's
 * position label ("page1row2col3"), the texts to its left and above it for the name, and the unit.
 */
public class FormulaPointWrapper {

    private String parameterLabelName;
    /**
     * False until set; neither constructor sets it.
     */
    private boolean used;
    private boolean useLeftLabel;
    private String leftLabels;
    private boolean useTopLabel;
    private String topLabels;
    /**
     * Unit text; neither constructor fills it.
     */
    private String dimensions;

    /**
     * Leaves every field null or false.
     */
    public FormulaPointWrapper() {
    }

    public FormulaPointWrapper(String parameterLabelName, String leftLabels, String topLabels) {
        this.parameterLabelName = parameterLabelName;
        this.leftLabels = leftLabels;
        this.topLabels = topLabels;
        // Each label flag starts true only when its text is non-null and non-empty, so "" is off
        // while a whitespace-only "  " is on.
        this.useLeftLabel = leftLabels != null && !leftLabels.isEmpty();
        this.useTopLabel = topLabels != null && !topLabels.isEmpty();
    }

    public String getParameterLabelName() {
        return parameterLabelName;
    }

    public void setParameterLabelName(String parameterLabelName) {
        this.parameterLabelName = parameterLabelName;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isUseLeftLabel() {
        return useLeftLabel;
    }

    public void setUseLeftLabel(boolean useLeftLabel) {
        this.useLeftLabel = useLeftLabel;
    }

    public String getLeftLabels() {
        return leftLabels;
    }

    public void setLeftLabels(String leftLabels) {
        this.leftLabels = leftLabels;
    }

    public boolean isUseTopLabel() {
        return useTopLabel;
    }

    public void setUseTopLabel(boolean useTopLabel) {
        this.useTopLabel = useTopLabel;
    }

    public String getTopLabels() {
        return topLabels;
    }

    public void setTopLabels(String topLabels) {
        this.topLabels = topLabels;
    }

    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }
}
