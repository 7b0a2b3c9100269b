/*
 * Provides a reusable browse panel: a grid with add and edit buttons above it, placed as the first
 * half of a vertical split panel. Callers register listeners, then fill the grid through one of
 * the setUp methods. Each setUp call builds a fresh bean container from the item list and keeps it
 * for getContainer. The layout is assembled in attach, which is also where the button-row
 * visibility flag is read, so that flag must be set before the panel is attached.
 */
package ru.selreria.odgassist.v3.base_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseBrowse extends VerticalSplitPanel {

    public final Grid grid = new Grid();
    public Button addButton = new Button("Добавить");
    public Button editButton = new Button("Изменить");
    /**
     * This flag is read only in attach; changes made after attaching do not reach the button row.
     */
    private Boolean buttonsLayoutVisible = true;
    public HorizontalLayout buttonsLayout = new HorizontalLayout();
    public final VerticalLayout rootLayout = new VerticalLayout();

    /**
     * Replaced by each setUp call and null until the first one.
     */
    private BeanItemContainer<?> container;

    /**
     * Adds a listener alongside any listeners already registered; it does not replace them.
     */
    public void setUpGridSelectionListener(ItemClickEvent.ItemClickListener itemClickListener){

        grid.addItemClickListener(itemClickListener);
    }

    public void setUpAddButtonListener(Button.ClickListener clickListener){

        addButton.addClickListener(clickListener);
    }

    public void setUpEditButtonListener(Button.ClickListener clickListener){

        editButton.addClickListener(clickListener);
    }

    /**
     * Keys of columnAndTranslation are property ids, and values are header captions. Columns
     * follow HashMap key order, so callers use setColumnOrder when the order matters.
     */
    public void setUpGridWithGeneratedProperties(Class<?> beanClass, List<?> items, HashMap<String,String> columnAndTranslation, Map<Object,PropertyValueGenerator<?>> generatedProperties){

        //Необходимо убрать колонки по умолчанию
        grid.removeAllColumns();

        for(String column : columnAndTranslation.keySet()){
            grid.addColumn(column);
            grid.getColumn(column).setHeaderCaption(columnAndTranslation.get(column));
        }

        // The bean container is kept in the field, so getContainer returns the one backing the grid.
        container = new BeanItemContainer((Class) beanClass, (Collection) items);
        // The generated-property container wraps the bean container, so the grid sees the bean
        // properties plus the generated ones.
        GeneratedPropertyContainer gpc = new GeneratedPropertyContainer(container);

        // Each key is the new property id, and its value is the generator that computes it per
        // row.
        for(Object propertyId : generatedProperties.keySet()) {
            gpc.addGeneratedProperty(propertyId, generatedProperties.get(propertyId));
        }
        grid.setContainerDataSource(gpc);
    }

    public void setUpGrid(Class<?> beanClass, List<?> items, HashMap<String,String> columnAndTranslation){

        //Необходимо убрать колонки по умолчанию
        grid.removeAllColumns();

        for(String column : columnAndTranslation.keySet()){
            grid.addColumn(column);
            grid.getColumn(column).setHeaderCaption(columnAndTranslation.get(column));
        }
        container = new BeanItemContainer((Class) beanClass, (Collection) items);
        grid.setContainerDataSource(container);
    }

    public void setColumnOrder(Object... propertyIds){
        grid.setColumnOrder( propertyIds);
    }

    public void setMargin(Boolean margin){
        rootLayout.setMargin(margin.booleanValue());
    }

    /**
     * All layout assembly happens here rather than in a constructor, so settings made before
     * attaching, such as button visibility, take effect.
     */
    @Override
    public void attach() {
        super.attach();
        setSizeFull();
        rootLayout.setSizeFull();
        rootLayout.setSpacing(true);

        buttonsLayout.setVisible(buttonsLayoutVisible);
        buttonsLayout.setWidth("100%");
        buttonsLayout.addComponents(addButton,editButton);
        buttonsLayout.setSpacing(true);
        addButton.setWidth("100%");
        editButton.setWidth("100%");
        rootLayout.addComponent(buttonsLayout);

        rootLayout.addComponent(grid);
        grid.setSizeFull();

        // The grid takes the spare height, and the button row keeps its natural height.
        rootLayout.setExpandRatio(grid,0.9f);
        // Only the top half is filled; the bottom component is left to callers.
        this.setFirstComponent(rootLayout);
    }

    @Override
    public void detach() {
        super.detach();
    }

    public void setGridId(String gridId) {
        this.grid.setId(gridId);
    }

    public void setButtonsLayoutVisible(Boolean buttonsLayoutVisible) {
        this.buttonsLayoutVisible = buttonsLayoutVisible;
    }

    public Grid getGrid() {
        return grid;
    }

    /**
     * Returns the bean container itself even when the grid shows it through a generated-property
     * wrapper.
     */
    public BeanItemContainer<?> getContainer() {
        return container;
    }
}
