/*
 * Builds a modal window for editing a resource operation of one installation, pre-filled with its
 * series number, amount and date, plus a combo box of process instances. Picking a process
 * instance copies its batch number into the series field and keeps the instance for the save.
 * Saving hands the field values and the chosen instance to the operation editor. The board's
 * operation grid is rebuilt for the installation whenever the window closes.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Property;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Collection;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;

class ChangeResourceOperationWindowGenerator {

    private final ResourceInstallation resourceInstallation;
    private MainResourceBoard resourceBoard;
    /**
     * Null until a value is chosen in the combo box. The save passes it to the editor as it
     * stands, null included.
     */
    private ProcessInstance processInstance;
    private Collection<ProcessInstance> processInstanceSet;
    private ResourceOperation resourceOperation;

	public ChangeResourceOperationWindowGenerator(MainResourceBoard mainResourceBoard, ResourceInstallation resourceInstallation, Collection<ProcessInstance> processInstances,
			ResourceOperation resourceOperation) {
        this.resourceBoard = mainResourceBoard;
        this.resourceInstallation = resourceInstallation;
        this.processInstanceSet = processInstances;
        this.resourceOperation = resourceOperation;
    }

    public Window invoke() {
    	
        final Window changeResourceOperationWindow = new Window("Изменение операции ресурса");
        changeResourceOperationWindow.setModal(true);
        
        final VerticalLayout layoutForResourceOperation = new VerticalLayout();
        ResourceOperationEditor resourceOperationEditor = new ResourceOperationEditor();

        TextField serialNumberTextField = new TextField("Номер серии");
        TextField amountTextField = new TextField("Количество");

        ComboBox processInstanceList = new ComboBox("Экземпляр процесса");

        DateField operationDateField = new DateField("Дата Проведения");
        operationDateField.setResolution(Resolution.MINUTE);

        // The board is asked to fill its process instance set first. The combo box then takes the
        // elements of the collection given to the constructor as they are at this point.
        resourceBoard.fillProcessInstanceSet();
        processInstanceList.addItems(processInstanceSet);

		serialNumberTextField.setValue(resourceOperation.getSeriesNumber());
		amountTextField.setValue(String.valueOf(resourceOperation.getAmount()));
		operationDateField.setValue(resourceOperation.getOperationDate());

        Button saveButton = new Button("Сохранить данные в системе");

        layoutForResourceOperation.addComponents(serialNumberTextField, amountTextField, operationDateField, processInstanceList, saveButton);

        layoutForResourceOperation.setMargin(true);
        layoutForResourceOperation.setSpacing(true);
        layoutForResourceOperation.setVisible(true);

        changeResourceOperationWindow.setContent(layoutForResourceOperation);

        processInstanceList.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // Overwrites whatever series number was typed, so choosing a process after editing
            // that field discards the edit.
            processInstance = (ProcessInstance) processInstanceList.getValue();
            serialNumberTextField.clear();
            serialNumberTextField.setValue(processInstance.getBatchNumber());
        });

        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // All three fields must be non-empty. The process instance is not checked here, so
            // saving without picking one passes null.
            if (!serialNumberTextField.isEmpty() && !amountTextField.isEmpty() && !operationDateField.isEmpty()) {
                try {
                    // Amount goes through Double.parseDouble, so "12.5" is saved as 12.5. Input
                    // such as "abc" throws NumberFormatException and ends in the incorrect-values
                    // message.
                    resourceOperationEditor.editResourceOperation(resourceOperation, 
                    							serialNumberTextField.getValue(),
                                                Double.parseDouble(amountTextField.getValue()),
                                                operationDateField.getValue(),
                                                resourceInstallation,
                                                processInstance);
                    changeResourceOperationWindow.close();
                } catch (Exception exception) {
                    MainResourceBoard.showIncorrectValuesMessage();
                }
                // Runs whether or not the edit succeeded, so the grid is rebuilt and the window
                // closes even after an error message.
                setUpAndFillResourceOperationGrid();
                changeResourceOperationWindow.close();
            } else {
                MainResourceBoard.showOmmittingParametersMessage();
            }
        });

        // Rebuilds the grid on every close, including when the user closes the window without
        // saving.
        changeResourceOperationWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> setUpAndFillResourceOperationGrid());

        return changeResourceOperationWindow;
    }

	/**
	 * Clears all columns before the board refills the operation grid from this window's
	 * installation, so the grid is set up again from scratch.
	 */
	private void setUpAndFillResourceOperationGrid() {
		resourceBoard.resourceOperationGrid.removeAllColumns();
		resourceBoard.fillResourceOperationGridByResourceInstallation(resourceInstallation);
	}
}
