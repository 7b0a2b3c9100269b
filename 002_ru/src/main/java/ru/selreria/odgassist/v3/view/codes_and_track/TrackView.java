/*
 * A panel that records tracking events. The user picks a trace direction, enters or scans a code,
 * and presses the join button to save a TraceInformation for the matching division task or process
 * instance. The code is resolved first as a stored generated code, then as a division task string,
 * then as a process instance string. For any direction other than CHECK, a modal window asks for a
 * storage position before saving; CHECK saves at once. The grid lists all trace records newest
 * first and is reloaded on attach and after each save.
 */
package ru.selreria.odgassist.v3.view.codes_and_track;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.model.trace.TraceDirection;
import ru.selreria.odgassist.model.trace.TraceInformation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

public class TrackView extends Panel {

    /**
     * With null selection disabled, a chosen direction cannot be cleared, but the value starts
     * empty until the user picks one.
     */
    private final ComboBox operation = new ComboBox();
    private final TextField tracktionCode = new TextField();
    private final Grid tracktionGrid = new Grid();
    private final Button join = new Button("Связать");


    private final HorizontalLayout buttonLayout = new HorizontalLayout(operation, tracktionCode, join);
    private final VerticalLayout mainLayout = new VerticalLayout(buttonLayout, tracktionGrid);

    public TrackView() {
        setContent(mainLayout);
        mainLayout.setExpandRatio(tracktionGrid, 1f);
        mainLayout.setSizeFull();
        tracktionGrid.setSizeFull();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        operation.setNullSelectionAllowed(false);
        operation.addItems(TraceDirection.values());
        join.addClickListener(((Button.ClickListener & Serializable) clickEvent -> joinClick()));
        // "tracked" is a generated property added in fillGrid; the other column ids are
        // TraceInformation properties.
        tracktionGrid.setColumns("traceOperationDate", "traceDirection", "user", "tracked", "storagePosition");
        tracktionGrid.getColumn("traceOperationDate").setHeaderCaption("Дата");
        tracktionGrid.getColumn("traceDirection").setHeaderCaption("Тип");
        tracktionGrid.getColumn("user").setHeaderCaption("Пользователь");
        tracktionGrid.getColumn("tracked").setHeaderCaption("Название");
        tracktionGrid.getColumn("storagePosition").setHeaderCaption("Место");
    }

    /**
     * Builds a trace for the current direction and master user, resolves what the entered code
     * tracks, then either saves it at once or first asks for a storage position.
     */
    private void joinClick() {
        TraceInformation traceInformation = new TraceInformation();
        TraceDirection traceDirection = (TraceDirection) operation.getValue();

        traceInformation.setTraceDirection(traceDirection);
        traceInformation.setUser(MainView.getMasterUser(getSession()));
        String trackCode = tracktionCode.getValue();
        // A stored generated code takes priority, and its bound division task is used even when it
        // is null. For example, a code bound only to a resource installation gives a null task, so
        // the raw string is then tried as a process instance.
        GeneratedCode generatedCode = DefaultService.getProcessManagementService().findByString(trackCode);

        DivisionTask divisionTask;
        if (generatedCode != null) {
            divisionTask = generatedCode.getDivisionTask();
        } else {
            divisionTask = DivisionTask.convertFromString(trackCode);
        }
        ProcessInstance processInstance;
        // Only one tracked reference is set: a resolved division task leaves the process instance
        // null.
        if(divisionTask == null){
            processInstance = ProcessInstance.convertFromString(trackCode);
        } else {
            processInstance = null;
        }
        if(divisionTask == null && processInstance == null){
            Notification.show("Данный код не определен", Notification.Type.WARNING_MESSAGE);
            return;
        }
        traceInformation.setTrackedDivisionTask(divisionTask);
        traceInformation.setTrackedProcessInstance(processInstance);
        if(traceDirection != TraceDirection.CHECK) {
            Button accept = new Button("Подтвердить");
            ComboBox comboBox = new ComboBox();
            comboBox.addItems(DefaultService.getResourceManagementService().getResourceStoragePositions());
            TextField textField = new TextField();
            VerticalLayout content = new VerticalLayout(new Label("Отсканируйте местоположение или выберите из списка"), textField, comboBox, accept);
            Window window = new Window("Необходимо выбрать позицию", content);
            content.setMargin(true);
            content.setSpacing(true);
            // Key code 13 is Enter. Scanning into the field and pressing Enter converts the text
            // to a storage position, shows it in the combo and stores it on the trace. If the
            // conversion returns null, both are cleared.
            textField.addShortcutListener(new ShortcutListener("position_short", 13, null) {
                @Override
                public void handleAction(Object sender, Object target) {
                    ResourceStoragePosition resourceStoragePosition = ResourceStoragePosition.convertFromString(textField.getValue().toString());
                    comboBox.setValue(resourceStoragePosition);
                    traceInformation.setStoragePosition(resourceStoragePosition);
                }
            });
            // Picking from the list sets the position too. The Enter handler's setValue on the
            // combo also fires this listener, which stores the same value again.
            comboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> traceInformation.setStoragePosition((ResourceStoragePosition) valueChangeEvent.getProperty().getValue()));
            // Saves whatever position is set at that moment, possibly none, then closes the
            // window.
            accept.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                saveTrace(traceInformation);
                window.close();
            });
            getUI().addWindow(window);
            window.setModal(true);
            // This runs on every close, including after Accept. A trace that still has no id is
            // taken as unsaved, for example when the window is closed without pressing Accept.
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                if(traceInformation.getId() == null){
                    Notification.show("Данные не были сохранены", Notification.Type.WARNING_MESSAGE);
                }
            });
        } else {
            saveTrace(traceInformation);
        }
    }

    /**
     * Saves the trace and reloads the grid, so the new record appears at the top.
     */
    private void saveTrace(TraceInformation traceInformation) {
        DefaultService.getProcessManagementService().save(traceInformation);
        fillGrid();
    }

    @Override
    public void attach() {
        super.attach();
        fillGrid();
    }

    /**
     * Orders the trace records newest first by traceOperationDate. The tracked column shows the
     * division task if set, otherwise the process instance, otherwise a "not specified" label.
     */
    private void fillGrid(){
        List<TraceInformation> allTraceInformation = DefaultService.getProcessManagementService().findAllTraceInformation();
        allTraceInformation.sort((traceOne, traceTwo) -> traceTwo.getTraceOperationDate().compareTo(traceOne.getTraceOperationDate()));
        HibernateBeanItemContainer<TraceInformation> container = new HibernateBeanItemContainer<>(TraceInformation.class, allTraceInformation);
        GeneratedPropertyContainer gpc = new GeneratedPropertyContainer(container);
        gpc.addGeneratedProperty("tracked", new PropertyValueGenerator<String>(){

            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                TraceInformation traceInformation = (TraceInformation) itemId;
                if(traceInformation.getTrackedDivisionTask() != null){
                    return traceInformation.getTrackedDivisionTask().toString();
                } else if(traceInformation.getTrackedProcessInstance() != null){
                    return traceInformation.getTrackedProcessInstance().toString();
                } else {
                    return "Не указано";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        tracktionGrid.setContainerDataSource(gpc);
    }
}
