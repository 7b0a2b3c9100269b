/*
 * A Vaadin view that lists a resource installation's operations in a filterable multi-select grid,
 * with an editor panel beside it. The constructor builds the layouts, creates the grid's container
 * through fillResourceOperations and then configures the columns. setResourceInstallation later
 * refills that same container with the operations of the installation it loads. Selecting rows
 * shows the editor, and its accept button checks that all four fields are filled before hiding the
 * panel.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.service.DefaultService;

public class ResourceOperationView extends VerticalLayout implements View{

    public static final String VIEW_NAME = "resource_operation_editor";

    private final Grid resourceOperationGrid = new Grid("Операции");

    private TextField serialNumberTextField = new TextField();
    private TextField amoutTextField = new TextField();
    private TextField currentValueTextField = new TextField();
    private DateField operationDateField = new DateField();
    private Label seriallabel = new Label("Серия");
    private Label amountLabel = new Label("Всего");
    private Label currentValueLabel = new Label("Текущее значение");
    private Label operationDateLabel = new Label("Дата проведения");
    private Button acceptButton = new Button("Принять изменения");
    private VerticalLayout editorLayout;
    private HorizontalLayout gridAndEditorLayout;
    private ResourceOperation newResourceOperation;
    private ResourceInstallation resourceInstallation;
    /**
     * This holds the container that fillResourceOperations set as the grid's data source;
     * setResourceInstallation refills this object rather than replacing it, so the grid and the
     * GridFilter built on it keep working with it.
     */
    private BeanItemContainer resourceOperationContainer;

    /**
     * The constructor calls fillResourceOperations, which leaves the grid empty while no
     * installation is set; the setter then loads that installation's operations into the grid.
     */
    public ResourceOperationView() {

        resourceOperationGrid.setSizeFull();
        this.setSpacing(true);

        editorLayout = new VerticalLayout(seriallabel, serialNumberTextField, amountLabel, amoutTextField, currentValueLabel,
                currentValueTextField, operationDateLabel, operationDateField, acceptButton);
        // The editor stays hidden until at least one row is selected.
        editorLayout.setVisible(false);

        gridAndEditorLayout = new HorizontalLayout(resourceOperationGrid, editorLayout);
        gridAndEditorLayout.setVisible(true);
        gridAndEditorLayout.setSpacing(true);
        gridAndEditorLayout.setMargin(true);
        gridAndEditorLayout.setSizeFull();
        gridAndEditorLayout.setVisible(true);
        addComponent(gridAndEditorLayout);

        // This must run before the getColumn calls below, because the grid's columns come from the
        // ResourceOperation bean properties of the container set here.
        fillResourceOperations();

        resourceOperationGrid.getColumn("id").setHidden(false);
        resourceOperationGrid.getColumn("seriesNumber").setHeaderCaption("Серийны номер");
        resourceOperationGrid.getColumn("amount").setHeaderCaption("Всего");
        resourceOperationGrid.getColumn("currentValue").setHeaderCaption("Текущее значение");
        resourceOperationGrid.getColumn("operationDate").setHeaderCaption("Время проведения");
        resourceOperationGrid.setSelectionMode(Grid.SelectionMode.MULTI);

        resourceOperationGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable)e -> {
            // Clearing the selection hides the editor again; any non-empty selection, of one row
            // or many, shows it.
            if (e.getSelected().isEmpty()) {
                editorLayout.setVisible(false);
            } else {
                ResourceOperationEditor resourceOperationEditor = new ResourceOperationEditor();
                editorLayout.setVisible(true);
                acceptButton.addClickListener((Button.ClickListener & Serializable)e1 -> {
                    // All four inputs must be non-empty; otherwise a warning is shown and the
                    // editor stays open.
                    if (serialNumberTextField.isEmpty() || amoutTextField.isEmpty()||
                            currentValueTextField.isEmpty() || operationDateField.isEmpty()) {
                        Notification.show("Остались пустые поля", Notification.Type.WARNING_MESSAGE);
                    } else {
                        editorLayout.setVisible(false);
                    }
                });
            }
        });

    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
        // With a null installation, or before the container exists, only the field is set and the
        // grid keeps its rows. The installation is reloaded by id, so the grid shows the stored
        // operations rather than those on the passed object.
        if (resourceInstallation != null && resourceOperationContainer != null) {
            resourceOperationContainer.removeAllItems();
            resourceOperationContainer.addAll(DefaultService.getResourceManagementService()
                    .getResourceInstallation(resourceInstallation.getId()).getResourceOperation());
        }
    }

    /**
     * Заполняет грид операциями установки ресурса и включает фильтры для быстрого поиска записей.
     */

    protected void fillResourceOperations() {

        // A fresh container is created on each call; when no installation is set, as in the
        // constructor, it stays empty.
        BeanItemContainer container = new BeanItemContainer(ResourceOperation.class);
        if (resourceInstallation != null) {
            container.addAll(DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId()).getResourceOperation());
        }
        resourceOperationContainer = container;
        resourceOperationGrid.setContainerDataSource(container);

        GridFilter resourceInstallationGridFilter = new GridFilter(resourceOperationGrid, container);
        resourceInstallationGridFilter.fillingGrid();

    }

    /**
     * Navigating to the view loads nothing; the data arrives only through setResourceInstallation.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }
}
