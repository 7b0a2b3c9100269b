/*
 * Builds the editor for a point whose answer is picked from the point's string parameters, in one
 * of three shapes: a multi-select grid, a row of agreement buttons, or a single-choice combo box
 * (swapped for a single-select grid on mobile agents). The inner representation holds the result
 * object and refills the grid and combo box in updateValue from the point's parameters plus any
 * extra ones already selected. User changes go through prepareSelection, then
 * singleSelectionChanged or the multi-select branch, and end in valueChanged. The shared
 * initialization flag keeps programmatic reselection from being reported as a user change. The
 * constructor loads the data, and listeners are attached only on the first attach.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainUIController;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components.GoodViewComboBox;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components.GoodViewGrid;

public class SelectionPointResultEditor extends AbstractPointResultEditor {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(SelectionPointResultEditor.class);

    /**
     * True while updateValue refills the containers and reselects stored values. The grid
     * selection listener returns early and singleSelectionChanged skips valueChanged while it is
     * set, so restoring a saved answer does not look like a new choice.
     */
    private boolean initialization;

    /**
     * The owner view may be null; when it is set, each agreement button click ends with
     * fillingView.callComplete().
     */
    public SelectionPointResultEditor(Point point, DivisionTask divisionTask, DataSourceExecutorInterface dataSource, FillingViewForList ownerView) {
        super(point, divisionTask, dataSource,LayoutOrientation.HORIZONTAL);
        this.fillingView = ownerView;
    }

    /**
     * Without an owner view, agreement clicks update the result but notify no view.
     */
    public SelectionPointResultEditor(Point point, DivisionTask divisionTask, DataSourceExecutorInterface dataSource) {
        this(point, divisionTask, dataSource,null);
    }


    /**
     * One component serves every selection point type; point type decides which of the label,
     * grid, combo box and agreement buttons are visible.
     */
    private class GridRepresentation extends VerticalLayout implements PointValueVisualRepresentation {

        private Point point;

        private final GoodViewGrid selectorGrid;
        private final GoodViewComboBox selectorComboBox;
        private final Label valueLabel;
        private DesktopSweepPointV2 result;
        /**
         * Holds one button per parameter for AGREEMENT points; setEnabled shows it only while the
         * editor is enabled.
         */
        public HorizontalLayout aggreementButtons=new HorizontalLayout();

        private GridRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
            this.point = point;
            this.result = desktopSweepPointV2;

            String name=point.getName();
            selectorComboBox  = new GoodViewComboBox(point.getName());
            selectorComboBox.setId("selector_point_combo_box");
            selectorComboBox.setWidth("100%");
            selectorComboBox.setTextInputAllowed(true);
            selectorComboBox.setFilteringMode(FilteringMode.CONTAINS);

            // For required points the combo box is marked required, and only the grid caption gets
            // the asterisk; the label and combo box keep the plain name.
            if (point.getOptionalToFill()!=true){
                selectorComboBox.setRequired(true);
                name+="*";
            }
            selectorGrid = new GoodViewGrid(name);
                                    valueLabel= new Label(point.getName());

            addComponent(valueLabel);
            selectorGrid.setId("selector_grid_point_id");
            selectorGrid.setWidth("100%");
            addComponent(selectorGrid);
            addComponent(selectorComboBox);
            setSpacing(true);

            // MULTIPLE_SELECTION shows only the multi-select grid; AGREEMENT hides both selectors
            // and shows the label with buttons; any other type shows only the combo box, with a
            // hidden single-select grid that attach may reveal on mobile.
            if (point.getPointType() == PointType.MULTIPLE_SELECTION) {
                selectorGrid.setSelectionMode(Grid.SelectionMode.MULTI);
                selectorComboBox.setVisible(false);
                valueLabel.setVisible(false);
            } else

            if (point.getPointType() == PointType.AGREEMENT) {
                selectorComboBox.setVisible(false);
                selectorGrid.setVisible(false);
                addComponent(aggreementButtons);


                for (ParameterStringParameters parameter : point.getParameters()) {
                    aggreementButtons.addComponent(
                            new Button(
                                    parameter.getName(),
                                    (Button.ClickListener & Serializable) event -> {
                                        // A click replaces the whole answer with the clicked
                                        // parameter, shows its name, and gives the "friendly"
                                        // style to the clicked button only.
                                        result.getSelectedParameters().clear();
                                        singleSelectionChanged(parameter);
                                        valueLabel.setValue(parameter.getName());

                                        for (Component component : aggreementButtons) {
                                            component.removeStyleName("friendly");
                                        }

                                        event.getButton().setStyleName("friendly");

                                        if (fillingView!=null){
                                            fillingView.callComplete();
                                        }


                                    }
                            )
                    );
                }
            } else {
                selectorGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
                selectorGrid.setVisible(false);
                valueLabel.setVisible(false);
            }


            // A typed value becomes a new parameter with no id and is not saved here; it is saved
            // only once it is selected, where a null id triggers save.
            if (point.getAddToMultipleList()) {
                TextField textField = new TextField();
                textField.setInputPrompt("Введите параметр для добавления");
                textField.setWidth("100%");
                Button addButton = new Button("Добавить");
                HorizontalLayout addElementLayout = new HorizontalLayout(textField, addButton);
                addElementLayout.setExpandRatio(textField, 1);
                addComponent(addElementLayout);

                addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                    ParameterStringParameters o = new ParameterStringParameters(textField.getValue());

                    // The grid and combo box use separate containers built from one list, so the
                    // new item has to be added to each.
                    selectorGrid.getContainerDataSource().addItem(o);
                    selectorComboBox.getContainerDataSource().addItem(o);

                });


                addElementLayout.setWidth("100%");
            }

            // updateValue sets the grid's container, so it must run before the columns are read
            // below.
            updateValue();

            // Every bean property becomes a column; only "name" stays visible, under a localized
            // header.
            List<Grid.Column> columns = new ArrayList<>(selectorGrid.getColumns());
            columns.forEach(col -> {
                if (col.getPropertyId().equals("name")) {
                    col.setHeaderCaption("Имя");
                } else {
                    col.setHidden(true);
                }
            });

        }

        /**
         * Guards attach so the swap and the listeners happen once, even if the component is
         * detached and attached again.
         */
        private boolean inited = false;

        @Override
        public void attach() {
            super.attach();

            if (inited) {
                return;
            }

            // On a mobile agent every non-agreement point uses the grid and hides the combo box;
            // for MULTIPLE_SELECTION the grid was already visible.
            if (MainUIController.isMobileAgent(getSession()) && point.getPointType() != PointType.AGREEMENT) {
                selectorGrid.setVisible(true);
                selectorComboBox.setVisible(false);
            }

            inited = true;

            selectorGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) selectionEvent -> {
                if (initialization) {
                    return;
                }

                // The result is reloaded if stored and its set cleared, so the answer is rebuilt
                // only from the current selection.
                prepareSelection();


                if (point.getPointType() == PointType.SINGLE_SELECTION) {
                    singleSelectionChanged((ParameterStringParameters) selectorGrid.getSelectedRow());
                } else {

                    // The multi-select answer is rebuilt from the rows in the event; removed rows
                    // are taken out and unsaved rows are saved before they are added.
                    result.setStringValueRepresentation("");

                    for (Object o : selectionEvent.getRemoved()) {
                        ParameterStringParameters selectedRow = (ParameterStringParameters) o;
                        result.getSelectedParameters().remove(selectedRow);
                    }

                    for (Object o : selectionEvent.getSelected()) {
                        ParameterStringParameters selectedRow = (ParameterStringParameters) o;
                        // Rows added through the text field have no id yet and are saved at this
                        // point.
                        if (selectedRow != null && selectedRow.getId() == null) {
                            DefaultService.getPointManagementService().save(selectedRow);
                        }

                        if(!result.getSelectedParameters().contains(selectedRow)){
                            result.getSelectedParameters().add(selectedRow);
                        }
                    }


                    // Names are joined with "; " after each one; selecting "A" and "B" gives "A;
                    // B; ".
                    StringBuilder stringBuilder = new StringBuilder();
                    for (ParameterStringParameters parameterStringParameters : result.getSelectedParameters()) {
                        stringBuilder.append(parameterStringParameters.getName()).append("; ");
                    }

                    result.setStringValueRepresentation(stringBuilder.toString());

                    valueChanged(result);

                }
            });

          // The combo box drives the single-choice answer; a null value, as after clearing the
          // box, is ignored and leaves the result as it was.
          selectorComboBox.addValueChangeListener((Property.ValueChangeListener & Serializable)selectionEvent -> {

                Object value = selectionEvent.getProperty().getValue();


                if(value!=null){

                    prepareSelection();


                    // singleSelectionChanged sets the representation again from the parameter's
                    // name, so its name is what is kept.
                    result.setStringValueRepresentation(value.toString());
                    singleSelectionChanged((ParameterStringParameters) value);
                }

            });


        }

        /**
         * An id of 0 marks a result not yet stored; a stored one is reloaded from the result
         * service and replaces the field, so the edit starts from the persisted copy.
         */
        private void prepareSelection(){

            if(result.getId()!=0l){
                result = DefaultService.getResultManagementService().getByResultById(result.getId());
            }

            result.getSelectedParameters().clear();

        }


        /**
         * Saves a parameter that has no id, adds it to the answer and shows its name. A null row,
         * such as a grid deselect, adds nothing but still reports the now cleared answer unless
         * initializing.
         */
        private void singleSelectionChanged(ParameterStringParameters selectedRow) {


            if (selectedRow != null && selectedRow.getId() == null) {
                DefaultService.getPointManagementService().save(selectedRow);
                result.setStringValueRepresentation(selectedRow.getName());
            }


            if (selectedRow!=null){
                result.getSelectedParameters().add(selectedRow);
                result.setStringValueRepresentation(selectedRow.getName());
            }

            if (!initialization) {
                valueChanged(result);
            }

        }

        /**
         * Rebuilds both data sources from the freshly loaded point and reselects the stored
         * answer, with the initialization flag set throughout.
         */
        private void updateValue() {
            initialization = true;
            Set<ParameterStringParameters> parametrs = result.getSelectedParameters();
            
            // A missing set is replaced by an empty one stored back into the result, so later code
            // can add to it.
            if (parametrs == null) {
                parametrs = new HashSet<>();
                result.setSelectedParameters(parametrs);
            }


            // Selected parameters that the point no longer lists are kept in the lists, so they
            // are still shown. Example: point parameters {A, B} and selection {B, X} give extras
            // {X} and options A, B, X sorted by name.
            Set<ParameterStringParameters> additionalPoints = new HashSet<>(parametrs);

            // The point is reloaded by id and replaces the field, so the options match its stored
            // parameters.
            point=DefaultService.getPointManagementService().getPointById(point.getId());

            additionalPoints.removeAll(point.getParameters());


            List<ParameterStringParameters> parametersForGrid = new ArrayList<>(point.getParameters());

            parametersForGrid.addAll(additionalPoints);


            parametersForGrid.sort(Comparator.comparing(ParameterStringParameters::getName));


            BeanItemContainer beanItemContainer = new BeanItemContainer(ParameterStringParameters.class, parametersForGrid);

            selectorGrid.setContainerDataSource(beanItemContainer);

            selectorComboBox.setContainerDataSource(new BeanItemContainer(ParameterStringParameters.class, parametersForGrid));

            // Typing into the combo box is allowed only for more than 8 options; this overrides
            // the constructor's setting.
            if(parametersForGrid.size()>8){
                selectorComboBox.setTextInputAllowed(true);

            } else {
                selectorComboBox.setTextInputAllowed(false);
            }


            // Each option row and two extra rows get 40 px; 5 options give (5 + 2) * 40 = 280 px.
            int height = (parametersForGrid.size() + 2) * 40;

            if (point.getPointType() == PointType.MULTIPLE_SELECTION) {
                Grid.MultiSelectionModel multiSelectionModel = (Grid.MultiSelectionModel) selectorGrid.getSelectionModel();
                multiSelectionModel.select(parametrs);
            } else if (point.getPointType() == PointType.AGREEMENT){
                // Agreement answers show the selected names joined with no separator.
                valueLabel.setValue(parametrs.stream().map(a->a.getName()).collect(Collectors.joining()));

            }  else if (parametrs.size() > 0) {
                ArrayList<ParameterStringParameters> parameterStringParameters = new ArrayList<>(parametrs);
                ParameterStringParameters newValue = parameterStringParameters.get(0);
                selectorGrid.select(newValue);

                // The combo box's previous enabled state is put back after setValue, so a disabled
                // editor stays disabled.
                boolean enabled = selectorComboBox.isEnabled();
                if (!enabled) {
                    selectorComboBox.setEnabled(true);
                }
                selectorComboBox.setValue(newValue);
                if (!enabled) {
                    selectorComboBox.setEnabled(false);
                }
            }

            if (selectorGrid != null) {
                selectorGrid.setHeight(height, Sizeable.Unit.PIXELS);
            }


            initialization = false;
        }

        @Override
        public Point getPoint() {
            return point;
        }



        @Override
        public DesktopSweepPointV2 getResult() {
            return result;
        }

        /**
         * Replaces the answer and refreshes. An agreement point on an unfinished task calls
         * editAfterPromt with the re-choice caption and clears its selection. A stored result
         * (nonzero id) locks the editor, except such an agreement point, which stays open; a
         * locked agreement point shows the chosen names in the label.
         */
        @Override
        public void setResult(DesktopSweepPointV2 desktopSweepPointV2) {
            this.result = desktopSweepPointV2;

            if (point!=null && point.getPointType() == PointType.AGREEMENT){
                if ( !divisionTask.isComplete() ){
                    editAfterPromt("Перевыбор решения");
                    desktopSweepPointV2.getSelectedParameters().clear();
                }
            }

            updateValue();


            if(result.getId()!=0l){
                if ( point!=null && point.getPointType() == PointType.AGREEMENT ){
                        if ( !divisionTask.isComplete() ){
                            editAfterPromt("Перевыбор решения");
                            desktopSweepPointV2.getSelectedParameters().clear();
                         } else {
                            valueLabel.setValue(result.getSelectedParameters().stream().map(a->a.getName()).collect(Collectors.joining()));
                            // setEnabled runs updateValue again, so the refresh happens a second
                            // time here.
                            setEnabled(false);
                        }

                } else {
                    setEnabled(false);
                }

            }
        }

        /**
         * Passes the state on to both selectors, shows agreement buttons only when enabled, and
         * refreshes the values with the initialization flag set, so the refresh reports no change.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            selectorGrid.setEnabled(enabled);
            selectorComboBox.setEnabled(enabled);
            aggreementButtons.setVisible(enabled);


            initialization = true;
            updateValue();
            initialization = false;
        }


    }

    /**
     * Each call builds a new GridRepresentation for the given point and result.
     */
    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
        return new GridRepresentation(point, desktopSweepPointV2);
    }

    /**
     * This editor does no preparatory work.
     */
    @Override
    public void prexecute() {

    }


}
