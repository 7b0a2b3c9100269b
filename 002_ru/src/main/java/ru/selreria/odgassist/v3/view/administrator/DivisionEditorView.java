/*
 * Editor for one Division that shows its name, group and an ordered list of metadata editors.
 * setDivision reloads the division by id from the division service and builds one
 * DivisionMetadataEditor panel per metadata entry, sorted by order. The add button appends an
 * editor for a new entry. The view observes each editor, and any notification triggers update,
 * which reloads the division and rebuilds the whole list from the stored data.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.service.DefaultService;

public class DivisionEditorView extends VerticalLayout implements Observer {

    /**
     * Holds the copy last loaded from the service, not the object passed to setDivision.
     */
    private Division division;

    private TextField name = new TextField();

    private Button addDivisionMetadataElement = new Button("Добавить элемент данных");
    private VerticalLayout divisionMetadataLayout = new VerticalLayout();

    private ComboBox wordReportTemplate = new ComboBox();

    private Label divGroup = new Label();

    private Panel divisionMetadataPanel = new Panel(divisionMetadataLayout);

    public DivisionEditorView(){
        addComponents(new Component[]{divGroup, name, new Label("Метаданные блока"), addDivisionMetadataElement, divisionMetadataPanel});
        // Sets full width on the components added just above.
        forEach(component -> component.setWidth("100%"));
        setSpacing(true);
        setMargin(true);
        addDivisionMetadataElement.addClickListener((Button.ClickListener & Serializable) itemClick -> clickOnItemAddButton());

        divisionMetadataLayout.setSizeUndefined();
        divisionMetadataLayout.setWidth("100%");
        divisionMetadataLayout.setSpacing(true);
        divisionMetadataLayout.setMargin(true);

        divisionMetadataPanel.setSizeFull();
        // Ratio 1 lets the metadata panel take all height left over after the fixed rows.
        setExpandRatio(divisionMetadataPanel, 1f);
    }

    private void clickOnItemAddButton() {
        DivisionMetadata divisionMetadata = new DivisionMetadata();
        // The new entry goes after the shown ones: with three editors displayed its order is 4.
        divisionMetadata.setOrder(divisionMetadataLayout.getComponentCount() + 1);
        addDivisionMetadata(divisionMetadata, false);
    }

    private void addDivisionMetadata(DivisionMetadata divisionMetadata, boolean view){
        DivisionMetadataEditor editor = new DivisionMetadataEditor();
        // Registering before editing lets changes made in the editor reach update.
        editor.addObserver(this);
        editor.setDivisionMetadata(divisionMetadata, division);
        editor.edit();
        divisionMetadataLayout.addComponent(editor.getPanel());
        // Entries loaded from the division call setEditableMode; a freshly added one does not.
        if (view){
            editor.setEditableMode();
        }
    }

    public void setDivision(Division div){
        // Only the id of div is used; all shown fields come from the reloaded entity.
        division = DefaultService.getDivisionManagementService().getDivisionById(div.getId());
        name.setValue(division.getName());
        divGroup.setValue("" + division.getDivGroup());
        // Clearing first keeps the editors of a previously shown division out of the list.
        divisionMetadataLayout.removeAllComponents();
        division.getDivisionMetadatas().stream().sorted((a, b) -> a.getOrder() - b.getOrder()).forEach(divisionMetadata -> addDivisionMetadata(divisionMetadata, true));
    }

    public void turnViewMode(){
        // Removes the group label and add button, leaving the name and metadata panel.
        removeComponent(divGroup);
        removeComponent(wordReportTemplate);
        removeComponent(addDivisionMetadataElement);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The observable and argument are ignored; the division is reloaded by its id, so edits
        // saved by any editor show up in order.
        divisionMetadataLayout.removeAllComponents();
        division = DefaultService.getDivisionManagementService().getDivisionById(division.getId());
        division.getDivisionMetadatas().stream().sorted(Comparator.comparingInt(DivisionMetadata::getOrder)).forEach(divisionMetadata -> addDivisionMetadata(divisionMetadata, true));
    }
}
