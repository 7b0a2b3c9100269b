/*
 * Base Vaadin component for editing one point's result within a division task, pairing a value
 * view supplied by the subclass with a save and history control block. The constructor builds an
 * empty root layout. attach then fills it once, putting the value view first and adding the
 * control block for point types that have one. setValue loads a stored or new result, valueChanged
 * marks the editor as holding unsaved input, and save, edit and remove pass the result to the data
 * source executor. The transientState flag records whether the shown value is uncommitted, and
 * save and edit switch it together with the save button and the value view's enabled state.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import groovy.json.StringEscapeUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.algorithm.GroovyFormulaExecutor;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditorFactory;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditorSaveBlock;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

/**
 * Абстрактный класс редактора результата.
 */
public abstract class AbstractPointResultEditor extends CustomComponent implements PointResultEditor {

    /**
     * Public style names for red and yellow backgrounds.
     */
    public static final String redName = "backColorRed";
    public static final String yellowName = "backColorYellow";
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(AbstractPointResultEditor.class);

    // Исходная точка из базы
    private final Point point;
    /**
     * Used by subclasses and by the history window, which builds more editors for the same task.
     */
    protected final DivisionTask divisionTask;
    private final DataSourceExecutorInterface dataSourceExecutorInterface;
    private final Division division;
    //  Дочерние компоненты редактора
    private final PointValueVisualRepresentation pointValueVisualRepresentation;
    // Точка результата для редактирования
    private DesktopSweepPointV2 desktopSweepPointV2;
    //  Является ли текущее состояние незафиксрованным
    private boolean transientState;
    private String backColorYellowStyle;
    // Блок сохранения и история заменений
    private final PointResultEditorSaveBlock controlBlock;
    // Обвязка всех компонентов для производных классах реализации редакторов
    private AbstractOrderedLayout rootLayout;
    // Флаг инициализации при аттаче для редактора
    private boolean init = false;
    private MasterUser masterUser;
    private boolean hardwareObtainer;
    /**
     * Held here for subclasses. This class never reads it except through getRanges.
     */
    private FillingViewForList.Ranges ranges;
    /**
     * Public and never assigned in this class.
     */
    public FillingViewForList fillingView;

    public AbstractPointResultEditor(Point point, DivisionTask divisionTask,
                                     DataSourceExecutorInterface dataSourceExecutorInterface,
                                     LayoutOrientation layoutOrientation) {
        this.point = point;
        this.divisionTask = divisionTask;
        this.division = divisionTask.getDivision();
        this.dataSourceExecutorInterface = dataSourceExecutorInterface;
        // A fresh result is tied to the point and the task's process, so an editor that never gets
        // setValue still saves a result that belongs to this point.
        this.desktopSweepPointV2 = new DesktopSweepPointV2();
        desktopSweepPointV2.setParentPoint(point);
        desktopSweepPointV2.setProcess(divisionTask.getProcess());
        controlBlock = new PointResultEditorSaveBlock(this);
        // Called from the constructor, so a subclass's implementation runs before that subclass's
        // own field initializers and must not depend on them.
        pointValueVisualRepresentation = createPointValueVisualRepresentation(point, this.desktopSweepPointV2);

        // The layout is chosen from the orientation. Children are added in attach, not here.
        if (layoutOrientation == LayoutOrientation.HORIZONTAL) {
            rootLayout = new HorizontalLayout();
        } else if (layoutOrientation == LayoutOrientation.VERTICAL) {
            rootLayout = new VerticalLayout();
        }
        rootLayout.setSpacing(true);
        // Assigning the id calls point.getId(). Any failure there is only logged, and the editor
        // is built without a DOM id.
        try {
            rootLayout.setId(generateEditorId(point));
        } catch (Exception e) {
            logger.warn("Unable to set id for point");
        }
        setResponsive(true);
        setImmediate(true);

        setCompositionRoot(rootLayout);
    }

    @NotNull
    public static String generateEditorId(Point point) {
        // Gives each editor a predictable DOM id, for example point id 42 yields
        // abstract_point_result_editor_with_id_42.
        return "abstract_point_result_editor_with_id_" + point.getId();
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    /**
     * Различие в редакторах только в детях представления значения параметра
     *
     * @param point               Точка, для которой строится визуальное поле значения
     * @param desktopSweepPointV2 Значение точки
     * @return Компонент, помещаемый внутрь редактора
     */
    protected abstract PointValueVisualRepresentation createPointValueVisualRepresentation(final Point point,
                                                                                           final DesktopSweepPointV2 desktopSweepPointV2);

    @Override
    public void attach() {
        super.attach();
        // Vaadin calls attach again each time the component is re-added, and the flag stops the
        // value view and control block from being added twice.
        if (init) {
            return;
        }

        // Caches the user now, because the session it is read from is available once the component
        // is attached.
        getMasterUser();
        init = true;
        // Настройка главного контейнера
        rootLayout.setWidth("100%");
        // Добавление компонента значения точки
        Component visualComponent = pointValueVisualRepresentation;
        rootLayout.addComponentAsFirst(visualComponent);
        visualComponent.setWidth("100%");
        rootLayout.setSpacing(true);

        // The value view takes all spare width, which pushes the control block to the edge of the
        // layout.
        rootLayout.setExpandRatio(visualComponent, 1.0f);
        PointType pointType = point.getPointType();
        // These types are edited in their own view and get no save or history block.
        if (pointType == PointType.SPREAD_SHEET
                || pointType == PointType.NOTES
                || pointType == PointType.IMAGE
                || pointType == PointType.FILE
                || pointType == PointType.RTF_TEXT
                || pointType == PointType.DELIMITER
                || pointType == PointType.USER_SELECTION
                || pointType == PointType.OFFICE_365_INTEGRATION
        ) {
            // Без контрольного блока
        } else {
            // Добавление контрольного блока внизу редактора
            rootLayout.addComponent(controlBlock);
            rootLayout.setComponentAlignment(controlBlock, Alignment.BOTTOM_LEFT);
        }
    }

    /**
     * Called by the value view when the user changes input. The new result is stamped with the
     * current time and the user's accessed user as maker, but only when both are non-null. The
     * editor is marked unsaved in every case.
     */
    public void valueChanged(DesktopSweepPointV2 desktopSweepPointV2, MasterUser masterUser) {
        this.desktopSweepPointV2 = desktopSweepPointV2;
        if (masterUser != null && desktopSweepPointV2 != null) {
            desktopSweepPointV2.setFixDate(new Date());
            desktopSweepPointV2.setMaker(masterUser.getAccessedUser());
        }
        transientState = true;
    }

    public void valueChanged(DesktopSweepPointV2 desktopSweepPointV2) {
        valueChanged(desktopSweepPointV2, getMasterUser());
    }

    @Override
    public MasterUser getMasterUser() {
        // Resolved lazily from the session and cached. Before attachment, or when the session
        // lookup gives nothing, this can stay null and is retried on the next call.
        if (masterUser == null) {
            masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
        }
        return masterUser;
    }

    @Override
    public void setValue(DesktopSweepPointV2 desktopSweepPointV2) {
        // An id of 0 means the result has never been stored, so it stays unsaved. Any other id is
        // a stored result: save is disabled and the editor counts as committed.
        if (desktopSweepPointV2.getId() != 0) {
            controlBlock.setSaveEnable(false);
            transientState = false;
        } else {
            transientState = true;
        }
        this.desktopSweepPointV2 = desktopSweepPointV2;
        // The view is refreshed before the buttons, so the control block reads state that already
        // matches the new result.
        pointValueVisualRepresentation.setResult(desktopSweepPointV2);
        controlBlock.refreshButtons();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the children are toggled. The component itself is not passed to the parent's
        // setEnabled.
        pointValueVisualRepresentation.setEnabled(enabled);
        controlBlock.setEnabled(enabled);
    }

    @Override
    public void setHistory(List<DesktopSweepPointV2> desktopSweepPointV2) {
    }

    @Override
    public boolean isTransient() {
        return transientState;
    }

    @Override
    public Point getPoint() {
        return point;
    }

    @Override
    public DesktopSweepPointV2 getValue() {
        return desktopSweepPointV2;
    }

    @Override
    public void save() {
        PointType pointType = point.getPointType();
        // A mandatory selection point must not be saved with an empty selection. A null selection
        // list does not count as empty and passes this check.
        if ((pointType == PointType.SINGLE_SELECTION || pointType == PointType.MULTIPLE_SELECTION)
                && !point.getOptionalToFill()
                && desktopSweepPointV2.getSelectedParameters() != null
                && desktopSweepPointV2.getSelectedParameters().isEmpty()) {
            Notification.show(
                    String.format("Для параметра %s необходимо выбрать значение.", point.getName()),
                    Notification.Type.WARNING_MESSAGE);
            return;
        }

        // The editor is marked saved and save is disabled before the data source call; a failed
        // save restores the unsaved state.
        transientState = false;
        controlBlock.setSaveEnable(false);

        // Text, sheet and file editors stay editable after saving. All other types lock their
        // value view until edit is called.
        if (!(pointType == PointType.NOTES || pointType == PointType.RTF_TEXT
                || pointType == PointType.SPREAD_SHEET
                || pointType == PointType.FILE)) {
            pointValueVisualRepresentation.setEnabled(false);
        }

        try {
            // The data source does the actual persistence. On any exception, the unsaved flag, the
            // save button and the value view are all restored, so the user can try again.
            dataSourceExecutorInterface.save(desktopSweepPointV2);
        } catch (Exception ex) {
            String message = "Ошибка сохранения параметра — надо увеличить длину поля в базе selectedFreeParameter до 2500 символов.";
            logger.error(message, ex);
            DefaultService.getNotificationService().notifySupport("Ошибка сохранения значения параметра", message);
            transientState = true;
            controlBlock.setSaveEnable(true);
            pointValueVisualRepresentation.setEnabled(true);
            Notification.show("Ошибка сохранения значения параметра", Notification.Type.ERROR_MESSAGE);
        }
    }

    @Override
    public void edit() {
        // The editor is marked unsaved before the null check, so this happens even when there is
        // no result to edit.
        transientState = true;
        if (desktopSweepPointV2 == null) {
            return;
        }
        // A reason is asked for only when the result belongs to a process and its point does not
        // allow editing without one. Otherwise the edit goes ahead at once with a fixed reason
        // text.
        if (desktopSweepPointV2.getProcess() != null && !desktopSweepPointV2.getParentPoint().getEditWithoutReason()) {
            final TextField reason = new TextField("Причина изменения");
            reason.setWidth("100%");
            final VerticalLayout verticalLayout = new VerticalLayout(reason);
            verticalLayout.setWidth("100%");
            Window confirmationToEditWindow =
                    new ConfirmWindow(
                            "Подтвердите, что хотите внести изменения и введите причину",
                            verticalLayout, (Button.ClickListener & Serializable) e -> {
                        String reasonValue = reason.getValue();
                        editAfterPromt(reasonValue);
                    });
            getUI().addWindow(confirmationToEditWindow);
        } else {
            editAfterPromt("Без ввода причины");
        }
    }

    protected void editAfterPromt(String reason) {
        // The result is reloaded from the service by id. If no stored result is found, the field
        // becomes null and nothing else is done.
        desktopSweepPointV2 = DefaultService.getResultManagementService().getByResultById(desktopSweepPointV2.getId());
        if (desktopSweepPointV2 != null) {
            dataSourceExecutorInterface.edit(desktopSweepPointV2, reason, getMasterUser());
            // Reloaded again, so later saves do not merge the edited copy's history list anew.
            DesktopSweepPointV2 edited = DefaultService.getResultManagementService().getByResultById(desktopSweepPointV2.getId());
            desktopSweepPointV2 = edited != null ? edited : desktopSweepPointV2;
            // The maker is written and persisted only when a user is known.
            if (getMasterUser() != null) {
                desktopSweepPointV2.setMaker(getMasterUser().getAccessedUser());
                DefaultService.getResultManagementService().updateResult(desktopSweepPointV2);
            }
            pointValueVisualRepresentation.setResult(desktopSweepPointV2);
            pointValueVisualRepresentation.setEnabled(true);
        }
    }

    @Override
    public void remove() {
        // The reason passed is an empty string, and the result is passed exactly as this editor
        // currently holds it.
        dataSourceExecutorInterface.remove(desktopSweepPointV2, "", getMasterUser());
    }

    @Override
    public void execute() {
        Notification.show("Исполнение не настроено");
    }

    @Override
    public void showInformation() {
        TextArea content = new TextArea();
        content.setSizeFull();
        Panel panel = new Panel();
        panel.setContent(content);
        panel.setSizeFull();
        Window windows = new Window("Информация", panel);
        windows.setWidth(25, Sizeable.Unit.PERCENTAGE);
        windows.setHeight(40, Sizeable.Unit.PERCENTAGE);
        windows.center();

        getUI().addWindow(windows);

        // The text area is filled after the window is added and then disabled, so the description
        // is shown read-only.
        String value = point.getDescription();

        content.setValue(value);
        content.setEnabled(false);
    }

    @Override
    public void showCorrections() {
        VerticalLayout content = new VerticalLayout();
        Panel panel = new Panel(content);
        panel.setSizeFull();
        content.setWidth("100%");
        content.setSpacing(true);
        content.setMargin(true);

        Window windows = new Window("История изменений", panel);
        windows.setWidth("80%");
        windows.setHeight("80%");
        // History is read from a fresh copy of the stored result, not from the copy in this
        // editor, so corrections saved elsewhere are included.
        DesktopSweepPointV2 actualByID = DefaultService.getResultManagementService()
                .getByResultById(desktopSweepPointV2.getId());
        actualByID.getCorrectionsHistory().stream()
                .sorted((a, b) -> b.getFixDate().compareTo(a.getFixDate()))
                .forEach(result -> {
                    // Each past value is shown in a new editor from the factory, with save hidden,
                    // only the name left in the control block, and the value view disabled.
                    PointResultEditor
                            pointResultEditor = PointResultEditorFactory.getPointResultEditor(point,
                            divisionTask, dataSourceExecutorInterface);
                    pointResultEditor.setSaveVisible(false);
                    pointResultEditor.hideControlBlock();
                    pointResultEditor.setValue(result);
                    pointResultEditor.setEnabled(false);
                    content.addComponent(pointResultEditor);
                });

        windows.setModal(true);
        getUI().addWindow(windows);
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    @Override
    public boolean canBeEdited() {
        return true;
    }

    @Override
    public boolean canBeRemoved() {
        return false;
    }

    @Override
    public void hideControlBlock() {
        controlBlock.showOnlyName();
    }

    @Override
    public boolean canBeExecuted() {
        // A formula counts only when it is non-null and non-empty. For example, an empty formula
        // gives false unless the point type is SEQUENCE_GENERATED.
        boolean canBeExecuted = point.getGroovyFormula() != null && !point.getGroovyFormula().isEmpty();
        return point.getPointType() == PointType.SEQUENCE_GENERATED || canBeExecuted;
    }

    @Override
    public boolean hasInformation() {
        boolean emptyKnowBase = true;

        String description = point.getDescription();
        boolean noDeskription = description == null || description.isEmpty();

        // Comes out true exactly when the point has a non-empty description.
        return !emptyKnowBase || !noDeskription;
    }

    @Override
    public boolean hasCorrections() {
        // Reads the flag from the result held by this editor, not from a reloaded copy.
        return desktopSweepPointV2.getCorrected();
    }

    @Override
    public void setSaveVisible(boolean b) {
        boolean saveVisible = b;
        controlBlock.setSaveVisible(b);
    }

    @Override
    public void setHasHardwareObtainer(boolean hasHardwareObtainer) {
        hardwareObtainer = hasHardwareObtainer;
    }

    @Override
    public boolean getHasHardwareObtainer() {
        return hardwareObtainer;
    }

    @Override
    public void obtainDataFromHardware() {
        // Subclasses that support reading from hardware must override this method.
        throw new UnsupportedOperationException("Obtain data from hardware not supported");
    }

    @Override
    public void showFormulaDetails() {
        // The executor is built from the point's formula together with the division and the task's
        // process. One label shows the prepared formula, and the other shows the prepared map.
        GroovyFormulaExecutor executor = new GroovyFormulaExecutor(point.getGroovyFormula(),
                division, divisionTask.getProcess());
        VerticalLayout content = new VerticalLayout(
                new Label(executor.prepareWithNames()),
                new Label(StringEscapeUtils.unescapeJava(executor.prepareMap()))
        );
        content.setSpacing(true);
        content.setMargin(true);
        final Window formulaListWindow = new Window("Данные процесса", new Panel(content));
        formulaListWindow.setModal(true);
        getUI().addWindow(formulaListWindow);
    }

    @Override
    public void setExternalRange(FillingViewForList.Ranges ranges) {
        this.ranges = ranges;
    }

    public FillingViewForList.Ranges getRanges() {
        return ranges;
    }
}
