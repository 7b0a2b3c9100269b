// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts).
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XAxis extends Axis {

    private final List<String> categories = new ArrayList<>();
    private Labels labels;

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(String... categories) {
        this.categories.clear();
        this.categories.addAll(Arrays.asList(categories));
    }

    public void addCategory(String category) {
        categories.add(category);
    }

    public Labels getLabels() {
        return labels;
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }
}
