/*
 * Builds a vertical Vaadin form that shows an editor for each visible point of a division task.
 * Read-only division metadata and specification tabs can appear above the editors, and a common
 * save button can appear below them. Ranges gathered from the used specification references are
 * collected before the editors are created, so each editor can receive them together with its
 * stored result. On attach the view asks the session-wide blocking singleton to hold the division
 * task for the current master user. If another holder exists, the view offers a takeover, retakes
 * the hold, or blocks itself. Detaching or disabling the view releases the hold. Saving writes
 * transient editors, recalculates formulas and redraws the specification check results.
 */
package ru.selreria.odgassist.v3.components.points_editor_view;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.selreria.odgassist.controller.CheckResult;
import ru.selreria.odgassist.controller.DivisionResult;
import ru.selreria.odgassist.controller.SpecificationChecker;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.ExcelSheetPointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.child_components.CellSelectionCallBack;
import ru.selreria.odgassist.v3.components.specification_components.SpecificationDivisionEditor;
import ru.selreria.odgassist.v3.view.administrator.DivisionMetadataEditor;

/**
 * The whole form is built in the constructor, and later calls only update, save or lock what the
 * constructor created.
 */
public class FillingViewForList extends VerticalLayout {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(FillingViewForList.class);
    /**
     * Filled in the constructor in ascending order-in-division, and only with editors the factory
     * actually produced. Validation, saving, execution and enabling all walk this list.
     */
    private final List<PointResultEditor> editors = new ArrayList<>();
    private final DivisionTask divisionTask;
    private final Division division;
    private Runnable callOnComplete;
    private CellSelectionCallBack callback;

    /**
     * Only Excel sheet editors accept the callback. Because the editors already exist when this is
     * called, each one has to be updated here, not just the field.
     */
    public void setCallback(CellSelectionCallBack callback) {
        this.callback = callback;
        for (PointResultEditor editor : editors) {
            if (editor instanceof ExcelSheetPointResultEditor) {
                ExcelSheetPointResultEditor excelSheetPointResultEditor = (ExcelSheetPointResultEditor) editor;
                excelSheetPointResultEditor.setCallback(this.callback);
            }
        }

    }

    private Button saveButton;
    /**
     * Computed only when the common save button is shown. Otherwise it stays false, and
     * saveAllElements never recalculates.
     */
    private boolean hasExecutions;
    private MasterUser masterUser;
    /**
     * Set by block(). While it is true, releaseBlock leaves the hold in the singleton untouched,
     * because the hold belongs to another view.
     */
    private boolean blockedByExternalUsage;
    /**
     * When true, attach tries to take the task even if the task is complete or this view is
     * disabled.
     */
    private final boolean unblocked;
    /**
     * Weak references let registered components be garbage-collected. block() disables each one
     * that is still reachable.
     */
    private final ConcurrentLinkedQueue<WeakReference<Component>> blockListeners = new ConcurrentLinkedQueue<>();
    private boolean enabled =  true;
    /**
     * Keyed by point. It must be filled by showSpecificationInformation before the editor loop
     * reads it, which the constructor's order guarantees.
     */
    private final Map<Point,Ranges> externalRanges = new HashMap<>();
    /**
     * Created by the first checkSpecifications call and then cleared and refilled on each later
     * call.
     */
    private VerticalLayout specificationCheckParameters;

    /**
     * Same as the full constructor with unblocked set to false, so complete or disabled tasks are
     * not locked on attach.
     */
    public FillingViewForList(List<Point> showingPoints, DivisionTask divisionTask, DataSourceExecutorInterface updator, boolean showCommonSave, boolean showMetadata) {
        this(showingPoints,divisionTask,updator,showCommonSave,showMetadata,false);
    }

    public FillingViewForList(List<Point> showingPoints, DivisionTask divisionTask, DataSourceExecutorInterface updator, boolean showCommonSave, boolean showMetadata, boolean unblocked) {
        if (divisionTask!=null){
            // The id depends only on the task id, for example task 42 gives
            // "filling_view_for_list_id_42", so other code can locate this component.
            setId(getDivisionComponentId(divisionTask));
        }
        this.unblocked = unblocked;
        this.divisionTask = divisionTask;
        // From here on the task must be non-null, because its division is read unconditionally.
        this.division = this.divisionTask.getDivision();
        if(showMetadata) {
            // Metadata panels are drawn first, ascending by getOrder, so they sit above everything
            // else in the layout.
            this.division.getDivisionMetadatas().stream().sorted((a, b) -> a.getOrder() - b.getOrder()).forEach(divisionMetadata -> {
                drawDivisionMetadata(divisionMetadata);
            });
        }
        //
        // Отдельно показываем информацию по спецификации
        //
        showSpecificationInformation();

        //
        // Можно разбить каждый дивижн на группы определенного колчиества элементов по вертикали
        //
        final GridLayout gridLayout;
        gridLayout = new GridLayout();
        // A null or zero value means no grouping, and then editors are stacked straight into this
        // layout.
        Integer groupParametersBy = divisionTask.getDivision().getGroupParametersBy();
        if (groupParametersBy != null && groupParametersBy!=0){
            // Columns are capped at the point count and rows are rounded up. For example, 7 points
            // grouped by 3 give 3 columns and 7/3=2 plus 1 for the remainder, so 3 rows. 2 points
            // grouped by 3 give 2 columns and 1 row.
            gridLayout.setColumns( Math.min(groupParametersBy, showingPoints.size()));
            int m = showingPoints.size()/ groupParametersBy;
            if (showingPoints.size()% groupParametersBy !=0)
                m++;
            gridLayout.setRows(m);
            gridLayout.setWidth("100%");
            gridLayout.setSpacing(true);
            gridLayout.addStyleName("outlined");
            if (divisionTask.getDivision().getGroupParametersBy() != null) {
                // Added after the metadata and specification tabs, so the grid appears below them.
                addComponent(gridLayout);
            }
        }
        //
        // Основной цикл создания элементов - работает для всех вариантов отображения по группам и без них
        //
        showingPoints.stream()
                .filter(point -> !point.getStashed()) // не пытаемся показать точку из корзины
                .sorted(Comparator.<Point>comparingInt(Point::getOrderInDivision)).forEach(point -> {

            // A null editor means the point has no supported representation. The point is then
            // skipped, never added to the layout or to editors.
            PointResultEditor pointResultEditor = PointResultEditorFactory.getPointResultEditor(point, divisionTask, updator, this);
             if (pointResultEditor == null) return;
            // Ranges merged from the specifications are applied before the stored value is set.
            Ranges ranges = externalRanges.get(point);
            if (ranges!=null){
                pointResultEditor.setExternalRange(ranges);
            }

            //
            // закрепляем ширину измерений на всю ширину
            //
            pointResultEditor.setWidth("100%");
            //
            // если используется вывод с группировкой, то используем заранее созданный сетчатый лаяут. Компоненты начинают заполняться слева направо, а потом переходят на новый ряд
            //
            if (groupParametersBy != null && groupParametersBy!=0) {
                // Each cell is bottom-aligned so editors of different heights line up at their
                // lower edge.
                gridLayout.addComponent(pointResultEditor);
                gridLayout.setComponentAlignment(pointResultEditor, Alignment.BOTTOM_CENTER);
            }else
            //
            // в противном случае добавляем все к жтому же лаяуту и вывод получается друг под другом
            //
                addComponent(pointResultEditor);
            //
            // показываем значение если оно есть
            //
            DesktopSweepPointV2 divisionTaskPointValue = findDivisionTaskPointValue(point);
            // Only when the task already holds a result for this point. Otherwise the editor keeps
            // its empty state.
            if (divisionTaskPointValue!=null)
                pointResultEditor.setValue(divisionTaskPointValue);

            //
            // добавляем к списку, поскольку без этого нельзя отобразить информацию по результатам
            //
            editors.add(pointResultEditor);
            //
            // в случае если показываем общую кнопку сохранения - убираем кнопку с каждого измерения
            //
            if (showCommonSave) {
                // A single save button replaces the per-editor ones, so saving goes through
                // saveAllElements.
                pointResultEditor.setSaveVisible(false);
            }
        });
        //
        // Отображать ли общую кнопку сохранения
        //
        if (showCommonSave) {
            // The save bar is added after all editors, so it is the last component when
            // checkSpecifications runs at the end of the constructor.
            saveButton = new Button(I18nSupport.i18n_str("сохранить"));
            saveButton.setIcon(FontAwesome.SAVE);
            HorizontalLayout bottomHorizontal = new HorizontalLayout(saveButton);
            bottomHorizontal.setWidth("100%");
            addComponent(bottomHorizontal);
            bottomHorizontal.setExpandRatio(saveButton, 1.f);
            saveButton.setWidth("100%");
            saveButton.addClickListener((Button.ClickListener & Serializable)i->saveAllElements());
            // Evaluated after the loop, so it covers every created editor.
            hasExecutions = editors.stream().anyMatch(pointResultEditor -> pointResultEditor.canBeExecuted());
            if (hasExecutions){
                Button calculate = new Button(I18nSupport.i18n_str("рассчитать"));
                calculate.setIcon(FontAwesome.PLAY);
                calculate.addClickListener((Button.ClickListener & Serializable)clickEvent -> calculateAllValues());
            }
        }
        //
        // проверяем на соответствие спецификациям, если таблица находится в процессе
        //
        checkSpecifications();
        // Spacing is set last, after all components are in place.
        setSpacing(true);
    }

    /**
     * Runs the callback given to setCompleteCallBack, and does nothing if none was set.
     */
    public void callComplete() {
        if (callOnComplete!=null)
            callOnComplete.run();
    }

    @NotNull
    public static String getDivisionComponentId(DivisionTask divisionTask) {
        return "filling_view_for_list_id_" + divisionTask.getId();
    }

    /**
     * The metadata editor is put into view-only mode, and only its panel is added to this layout.
     */
    private void drawDivisionMetadata(DivisionMetadata divisionMetadata) {
        DivisionMetadataEditor divisionMetadataEditor = new DivisionMetadataEditor();
        divisionMetadataEditor.setDivisionMetadata(divisionMetadata, this.division);
        divisionMetadataEditor.setViewOnly();
        addComponent(divisionMetadataEditor.getPanel());
    }

    /**
     * Does nothing when the task is not in a process. Otherwise it adds one tab per distinct
     * specification version and records the ranges of used FLOAT points into externalRanges.
     */
    private void showSpecificationInformation() {
        ProcessInstance process = divisionTask.getProcess();
        if (process==null)
            return;
        // The checker is built without a result holder because it is used here only to list the
        // specification versions.
        List<SpecificationVersion> specifications = new SpecificationChecker(process, DefaultService.getDivisionManagementService(),null).listSpecificationVersionsToUse();
        // Duplicate versions, as judged by equals, are dropped so each gets at most one tab.
        specifications = specifications.stream().distinct().collect(Collectors.toList());
        if (specifications.size()>0){
            TabSheet specificationTabs = new TabSheet();
            AtomicBoolean hasOne = new AtomicBoolean(false);
            specifications.stream().forEach(specificationVersion -> {
                Panel panel = new Panel();

                // Returning from the lambda skips this version and goes on to the next one.
                if (specificationVersion==null)
                    return;
                                       Specification specification = specificationVersion.getSpecification();
                if (specification==null)
                    return;
                                       // Every specification reads the same division references of
                                       // this task.
                                       DivisionReferences reference = divisionTask.getDivisionReferences();
                if (reference==null)
                    return;
                for (ReferenceValue referenceValue : reference.getReferenceValue()) {
                    Point point = referenceValue.getPoint();
                    Boolean used = referenceValue.getUsed();
                    // A missing used flag counts as not used.
                    if (used==null)
                        used=false;

                    if (used){
                        //
                        // нужно добавить диапазоны
                        //
                        if (point.getPointType()== PointType.FLOAT){
                        // The first specification that uses a point stores its four levels. For
                        // example, lo 1, loWarn 2, hiWarn 8, hi 10.
                        if (!externalRanges.containsKey(point)){
                            externalRanges.put(point,new Ranges(point.getLoActionLevel(),point.getLoWarningLevel(),point.getHiWarningLevel(),point.getHiActionLevel()));
                        }else{
                            // Later specifications narrow the stored range through checkRange
                            // instead of replacing it.
                            externalRanges.get(point).checkRange(point.getLoActionLevel(),point.getLoWarningLevel(),point.getHiWarningLevel(),point.getHiActionLevel());
                        }
                    }
                    }

                    // This flag is shared by all specifications. Once any reference value has been
                    // seen, this and every later specification gets a tab.
                    hasOne.set(true);

                }
                SpecificationDivisionEditor content ;
                // The editor is disabled, so the references are shown read-only.
                content = new SpecificationDivisionEditor(reference);
                content.setWidth("100%");
                content.setEnabled(false);
                panel.setContent(content);
                if (hasOne.get())
                    specificationTabs.addTab(panel,specification.getNameOfSpecification());
            });
            // The tab sheet is added whenever at least one version was listed, even if no tab was
            // added.
            addComponent(specificationTabs);
        }
    }


    /**
     * Points marked optional to fill are never reported, even when their editor is invalid.
     */
    public List<PointResultEditor> getInvalidEditors(){
        // находит измерения с невалидными значениями
        List<PointResultEditor> invalidEditors = editors.stream().filter(a -> !a.getPoint().getOptionalToFill()).filter(a -> !a.isValid()).collect(Collectors.toList());
    return invalidEditors;
    }

    /**
     * Runs each editor that declares it can be executed, in list order.
     */
    private void calculateAllValues() {
        for (PointResultEditor editor : editors) {
            if (editor.canBeExecuted())
                editor.execute();
        }
    }

    //TODO move to better place
    public void saveAllElements() {
        //
        // сохраняем все измерения
        //
        editors.stream().filter(PointResultEditor::isValid).
                filter( a -> a.isTransient()).forEach(a->a.save());
        //
        // проверяем - есть ли измерения, которые должны вызываться по кнопке, если да - то пересчитываем все формулы
        //
        if (hasExecutions)
            calculateAllValues();
        //
        // проверяем, не появились ли новые измерения, если да - то перессохраняем все
        //
        editors.stream().filter(PointResultEditor::isValid).
                filter( a -> a.isTransient()).forEach(a->a.save());
        //
        // проверяем на соответствие спецификациям
        //
        checkSpecifications();
        // Invalid editors are skipped by the filters above, and this notice is shown in every
        // case.
        Notification.show(I18nSupport.i18n_str("успешно.сохранено"));
    }

    /**
     * Runs only for tasks inside a process. The first call inserts the result layout just before
     * the current last component, which is the save bar when the common save is shown. Later calls
     * empty and refill that same layout.
     */
    private void checkSpecifications() {
        if (divisionTask.getProcess()==null)
            return;
        // todo надо обновить спецификации!
        if (specificationCheckParameters==null) {
            specificationCheckParameters = new VerticalLayout();
            addComponent(specificationCheckParameters,getComponentCount()-1);
        }
        else
            specificationCheckParameters.removeAllComponents();
        // A new result holder is created on each call, so outcomes from an earlier check do not
        // carry over.
        CheckResult checkResult = new CheckResult(divisionTask.getProcess(), new HashMap<>());
        SpecificationChecker specificationChecker = new SpecificationChecker(divisionTask.getProcess(), DefaultService.getDivisionManagementService(), checkResult);
        specificationChecker.setTaskToCheck(divisionTask);
        specificationChecker.check();
        //
        // TODO тут наверное нужно здесь дополнительно посылать вверх сообщения, что спецификация не соблюдена
        //
        for (Specification specification : checkResult.getPerSpecificationResult().keySet()) {
            // todo - использовать нормальный дивижн лейаут!!!
            specificationCheckParameters.addComponent(new Label(specification.getNameOfSpecification()));
            // Results are looked up by this task's division references, so only this task's
            // division is listed per specification.
            DivisionResult divisionResult = checkResult.getPerSpecificationResult().get(specification).getPerDivisionResult().get(divisionTask.getDivisionReferences());
            divisionResult.getPerPointResult().forEach((point, pointResult) -> {
                Label c = new Label(point.getName());
                specificationCheckParameters.addComponent(c);
                // A rejected point gets a red background on both its name label and its verdict
                // label.
                Label label = new Label(pointResult.getAccepted() ?I18nSupport.i18n_str("удовлетворяет.спецификации"):I18nSupport.i18n_str("неудовлетворяет.спецификации"));
                if (!pointResult.getAccepted()){
                    label.addStyleName("backColorRed");
                    c.addStyleName("backColorRed");
                }
                specificationCheckParameters.addComponent(label);
            });
        }
    }

    /**
     * Stored only. It runs when callComplete is invoked.
     */
    public void setCompleteCallBack(Runnable callComplete) {
        this.callOnComplete = callComplete;
    }


    /**
     * Holds a lower action bound, a lower warning bound, an upper warning bound and an upper
     * action bound for a point. checkRange narrows them to the overlap of several specifications.
     */
    public static class Ranges{
        private Double lo;
        private Double loWarn;
        private Double hiWarn;
        private Double hi;

        public Ranges(Double lo, Double loWarn, Double hiWarn, Double hi) {
            this.lo = lo;
            this.loWarn = loWarn;
            this.hiWarn = hiWarn;
            this.hi = hi;
        }

        public void checkRange(Double lo, Double loWarn, Double hiWarn, Double hi) {
            // A NaN lower action bound means no real range is stored yet. In that case all four
            // incoming values are copied first.
            if (this.lo.isNaN()){
                this.lo = lo;
                this.loWarn = loWarn;

                this.hi= hi;
                this.hiWarn= hiWarn;
            }

            // Narrowing keeps the tighter bound on each side. For example, stored lo 1, hi 10 and
            // incoming lo 2, hi 12 give lo 2, hi 10.
            if (lo>this.lo)this.lo = lo;
            if (hi<this.hi)this.hi = hi;

            // The warning bounds are narrowed the same way, independently of the action bounds.
            if (loWarn>this.loWarn)this.loWarn = loWarn;
            if (hiWarn<this.hiWarn)this.hiWarn = hiWarn;

        }

        public Double getLo() {
            return lo;
        }

        public void setLo(Double lo) {
            this.lo = lo;
        }

        public Double getLoWarn() {
            return loWarn;
        }

        public void setLoWarn(Double loWarn) {
            this.loWarn = loWarn;
        }

        public Double getHiWarn() {
            return hiWarn;
        }

        public void setHiWarn(Double hiWarn) {
            this.hiWarn = hiWarn;
        }

        public Double getHi() {
            return hi;
        }

        public void setHi(Double hi) {
            this.hi = hi;
        }
    }

    /**
     * Picks the stored result with the smallest id for this point, or null when the task has none.
     */
    private DesktopSweepPointV2 findDivisionTaskPointValue(Point point) {
        return divisionTask.getTaskResults().stream().filter(r -> r.getParentPoint().equals(point)).sorted((a, b) -> (int) (a.getId() - b.getId())).findFirst().orElse(null);
    }

    /**
     * The flag is read later by attach. Disabling also releases this view's hold, and the save
     * button is hidden rather than greyed out.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled){
            releaseBlock();
        }
        editors.forEach(e->e.setEnabled(enabled));
        if (saveButton !=null)
            saveButton.setVisible(enabled);
    }

    /**
     * True as soon as any editor holds unsaved data.
     */
    public boolean isTransient() {
        return editors.stream().anyMatch(a->a.isTransient());
    }


    /**
     * Unless unblocked is set, a complete task or a disabled view takes no hold and runs no
     * pre-execution.
     */
    @Override
    public void attach() {
        super.attach();
        if (!unblocked){
            if (divisionTask.isComplete()) {
                return;
            }
            if (!enabled) {
                return;
            }
        }

        // The master user is taken from the session and kept, because releaseBlock and
        // removeAccess need it later.
        masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
        try {
            logger.debug("Trying to take state for division {} and master user {} ", divisionTask, masterUser);

            // Throws AlreadyTakenException when another holder exists, which skips the
            // pre-execution below.
            SessionBlockingSIngleton.getInstance().takeDivisionTask(divisionTask, masterUser, this);
            logger.debug("Succesfully take state for division {} and master user {} ", divisionTask, masterUser);
            //пытаемся проперфомить расчеты
            Set<Point> points = divisionTask.getTaskResults().stream().map(res -> res.getParentPoint()).collect(Collectors.toSet());
            for (PointResultEditor editor : editors) {
                Point point =  editor.getPoint();
                if (point != null && point.getGroovyFormula() != null && !point.getGroovyFormula().trim().isEmpty() && !points.contains(point)) {
                    editor.prexecute();
                }
            }
        } catch (SessionBlockingSIngleton.AlreadyTakenException e) {
            // Generate window for information and withdraw (if possible) original access
            final MasterUser takenBy = e.getTakenBy();
            // The view currently registered as holder. It may be null when the same user holds the
            // task without a live view.
            final FillingViewForList takedList = e.getFillingViewForList();
            // The same user has the task open in another view, so a modal window offers a
            // takeover. Declining it or clicking the window blocks this view instead.
            if (takenBy.equals(masterUser) && takedList != null) {
              logger.debug("User {} has opened component in another window",masterUser);
                ConfirmWindow confirmWindow = new ConfirmWindow(I18nSupport.i18n_str("alreadyopened"), ((Button.ClickListener& Serializable)d->
                {
                    try {
                        removeAccess(takedList);
                    } catch (Exception exception) {
                        logger.error("Ошибка removeAccess в FillingViewForList",exception);
                    }
                }), ((Button.ClickListener& Serializable)d -> block(takenBy)));
                confirmWindow.addClickListener((MouseEvents.ClickListener & Serializable)clickEvent -> block(takenBy));
                getUI().addWindow(confirmWindow);
                confirmWindow.setModal(true);
            } else if (takedList == null && takenBy.equals(masterUser)) {
                SessionBlockingSIngleton.getInstance().releaseDivisionTask(divisionTask, masterUser);
                try {
                    SessionBlockingSIngleton.getInstance().takeDivisionTask(divisionTask, masterUser, this);
                } catch (SessionBlockingSIngleton.AlreadyTakenException er) {
                    logger.error("Error during retake",er);
                }
            } else {
                // Another user holds the task, so this view locks itself.
                block(takenBy);
            }
        }
    }

    /**
     * Makes this view the main component for the task, then runs block on the previous holder
     * inside this UI's access and returns that task's future.
     */
    private Future<Void> removeAccess(FillingViewForList takedList) {
        SessionBlockingSIngleton.getInstance().changeMainComponent(divisionTask, this);
        UI ui = getUI();
        return ui.access(() -> takedList.block(masterUser));
    }

    /**
     * Locks the view for use by another holder. The flag it sets stops detach or disable from
     * releasing the other holder's hold.
     */
    public void block(MasterUser takenBy) {
        logger.debug("User {} has opened component in another window",masterUser);
        String format = String.format(I18nSupport.i18n_str("blockedelement"), takenBy.getNickName());
        Label c = new Label(format);
        c.setStyleName("yellow");
        // The warning label is added before the loop below, so it is disabled along with every
        // other child.
        addComponentAsFirst(c);
        forEach(component -> component.setEnabled(false));
        blockedByExternalUsage = true;
        for (WeakReference<Component> blockListener : blockListeners) {
            Component component = blockListener.get();
            if (component!=null){
                component.setEnabled(false);
            }
        }
        logger.debug("Window block is finished");
    }

    /**
     * Leaving the UI gives up the hold, unless this view was blocked by another holder.
     */
    @Override
    public void detach() {
        super.detach();
        releaseBlock();
    }

    /**
     * Releases the task in the singleton only while this view was not blocked externally.
     */
    private void releaseBlock() {
        if (!blockedByExternalUsage) {
            logger.debug("release block for component {} ", divisionTask);
            SessionBlockingSIngleton.getInstance().releaseDivisionTask(divisionTask, masterUser);
            blockedByExternalUsage = false;
        }
        else {
            logger.debug("do not release block for component {} ", divisionTask);
        }
    }

    /**
     * Returns the internal list itself, so callers see the same editors the view uses.
     */
    public List<PointResultEditor> getEditors() {
        return editors;
    }

    /**
     * The component is disabled whenever block() runs, as long as it is still reachable.
     */
    public void addBlockListener(Component component) {
        blockListeners.add(new WeakReference<>(component));
    }
}
