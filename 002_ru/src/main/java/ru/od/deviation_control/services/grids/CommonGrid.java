/*
 * A Vaadin Grid subclass with two presets that shape a bean-backed grid into a fixed layout.
 * setCapaODGParametrs shows and orders action properties, with hard-coded headers and HTML
 * rendering for the text columns. setFMECARartingGrid shows scoring properties, with headers from
 * the MessagesBundle resource bundle. Call a preset only after a container with those property ids
 * is set, because the column lookups need them.
 */
package ru.od.deviation_control.services.grids;

import com.vaadin.ui.Grid;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.util.ResourceBundle;

public class CommonGrid extends Grid {
     /**
      * Loaded once when the class initialises and shared by all instances; if the bundle cannot be
      * found, class initialisation fails.
      */
     private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");


    String caption;

    /**
     * The caption goes to the component through setCaption, not into the caption field.
     */
    public CommonGrid(String caption) {
        this.setCaption(caption);
    }

    public CommonGrid() {
    }

    public void setCapaODGParametrs(){
        this.setColumns("responsibleUserForDev","creationUserForDev","dateOfEnding","description","comments","reasonNonCompliance","date");
        // The order differs from the setColumns list: date is placed right after dateOfEnding, and
        // the two hidden columns stay at the end.
        this.setColumnOrder("responsibleUserForDev","creationUserForDev","dateOfEnding","date","description","comments","reasonNonCompliance");
        this.getColumn("description").setHeaderCaption("Описание действия");
        // The comments and reasonNonCompliance columns keep their captions but are hidden until
        // shown again.
        this.getColumn("comments").setHeaderCaption("Причина несоответствия").setHidden(true);
        Grid.Column date =this. getColumn("date");
        Grid.Column dateOfEnding = this.getColumn("dateOfEnding");
        date.setHeaderCaption("Дата создания ");
        this.getColumn("responsibleUserForDev").setHeaderCaption("Ответственный ");
        this.getColumn("creationUserForDev").setHeaderCaption("Автор");
        dateOfEnding.setHeaderCaption("Дата окончания ");
        this.getColumn("reasonNonCompliance").setHeaderCaption("Описание несоответствия").setHidden(true);
        // HtmlRenderer puts cell values into the page as markup, so stored HTML formatting is
        // displayed rather than shown as text.
        this.getColumn("comments").setRenderer(new HtmlRenderer());
        this.getColumn("reasonNonCompliance").setRenderer(new HtmlRenderer());
        this.getColumn("description").setRenderer(new HtmlRenderer());
    }
    /**
     * The id property is listed only to be removed straight away, so it is absent from the visible
     * columns and the order list.
     */
    public void setFMECARartingGrid(){
        this.setColumns("id","dangerousDescription","probabilityDescription","undetectabilityDescription","dangerousScore","probabilityScore","undetectabilityScore","totalScore");
        removeColumn("id");
        setColumnOrder("dangerousDescription","probabilityDescription","undetectabilityDescription","dangerousScore","probabilityScore","undetectabilityScore","totalScore");
        // Each getString call throws MissingResourceException if its key is absent from the
        // bundle.
        getColumn("dangerousDescription").setHeaderCaption(messages.getString("str_dangerousDescription"));
        getColumn("probabilityDescription").setHeaderCaption(messages.getString("str_probabilityDescription"));
        getColumn("undetectabilityDescription").setHeaderCaption(messages.getString("str_undetectabilityDescription"));
        getColumn("dangerousScore").setHeaderCaption(messages.getString("str_dangerousScore"));
        getColumn("probabilityScore").setHeaderCaption(messages.getString("str_probabilityScore"));
        getColumn("undetectabilityScore").setHeaderCaption(messages.getString("str_undetectabilityScore"));
        getColumn("totalScore").setHeaderCaption(messages.getString("str_totalScoreNew"));
    }
}
