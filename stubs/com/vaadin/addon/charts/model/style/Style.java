// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): text style of labels.
package com.vaadin.addon.charts.model.style;

import java.io.Serializable;

public class Style implements Serializable {

    private String fontSize;
    private String fontFamily;

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }
}
