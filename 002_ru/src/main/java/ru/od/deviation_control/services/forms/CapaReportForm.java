/*
 * Builds a Vaadin form for editing one CAPA action: its dates, duration, responsible user,
 * rich-text texts, prerequisite actions from the same plan, and attached files. editCapa loads the
 * entity, reloading it from CapaService when it has an id, binds the fields with BeanFieldGroup
 * and fills the prerequisite choices from the plan. clickOnSave validates the form, rejects cyclic
 * prerequisites, copies the values back and persists them through CapaService, the plan and the
 * surrogate. The deadline and duration fields recompute each other through listeners, and the
 * shared hardlyChange flag stops them from looping. setCapaPlan, setSurrogate, setDivisionTask and
 * setViewOnlyMode are read by editCapa or attach, so callers set them before those run.
 */
package ru.od.deviation_control.services.forms;

import com.google.common.io.Files;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.SelectionEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FileResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.v3.components.utils.SingleFileDownloader;
import ru.od.deviation_control.services.odg_components.BasicCloseCapaObserver;
import ru.od.deviation_control.services.odg_components.CloseCapaObserver;
import ru.od.deviation_control.services.services_Interface.CapaPlanService;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.deviation_control.services.services_Interface.FileForEvaluationService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.od.deviation_control.services.v2_clean_components.CapaListView;
import ru.selreria.odgassist.controller.CapaCycleController;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.CapaToProcessTemplateSettings;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.MasterUserManagementService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.DivisionForSampleTableView;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.servlets_and_controllers.SessionTimeController;
import ru.optimaldrive.odg.deviation.domain.ActionPriority;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.FileForStaff;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.optimaldrive.odg.deviation.domain.UserGroup;

import static ru.od.I18nSupport.i18n_str;

@SpringView(name = CapaReportForm.NAME)
@UIScope
@SpringComponent
public class CapaReportForm extends VerticalLayout implements View,
        Upload.SucceededListener,
        Upload.FailedListener,
        Upload.Receiver,
        Upload.FinishedListener{

    private static final Logger logger =
            LoggerFactory.getLogger(CapaReportForm.class);

    /**
     * Holds the save button; editCapa appends a history button here for persisted actions.
     */
    private final CssLayout actions;

    private final RichTextArea reasonNonCompliance;

    /**
     * Row with the prerequisites caption and refresh button; hidden in view mode together with the
     * selector.
     */
    private final HorizontalLayout finishedBeforeLt;

    /**
     * Hidden until editCapa finds a process template whose getHasActionPriority is true.
     */
    private ComboBox actionPriority;

    /**
     * Re-entrancy guard. It is true while code itself changes the deadline or duration, so the
     * listeners on those fields skip their recalculation instead of triggering each other again.
     * It is also true during unbuffered binding in editCapa.
     */
    private boolean hardlyChange;

    private DateField date;

    private DateField dateOfEnding;

    private ComboBox responsibleUser;

    /**
     * Whole days from the base date (latest prerequisite end, or now) to the deadline. It uses an
     * Integer converter and a 1..8760 range validator that clickOnSave checks.
     */
    private final TextField taskDurationInDays = new TextField(i18n_str("длительность.в.днях"));

    private final Button refreshTasks = new Button();

    private Label refreshTasksLabel = new Label(i18n_str("предварительные.задачи"));

    /**
     * Multi-select whose items are the other non-nulled actions of the plan; its value, a Set of
     * Capa, is the prerequisite set that getLastNormalDate measures the duration from.
     */
    private final TwinColSelect shouldBeFinishedBefore = new TwinColSelect("");

    public Button saveCapaBtn;

    private Button downloadButton = new Button(i18n_str("скачать"));


    private final CapaListView capaListView;

    private final ApplicationContext applicationContext;

    private String hostAddress;

    /**
     * Integer-only text; any value that does not parse is replaced by "0" by its listener.
     */
    private final TextField notifyBeforeHours = new TextField(i18n_str("уведомить.до.краинего.срока.за.часов"));

    private final TextField notiryBeforeDays = new TextField(i18n_str("уведомить.до.краинего.срока.за.днеи"));

    private Capa capa;

    /**
     * Backing list for the file grid; updateLoadGrid rebuilds the grid container from it, and
     * clickOnSave stores it on the action.
     */
    private List<FileForStaff> files = new ArrayList<>();

    /**
     * Actions stored on the edited action through setCapas when it is saved.
     */
    private List<Capa> capaList = new ArrayList<>();

    private FileForStaff fileSelected;

    public static final String NAME = "capaReport_form";

    private Window window;

    private Upload upload;

    /**
     * file, absoluteSavePath and filename are written by receiveUpload and read by
     * uploadSucceeded, so they describe only the most recent upload.
     */
    private File file;

    private String absoluteSavePath;

    private Grid fileUpload;

    private String filename;

    private final FileForEvaluationService fileForEvaluationService;

    private final CapaService capaService;

    private final UserService userService;

    private RichTextArea comments;

    private RichTextArea description;

    /**
     * Set by setViewOnlyMode; switches editCapa to buffered binding, read-only components and a
     * coloured prerequisite list.
     */
    private boolean viewModeOn = false;

    private List<Division> activatedByDivisions;


    /**
     * Built in editCapa from the close-process template id computed for the action.
     */
    private CloseCapaObserver closeCapaObserver;

    private boolean changeDate = false;

    /**
     * Plan whose other elements are offered as prerequisites; on save, a new action is appended to
     * it and the plan is saved.
     */
    private CapaPlan capaPlan;

    /**
     * Copy of the action taken in editCapa, compared with the edited action on save to decide on
     * history updates.
     */
    private Capa capaForCheck;

    /**
     * Grid row chosen by the user; target of the remove button and cleared after a confirmed
     * removal.
     */
    private FileForStaff selectedFile;

    private final Button removeSelectedFileButton = new Button(i18n_str("убрать.файл.из.списка"));

    /**
     * When its division has getOnlySlaves set, initComboBoxWithUsers limits the responsible-user
     * list to the current master user's controllable users.
     */
    private DivisionTask divisionTask;

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    private Label messageAboutChangesLabel = new Label();

    /**
     * On save, the action is added to its additionally created actions and the adapter is saved;
     * editCapa also shows a link to its target process.
     */
    private SurrogateCapaPlanAdapter surrogate;


    /**
     * Injected into a field, so it is still null while the constructor runs; the rich-editor
     * listeners check for null before using it.
     */
    @Autowired
    private SessionTimeController sessionTimeController;


    /**
     * Creates every component once. The addComponent order is the top-to-bottom display order,
     * except the links and lists that editCapa inserts at index 0.
     */
    @Autowired
    public CapaReportForm(CapaListView capaListView,
                          ApplicationContext applicationContext,
                          CapaService capaService,
                          FileForEvaluationService fileForEvaluationService,
                          UserService userService,
                          String hostAddress){
        this.hostAddress = hostAddress;
        this.capaListView = capaListView;
        this.applicationContext = applicationContext;
        this.fileForEvaluationService = fileForEvaluationService;
        this.capaService = capaService;
        this.userService = userService;
        setSpacing(true);
        setMargin(true);
        // Shown by editCapa only when the action's history has more than one entry.
        messageAboutChangesLabel = new Label(String.format("<font size = \"3\" color=\"red\"> " +
                "У данного действия есть история изменений"), ContentMode.HTML);

        messageAboutChangesLabel.setVisible(false);
        addComponent(messageAboutChangesLabel);
        // Parsing only validates: a null value throws NullPointerException and text such as "2h"
        // throws NumberFormatException, and both reset the field to "0". That reset fires this
        // listener again, and "0" then parses.
        notifyBeforeHours.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            try{
                Integer.parseInt(valueChangeEvent.getProperty().getValue().toString());
            }catch (Exception e){
                notifyBeforeHours.setValue("0");
            }

        });
        notiryBeforeDays.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            try{
                Integer.parseInt(valueChangeEvent.getProperty().getValue().toString());
            }catch (Exception e){
                notiryBeforeDays.setValue("0");
            }

        });
        notiryBeforeDays.setWidth("100%");
        notifyBeforeHours.setWidth("100%");
        shouldBeFinishedBefore.setHeight("80px");
        // Changing the prerequisites moves the base date, so the deadline is recomputed from the
        // current duration; skipped while another listener is already updating.
        shouldBeFinishedBefore.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            if(hardlyChange){
                return;
            }

            if(!taskDurationInDays.isEmpty()){
                changeCalendarValue(String.valueOf(taskDurationInDays.getConvertedValue()));
            }

        });
        setWidth("100%");
        date = new DateField(i18n_str("дата.составления"));
        date.setDateFormat("dd.MM.yyyy ");
        addComponent(date);
        this.actionPriority = new ComboBox(i18n_str("категория"));
        actionPriority.setTextInputAllowed(false);
        BeanItemContainer<ActionPriority> actionPriorityBeanItemContainer = new BeanItemContainer<>(ActionPriority.class);
        actionPriorityBeanItemContainer.addAll(EnumSet.allOf(ActionPriority.class));
        actionPriority.setContainerDataSource(actionPriorityBeanItemContainer);
        addComponent(this.actionPriority);
        // Stays hidden for actions without a process template that enables priorities.
        this.actionPriority.setVisible(false);
        this.actionPriority.setId("actionPriorityComboBox_id");
        comments = new RichTextArea(i18n_str("причина.несоответствия"));
        comments.setWidth("100%");
        comments.setHeight("20%");
        // Accepts 0..5000 characters and null; checkStringLength truncates longer text on save.
        comments.addValidator(new StringLengthValidator(i18n_str("максимальная.длина.строки.1800.знаков"), 0, 5000, true));
        comments.setImmediate(true);
        comments.setNullRepresentation("");
        comments.setNullSettingAllowed(true);
        // Ties the editor's attach and detach to the session time controller.
        setSessionTimeForRichEditor(this.comments);
        addComponent(comments);
        reasonNonCompliance = new RichTextArea(i18n_str("описание.несоответствия"));
        reasonNonCompliance.setSizeFull();
        reasonNonCompliance.addValidator(new StringLengthValidator(i18n_str("максимальная.длина.строки.1800.знаков1"), 0, 5000, true));
        reasonNonCompliance.setImmediate(true);
        reasonNonCompliance.setNullRepresentation("");
        reasonNonCompliance.setNullSettingAllowed(true);
        setSessionTimeForRichEditor(this.reasonNonCompliance);
        addComponent(reasonNonCompliance);
        dateOfEnding = new DateField(i18n_str("срок.исполнения"));
        dateOfEnding.setDateOutOfRangeMessage(i18n_str("срок.исполнения.прошел"));
        dateOfEnding.setDateFormat(DefaultService.getDateFormat());
        // The range starts when the form is constructed, so any deadline earlier than that moment
        // is reported with the out-of-range message.
        dateOfEnding.setRangeStart(new Date());
        dateOfEnding.setLocale(new Locale("ru", "RU"));
        dateOfEnding.setRequired(true);
        dateOfEnding.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            changeDate = true;
        });
        dateOfEnding.setSizeFull();
        addComponent(dateOfEnding);
        taskDurationInDays.setSizeFull();
        addComponent(taskDurationInDays);
        addComponent(notifyBeforeHours);
        addComponent(notiryBeforeDays);
        notifyBeforeHours.setWidth("100%");
        notiryBeforeDays.setWidth("100%");
        // Re-reads the plan and offers its current elements again as prerequisites.
        refreshTasks.addClickListener((Button.ClickListener & Serializable) e ->{
            updateSholdBeFinishedBefore(this.capa);
        });
        refreshTasks.setIcon(VaadinIcons.REFRESH);
        finishedBeforeLt = new HorizontalLayout(refreshTasksLabel, refreshTasks);
        finishedBeforeLt.setSpacing(true);
        addComponent(finishedBeforeLt);
        shouldBeFinishedBefore.setWidth("1024px");
        shouldBeFinishedBefore.setHeight("120px");
        shouldBeFinishedBefore.setLeftColumnCaption(i18n_str("доступные.задачи"));
        shouldBeFinishedBefore.setRightColumnCaption(i18n_str("задачи.которые.необходимо.выполнить.перед.даннои"));
        addComponent(shouldBeFinishedBefore);
        // Derives the duration from a chosen deadline: delta milliseconds from the base date,
        // truncated to whole days. For example, 907,200,000 ms (10.5 days) gives "10".
        // hardlyChange is set first so the duration listener does not turn this back into a new
        // deadline. A null deadline or base date ends in the catch and sets "0".
        dateOfEnding.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            if(hardlyChange){
                return;
            }
            hardlyChange = true;

            Date value = (Date) valueChangeEvent.getProperty().getValue();
            try{
                Date lastNormalDate = getLastNormalDate();
                long delta = value.getTime() - lastNormalDate.getTime();
                String s = String.valueOf(TimeUnit.DAYS.convert(delta, TimeUnit.MILLISECONDS));
                taskDurationInDays.setValue(s);
            }catch (Exception ex){
                taskDurationInDays.setValue("0");
            }

            hardlyChange = false;
        });
        taskDurationInDays.setConverter(Integer.class);
        // When viewModeOn or hardlyChange is set, the deadline is left alone; the listener only
        // warns if the deadline has already passed and then zeroes the duration. Setting "0"
        // re-enters this listener, which repeats the check. Otherwise the converted duration moves
        // the deadline through changeCalendarValue. An exception such as an empty deadline is
        // logged and nothing changes.
        taskDurationInDays.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->{
            try {
                if(viewModeOn || hardlyChange){
                    Date value = dateOfEnding.getValue();
                    Long diff = value.getTime() - System.currentTimeMillis();
                    if(diff <= 0){
                        Notification.show(i18n_str("срок.исполнения.прошел"), Notification.Type.WARNING_MESSAGE);

                        taskDurationInDays.setValue("0");

                    }
                    return;
                    }
                String value = String.valueOf(taskDurationInDays.getConvertedValue());
                changeCalendarValue(value);
            } catch (Exception ex){
                logger.error("Ошибка, dateOfEnding пустое поле", ex);
            }
        }
        );
        // 0 or more than 8760 days fails validation, and clickOnSave then lists the field as
        // unfilled.
        taskDurationInDays.addValidator(new IntegerRangeValidator(i18n_str("длительность.не.может.быть.меньше.1"),
                1,8760));
        responsibleUser = new ComboBox(i18n_str("ответственныи1"));
        responsibleUser.setId("responsibleUserCapa");
        // Only users already in the container can be chosen; typed text filters them by substring.
        responsibleUser.setNewItemsAllowed(false);
        responsibleUser.setFilteringMode(FilteringMode.CONTAINS);
        responsibleUser.setRequired(true);
        responsibleUser.setInputPrompt(i18n_str("выберите.ответственного"));
        responsibleUser.setSizeFull();
        addComponent(responsibleUser);
        saveCapaBtn = new Button(i18n_str("сохранить"));
        saveCapaBtn.addStyleName("primary");
        saveCapaBtn.addClickListener((Button.ClickListener & Serializable) event -> clickOnSave());

        description = new RichTextArea(i18n_str("описание.деиствия"));
        description.setId("capaReportFormDescription");
        description.setRequired(true);
        description.setSizeFull();
        description.addValidator(new StringLengthValidator(i18n_str("максимальная.длина.строки.1800.знаков1"), 0, 5000, true));
        description.setImmediate(true);
        description.setNullRepresentation("");
        description.setNullSettingAllowed(true);
        addComponent(description);
        // The form itself is the Upload receiver, so receiveUpload picks the server file for each
        // upload and uploadSucceeded records it.
        upload = new Upload(i18n_str("загрузка.фаилов"), this);
        upload.setButtonCaption(i18n_str("загрузить.в.систему"));
        upload.addSucceededListener(this);
        // Logs the failure and tells the user that no file may have been chosen.
        upload.addFailedListener((Upload.FailedListener & Serializable) failedEvent -> {
            logger.error("Ошибка при загрузке файла в CapaReportForm", failedEvent);
            Notification.show("Ошибка, возможно не выбран файл");
        });
        addComponents(upload);
        //создание таблицы для файлов
        fileUpload = new Grid(i18n_str("загруженные.фаилы"));
        // The container wraps the same files list that updateLoadGrid later rewraps after each
        // change.
        fileUpload.setContainerDataSource(new BeanItemContainer<>(FileForStaff.class, files));
        setUpFileUploadGrid();
        updateLoadGrid();
        fileUpload.setWidth("100%");
        fileUpload.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e ->{
            if(e.isDoubleClick()){
                FileForStaff fileForStaff = (FileForStaff) e.getItemId();
                FileOutputStream fos = null;
                long time = new Date().getTime();
                filename = fileForStaff.getFileName();
                if(!filename.equals("")){
                    String directory = "/srv/dev_control/";
                    File file = new File(directory);
                    if(!file.exists()){
                        file.mkdir();
                    }
                    absoluteSavePath = directory + time + baseName(filename);
                }
                File nfile = new File(fileForStaff.getFile(), absoluteSavePath);
                try {
                    fos = new FileOutputStream(nfile);
                    Notification.show("Получилось сохр.", Notification.Type.ASSISTIVE_NOTIFICATION);
                } catch (FileNotFoundException e1) {
                }

            }
        });
        // Selecting a row binds the download button to that file.
        fileUpload.addSelectionListener((SelectionEvent.SelectionListener & Serializable) this::newSelection);
        addComponent(fileUpload);
        removeSelectedFileButton.setId("removeSelectedFileButton");
        downloadButton.setIcon(VaadinIcons.DOWNLOAD);
        HorizontalLayout downloadAndRemoveButtons = new HorizontalLayout();
        downloadAndRemoveButtons.addComponents(downloadButton, removeSelectedFileButton);
        downloadAndRemoveButtons.setSpacing(true);
        downloadAndRemoveButtons.setMargin(new MarginInfo(false,false, true, false));
        addComponent(downloadAndRemoveButtons);
        setComponentAlignment(downloadAndRemoveButtons, Alignment.MIDDLE_CENTER);
        // Opens a nested form from the "capaReportFormProto" bean for a new action; when the
        // window closes, the action is stored in capaList only if the nested form gave it an id.
        Button addCapaInList = new Button("Capa", FontAwesome.PLUS);
        addCapaInList.addClickListener((Button.ClickListener & Serializable) e ->{
        Window window = new Window();
        CapaReportForm capaReportForm =
                applicationContext.getBean("capaReportFormProto", CapaReportForm.class);
        window.setContent(capaReportForm);
        Capa capaForSave = new Capa();

        capaReportForm.editCapa(capaForSave);
        capaReportForm.setWindow(window);
        window.setWidth(80, Sizeable.Unit.PERCENTAGE);
        window.setHeight(80,Sizeable.Unit.PERCENTAGE);
        window.setModal(true);
        window.center();
        window.addCloseListener((Window.CloseListener & Serializable) es ->{
            if(capaForSave.getId() != null){
                capaForSave.setNotInList(false);
                capaList.add(capaForSave);
                capaService.addCapa(capaForSave);
            }
            updateLoadGrid();
        });
        UI.getCurrent().addWindow(window);
        });
        actions = new CssLayout(saveCapaBtn);
        addComponent(actions);
        setComponentAlignment(actions, Alignment.BOTTOM_CENTER);
    }

    /**
     * Attaching a rich editor calls printControlMode and detaching it calls updateTime, so the
     * session timer follows the time spent in the editor.
     */
    private void setSessionTimeForRichEditor(RichTextArea richEditor) {
        richEditor.addAttachListener((ClientConnector.AttachListener & Serializable) listener -> {
            if(sessionTimeController != null){
                sessionTimeController.printControlMode();
            }
        });

        richEditor.addDetachListener((ClientConnector.DetachListener & Serializable) listener -> {
            if(sessionTimeController != null){
                sessionTimeController.updateTime();
            }
        });
    }

    @Override
    public void attach(){
        // Runs on every attach, so the user list and the selected responsible user are rebuilt
        // from the divisionTask and capa set before attaching.
        super.attach();
        getUI().setTheme("mytheme");

        initComboBoxWithUsers();

    }

    public void initComboBoxWithUsers(){
        // Reads the session attribute "userForDev"; without it, or without its master user, the
        // list stays empty.
        UserForDev userForDev = getDevUser("userForDev");


        MasterUser masterUser = null;

        if(userForDev != null){
            masterUser = userForDev.getMasterUser();
        }

        List<? extends UserForDev> list = new ArrayList<>();

        if(masterUser != null){

            MasterUserManagementService masterUserManagementService = DefaultService.getMasterUserManagementService();

            // Copies the controllable users and adds the master's own accessed user, then maps
            // each to its UserForDev through the master-user service.
            List<FieldUser> controllableUsers =
                    new ArrayList<>(masterUser.getControllableUsers());

            controllableUsers.add(masterUser.getAccessedUser());

            List<UserForDev> listOne =
                    controllableUsers.stream().map(fieldUser -> {
                        return masterUserManagementService.findUserForDevByMasterUser(masterUserManagementService.getMasterUser(fieldUser));
                    }).collect(Collectors.toList());
            // Only-slaves divisions restrict the list to those mapped users; otherwise every user
            // from UserService is offered.
            if(divisionTask != null && divisionTask.getDivision().getOnlySlaves()){
                list =  userService.findAll().stream()
                        .filter(user -> listOne.contains(user))
                        .collect(Collectors.toList());
            }else{
                list = userService.findAll();
            }
            try{
                // Sorts by master-user nickname; a missing master user or nickname throws, which
                // is logged and leaves the list in its current order.
                list.sort((a, b) -> (a.getMasterUser().getNickName().compareTo(b.getMasterUser().getNickName())));
            } catch (Exception e){
                logger.error("Error", e);
            }
        }
        HibernateBeanItemContainer<UserForDev> newDataSource = new HibernateBeanItemContainer<>(UserForDev.class, list);

        responsibleUser.setContainerDataSource(newDataSource);

        if(capa != null){

            UserForDev responsibleUserForDev = capa.getResponsibleUserForDev();

            // Adds the action's current responsible user when the list lacks it, unless that
            // user's master account is blocked.
            if(responsibleUserForDev != null&& !list.contains(responsibleUserForDev)){
                MasterUser responsibleUserForDevMasterUser = responsibleUserForDev.getMasterUser();
                if(responsibleUserForDevMasterUser != null && !responsibleUserForDevMasterUser.isBlocked()){

                    responsibleUser.addItem(responsibleUserForDev);
                }
            }

            // The combo may be disabled or read-only, which would stop setValue. Both flags are
            // cleared for the assignment and then restored.
            boolean enable = responsibleUser.isEnabled();

            boolean readonly = responsibleUser.isReadOnly();

            responsibleUser.setEnabled(true);

            responsibleUser.setReadOnly(false);

            responsibleUser.setValue(responsibleUserForDev);

            responsibleUser.setReadOnly(readonly);

            responsibleUser.setEnabled(enable);
        }

    }

    /**
     * Saves in stages and stops at the first failing stage: required-field check,
     * cyclic-dependency check, text truncation, copying values, then persisting. Only the last
     * stage writes anything.
     */
    private void clickOnSave(){
        List<Component> components = new ArrayList<>();
        if(!taskDurationInDays.isValid() || taskDurationInDays.getValue() == null){
            components.add(this.taskDurationInDays);
        }

        if(this.dateOfEnding.isEmpty()){
            components.add(dateOfEnding);
        }
        if(this.responsibleUser.getValue() == null){
            components.add(this.responsibleUser);
        }

        if(this.description.isEmpty()){
            components.add(this.description);
        }

        // comments and reasonNonCompliance are required only while visible; enableReasonsFields
        // hides them.
        if(this.comments.isVisible() && this.comments.isEmpty()){
            components.add(this.comments);
        }

        if(this.reasonNonCompliance.isVisible() && this.reasonNonCompliance.isEmpty()){
            components.add(this.reasonNonCompliance);
        }

        if(!components.isEmpty()){
            String collect = components.stream().map(Component::getCaption)
                    .collect(Collectors.joining("\n"));
            Notification notif = new Notification(i18n_str("не.заполены.следующие.параметры"), collect,
                    Notification.Type.HUMANIZED_MESSAGE);
            // A delay of -1 keeps the message on screen until the user clicks it.
            notif.setDelayMsec(-1);
            notif.setHtmlContentAllowed(true);
            notif.show(Page.getCurrent());
            return;
        }

        // CapaCycleController returns the actions taking part in a dependency cycle; an empty set
        // means the prerequisites form no cycle.
        Set<Capa> objectsToCheck = checkShouldBeFinished(this.capa);

        if(!objectsToCheck.isEmpty()) {

            StringBuilder stringBuilder =
                    new StringBuilder(i18n_str("элементы.создающие.циклическую.зависимость"));

            objectsToCheck.forEach(ob -> stringBuilder.append(ob).append(", "));

            Notification notif =
                    new Notification(i18n_str("циклическая.зависимость"),
                            stringBuilder.substring(0, stringBuilder.length() - 1),
                            Notification.Type.ERROR_MESSAGE);

            notif.setDelayMsec(-1);
            notif.setHtmlContentAllowed(true);
            notif.show(Page.getCurrent());

            return;
        }

        // Truncates texts longer than 5000 characters before they are copied onto the action.
        checkStringLength(this.comments);
        checkStringLength(this.description);
        checkStringLength(this.reasonNonCompliance);

        this.capa.setFileForStaff(this.files);
        this.capa.setCapas(capaList);
        this.capa.setComments(this.comments.getValue());
        this.capa.setReasonNonCompliance(this.reasonNonCompliance.getValue());
        this.capa.setDescription(this.description.getValue());
        try {
            this.capa.setActionPriority((ActionPriority) this.actionPriority.getValue());
        } catch (NullPointerException e){

        }
        // Uses the session key "dev_user", not the "userForDev" key read by initComboBoxWithUsers
        // and uploadSucceeded.
        UserForDev userForDev = getDevUser("dev_user");

        if(userForDev != null){
            this.capa.setCreationUserForDev(userForDev);
            UserGroup userGroup = userForDev.getUserGroup();
            if(userGroup != null) {
                this.capa.setDeviationBucket(userGroup.getDeviationBucket());
            }
            // Every save marks the action as not closed and not complete, whatever its earlier
            // flags were.
            this.capa.setDateOfEnding(this.dateOfEnding.getValue());
            this.capa.setClosed(false);
            this.capa.setComplete(false);
            if(!this.responsibleUser.isEmpty()) {
                this.capa.setResponsibleUserForDev((UserForDev)this.responsibleUser.getValue());
            }
            try{
                // Reopens the action when its process template name contains the localized
                // keyword; any exception from a missing template or name is ignored.
                if(this.capa.getProcessInstance() != null
                        &&this.capa.getProcessInstance().getTemplate().getName().toLowerCase().contains(i18n_str("изменен"))){
                    this.capa.setCapaState(CapaState.OPEN);
                }
            }catch (Exception e){

            }

        //Check that the capa in the database
        if(!capaService.findAll().contains(this.capa)) {
            capaService.addCapa(this.capa);
        }

        // A first save records a history entry from the snapshot; later saves update only when the
        // snapshot has a description and the service reports differences.
        if(this.capa.getCapasHistory().isEmpty()){
            capaService.addCapaToHistory(this.capa, capaForCheck);
        }else{

            if(capaForCheck.getDescription() != null && capaService.capaHasChanges(this.capaForCheck, this.capa)){
                capaService.updateCapa(capa);
            }
        }


        // Adds the action to the plan only once and saves the plan only when it was added.
        if(capaPlan != null && !capaPlan.getCapaElements().contains(this.capa)){
            this.capaPlan.getCapaElements().add(this.capa);
            this.capaService.saveCapaPlan(this.capaPlan);
        }

        if(surrogate != null){
            surrogate.getAdditionallyCreatedCapa().add(this.capa);
            DefaultService.getProcessManagementService().save(surrogate);
        }

            // Closes the surrounding window when the form was opened inside one.
            if(this.window != null) {
                this.window.close();
            }
        } else {
            // Without a user in the session nothing is saved; a window tells the user to log in
            // again, and the form is disabled.
            Window window = new Window(i18n_str("нет.пользователя"), new Label(i18n_str("выидете.из.системы.и.заидите.снова")));
                    getUI().addWindow(window);
                    this.setEnabled(false);
        }
    }

    /**
     * Returns the session attribute under the given key, cast to UserForDev.
     */
    private UserForDev getDevUser(String dev_user) {
        return (UserForDev)getUI().getSession().getAttribute(dev_user);
    }

    /**
     * Deadline = base date + duration days, but only for actions that are OPEN, CORRECTION or
     * APPROVED. For other states the stored deadline is put back, so the duration cannot move it.
     * Example: base date now and value "5" give now plus 5 days. A value that does not parse, such
     * as "null", or a null capa is logged and the deadline stays unchanged.
     */
    public void changeCalendarValue(String value) {

        // Keeps the deadline listener from turning this programmatic change back into a new
        // duration.
        hardlyChange = true;
        try{
            int duration = Integer.parseInt(value);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(getLastNormalDate());
            calendar.add(Calendar.DAY_OF_YEAR, duration);
            if(capa.getCapaState() == CapaState.OPEN ||
                    capa.getCapaState() == CapaState.CORRECTION ||
                    capa.getCapaState() == CapaState.APPROVED){
                this.dateOfEnding.setValue(calendar.getTime());
            }else{
                this.dateOfEnding.setValue(this.capa.getDateOfEnding());
            }
        }catch (Exception e){
            logger.info("Exception ", e);
        }
        hardlyChange = false;
    }

    private Date getLastNormalDate(){


        Date lastNormalDate;

        // The TwinColSelect is multi-select, so its value is a Set.
        Set<Capa> shouldBeFinishedBeforeElements = (Set<Capa>) shouldBeFinishedBefore.getValue();

        if (!shouldBeFinishedBeforeElements.isEmpty())
        {
            // Sorts the prerequisites by effective end date in descending order and takes the
            // first, i.e. the latest. Example: A closed at day 2 (planned day 3) and B planned day
            // 5 give day 5. With no prerequisites the base date is now.
            lastNormalDate = getDateOfEndingBasedOnRealEnding(shouldBeFinishedBeforeElements.stream().sorted((a,b)->
            {
                return getDateOfEndingBasedOnRealEnding(b).compareTo(getDateOfEndingBasedOnRealEnding(a));

            })
                    .findFirst().orElse(new Capa()));
        }
        else
        {
            lastNormalDate = new Date();
        }
        return lastNormalDate;
    }

    /**
     * Closed actions count from their real closing date; all others count from their planned
     * deadline.
     */
    private Date getDateOfEndingBasedOnRealEnding(Capa b) {
        if(b.getCapaState() == CapaState.CLOSED){
            return b.getRealClosingDate();
        }
        return b.getDateOfEnding();
    }

    public void checkStringLength(RichTextArea richTextArea) {
        String value = richTextArea.getValue();
        // Text over 5000 characters is cut to its first 4999, e.g. 5200 becomes 4999. The warning
        // is shown only when a Page is current.
        if(value != null && value.length() > 5000){
            if(Page.getCurrent() != null){
                Notification.show(i18n_str("максимальная.длина.поля") + richTextArea.getCaption() +
                        i18n_str("будет.обрезана.до.1800.знаков"), Notification.Type.WARNING_MESSAGE);
            }
            value = value.substring(0, 4999);
            richTextArea.setValue(value);
        }

    }

    private Set<Capa> checkShouldBeFinished(Capa capa) {

        // Each call builds a new controller for the given action.
        return  new CapaCycleController(capa).check();
    }

    private void setUpFileUploadGrid() {
        // Only these bean properties become columns; the id column is then removed, leaving three
        // ordered and captioned columns.
        fileUpload.setColumns("id", "file", "fileName", "userForDev");
        fileUpload.removeColumn("id");
        fileUpload.setColumnOrder("fileName", "file", "userForDev");
        fileUpload.getColumn("fileName").setHeaderCaption(i18n_str("загруженныи.фаил"));
        fileUpload.getColumn("file").setHeaderCaption(i18n_str("путь.фаила"));
        fileUpload.getColumn("userForDev").setHeaderCaption(i18n_str("кто.добавил"));
    }

    private void updateLoadGrid() {
        // Rebuilds the container from the files list so additions and removals appear in the grid.
        fileUpload.setContainerDataSource(new BeanItemContainer<>(FileForStaff.class, files));
        fileUpload.setHeightMode(HeightMode.ROW);
        // The grid is one row taller than the file count, so an empty list still shows a row.
        fileUpload.setHeightByRows(files.size() + 1);


    }

    private void newSelection(SelectionEvent selectionEvent) {
        // Clearing the selection sets selectedFile to null, while the download button keeps the
        // resource of the last selected file.
        selectedFile = (FileForStaff) fileUpload.getSelectedRow();

        if(selectedFile != null){
            fileSelected  = selectedFile;
            com.vaadin.server.Resource res = new FileResource(selectedFile.getFile());
            SingleFileDownloader.setDownloadResource(downloadButton, res);
        }

    }

    public void setActivatedByDivisions(List<Division> activatedByDivisions) {
        this.activatedByDivisions = activatedByDivisions;
    }

    public void setCapaPlan(CapaPlan capaPlan) {
        this.capaPlan = capaPlan;
    }

    /**
     * Hides both reason fields, which also excludes them from the required check in clickOnSave
     * and from the tag filling in findTags.
     */
    public void enableReasonsFields() {
        this.comments.setVisible(false);
        this.reasonNonCompliance.setVisible(false);
    }

    public void setSurrogate(SurrogateCapaPlanAdapter surrogate) {
        this.surrogate = surrogate;
    }

    public void setChangeHandler(ChangeHandler h){
    }

    /**
     * Prepares the form for one action. It loads the entity, keeps a snapshot, fills
     * prerequisites, binds fields, adds links and buttons, applies view mode, and loads files and
     * tagged texts. Plan, surrogate and view mode must be set before this call.
     */
    public final void editCapa(Capa c) {
        if(c == null){
            Notification.show(i18n_str("выберите.деиствие.из.списка"));
            return;
        }
        logger.debug("capa Id=" + c.getId());
        // Only histories with more than one entry show the changes message.
        if(!c.getCapasHistory().isEmpty() && c.getCapasHistory().size() > 1){
            messageAboutChangesLabel.setVisible(true);
        }
        // An id means the action is already stored; that choice decides reloading here, the
        // history button and the tag filling at the end.
        final boolean persisted = c.getId() != null;
        shouldBeFinishedBefore.removeAllItems();
        if(persisted){
            // Find fresh entity for editing
            capa = capaService.findCapaById(
                    c.getId());
        }else{
            capa = c;
        }
        // Keep a copy to detect changes on save
        if(capa != null){
            // Copy-constructed snapshot used by clickOnSave to detect changes.
            this.capaForCheck = new Capa(capa);
        }

        if(capa.getProcessInstance() != null){
            this.actionPriority.setVisible(capa.getProcessInstance()
                    .getTemplate().getHasActionPriority());
        }
        // Fills the prerequisite choices before binding, so the bound value can select among them.
        updateSholdBeFinishedBefore(this.capa);

        // View mode binds buffered, so edits are not written into the action. Edit mode binds
        // unbuffered with hardlyChange set, so the values loaded by binding do not recompute the
        // deadline or duration.
        if(viewModeOn){
            try{
                BeanFieldGroup.bindFieldsBuffered(capa, this);
                logger.debug("View mode on");
            }catch (Exception ex){
                logger.error("View mode on error", ex);
            }
        }else{

            try {
                hardlyChange = true;
                    BeanFieldGroup.bindFieldsUnbuffered(capa, this);
                hardlyChange = false;
                logger.debug("View mode off");
            } catch (Exception ex){
                logger.debug("View mode off error", ex);
            }
        }

        if (capa.getProcessInstance() != null){
            if (capa.getProcessInstance().getBatchNumber() != null){
                capa.getProcessInstance().getBatchNumber();
            } else {
                capa.getProcessInstance().toString();
            }

            // Link at the top of the form that opens the report of the action's process.
            Button batchNumber = new Button(i18n_str("нажмите.для.просмотра.связанной.информации"));
            batchNumber.setId("capaProcessBatch");
            batchNumber.addStyleName("link");
            batchNumber.addClickListener((Button.ClickListener & Serializable) click -> {
                showProcessReport(capa.getProcessInstance());
            });
            addComponent(batchNumber,0);

        }

        // For actions created from a surrogate, a second link opens the report of its target
        // process.
        if(surrogate != null){
            ProcessInstance targetProcessInstance = surrogate.getTargetProcessInstance();
            if(targetProcessInstance != null){
                Button report = new Button(i18n_str("подпроцесс")+targetProcessInstance.toString());
                report.setId("report");
                report.addStyleName("link");
                report.addClickListener((Button.ClickListener & Serializable)click -> {
                    showProcessReport(targetProcessInstance);
                });
                addComponent(report, 0);
            }

        }


        // Only stored actions have a history to show.
        if (persisted){
            final Button showCapaHistory = new Button(i18n_str("история.изменения.деиствия"));

            this.actions.addComponent(showCapaHistory);

            showCapaHistory.addClickListener((Button.ClickListener & Serializable) e -> showHistory());
        }
        // New actions default the creation date to now; the date is read-only in all cases.
        if(capa.getDate() == null){
            this.date.setValue(new Date());
        }else {
            this.date.setValue(capa.getDate());
        }
        responsibleUser.setValue(capa.getResponsibleUserForDev());

        this.date.setReadOnly(true);

        // Empty texts are cleared so the editors show their empty null representation.
        if(capa.getComments() == null){
            comments.clear();
        }
        if(capa.getReasonNonCompliance() == null){
            reasonNonCompliance.clear();
        }
        if(capa.getDescription() == null){
            description.clear();
        }
        if(viewModeOn){
            // Empty rich editors show the localized "not filled" text, and every top-level
            // component becomes read-only.
            this.forEach(component -> {
                if(component instanceof RichTextArea){
                    String areaValue = ((RichTextArea) component).getValue();
                    if(areaValue == null || areaValue.isEmpty()){
                        ((RichTextArea) component).setValue(i18n_str("не.заполнено"));
                    }

                }
            });
            this.forEach(component -> {component.setReadOnly(true);});
            VerticalLayout notCompletedCapasVerticalLayout = new VerticalLayout();
            notCompletedCapasVerticalLayout.setId("notCompletedCapasVerticalLayout");
            this.addComponentAsFirst(notCompletedCapasVerticalLayout);
            if(!capa.getShouldBeFinishedBefore().isEmpty()){
                notCompletedCapasVerticalLayout.addComponentAsFirst(new Label(i18n_str("незавершенные.задачи.необходимые.к.завершению.до.даннои")));
            }
            // Prerequisites that are CLOSED or NULLED are listed in green and all others in black.
            // Each label shows the part of toString before the localized separator.
            final String capaFinished = "<span style=\"color: #5EC000;\"> %s </span> <br>";
            final String capaNotFinished = "<span style=\"color: #000000;\"> %s </span> <br>";
            capa.getShouldBeFinishedBefore().forEach(capaElement -> {
                Label label = new Label("", ContentMode.HTML);
                String[] name = capaElement.toString().split(i18n_str("не.заполнено1"));
                if(capaElement.getCapaState() == CapaState.CLOSED ||
                        capaElement.getCapaState() == CapaState.NULLED){
                    label.setValue(String.format(capaFinished, name[0]));
                }else{
                    label.setValue(String.format(capaNotFinished, name[0]));
                }
                notCompletedCapasVerticalLayout.addComponent(label);
            });
            // Hides the editing controls and fills the file list from the action.
            shouldBeFinishedBefore.setVisible(false);
            removeSelectedFileButton.setVisible(false);
            saveCapaBtn.setVisible(false);
            finishedBeforeLt.setVisible(false);
            files.clear();
            files.addAll(capa.getFileForStaff());
            updateLoadGrid();
        }
        // The close observer receives the close-process template id, or null, and a supplier of
        // the current session.
        closeCapaObserver =
                new BasicCloseCapaObserver(applicationContext, calculateCapaEndProcessTemplateId(capa),
                        () -> this.getSession());
        removeSelectedFileButton.setIcon(VaadinIcons.CLOSE);
                removeSelectedFileButton.addClickListener(
                        (Button.ClickListener & Serializable) clickEvent -> {
                            // Removal asks for confirmation, then drops the file from both the
                            // form list and the action and refreshes the grid.
                            if (selectedFile != null) {
                                ConfirmWindow window = new ConfirmWindow("Удалить файл?",
                                         (Button.ClickListener & Serializable)confirm -> {
                                    files.remove(selectedFile);
                                    capa.getFileForStaff().remove(selectedFile);
                                    updateLoadGrid();
                                    selectedFile = null;
                                }, (Button.ClickListener & Serializable)cancel -> {});
                                getUI().addWindow(window);
                            }
                            else
                            {
                                Notification.show("Выберите файл");
                            }
                        });
        // Replaces the form's file list with the action's files when it has any.
        if(!capa.getFileForStaff().isEmpty()){
            List<FileForStaff> capaFiles = new ArrayList<>(this.capa.getFileForStaff());
            this.files.clear();
            this.files.addAll(capaFiles);
            updateLoadGrid();
        }

        findTags(persisted);
    }

    /**
     * Only new actions that belong to a process and show both text areas get prefilled. Points
     * tagged "description" fill reasonNonCompliance and points tagged "reason" fill comments.
     */
    private void findTags(boolean persisted) {
        if(!persisted && description.isVisible() && reasonNonCompliance.isVisible()){
            if(this.capa.getProcessInstance() != null){
                ProcessInstance processInstance = this.capa.getProcessInstance();
                List<Point> pointsByDescription = DefaultService.getPointManagementService().findPointByTag("description");
                List<Point> pointsByReason = DefaultService.getPointManagementService().findPointByTag("reason");
                fillTextArea(processInstance, pointsByDescription, reasonNonCompliance);
                fillTextArea(processInstance, pointsByReason, comments);
            }
        }
    }

    /**
     * For each tagged point, only the sweep records of the given process are used; each is
     * appended to the area's current text. RTF_TEXT records add the file at getSpreadSheetPath
     * read with the default charset, TEXT records add their string value, and other point types
     * add nothing.
     */
    private void fillTextArea(ProcessInstance processInstance, List<Point> pointsByTag, RichTextArea richTextArea) {
        if (!pointsByTag.isEmpty()) {
            pointsByTag.stream().forEach(point -> {
                List<DesktopSweepPointV2> sweepPointV2s = DefaultService.getResourceManagementService().getDesktopSweepPointsByPoint(point);
                List<DesktopSweepPointV2> sortedSweepByProcessInst =
                        sweepPointV2s.stream().filter(e-> e != null)
                                .filter(e -> e.getProcess() != null)
                                .filter(e -> e.getProcess().equals(processInstance)).collect(Collectors.toList());

                sortedSweepByProcessInst.stream().forEach(desktopSweepPointV2 ->
                {
                    String oldValue = richTextArea.getValue() == null ? "" : richTextArea.getValue();
                    if(desktopSweepPointV2.getParentPoint().getPointType().equals(PointType.RTF_TEXT)){

                        try {
                            // A read error is printed and that record is skipped; the other
                            // records are still appended.
                            String text = Files.toString(new File(desktopSweepPointV2.getSpreadSheetPath()), Charset.defaultCharset());
                            richTextArea.setValue(oldValue.concat(text));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }else if(desktopSweepPointV2.getParentPoint().getPointType().equals(PointType.TEXT)){

                        richTextArea.setValue(oldValue.concat(desktopSweepPointV2.getStringValueRepresentation()));

                    }
                });

            });
        }
    }

    /**
     * Builds host + "/dynamic/report/proc" + id + ".", for example id 42 gives
     * ".../dynamic/report/proc42.", and shows that URL in a modal frame at 80% of the screen.
     */
    private void showProcessReport(ProcessInstance processInstance) {
        String path = "%s/dynamic/report/proc%d.";
        String url = hostAddress;
        String format = String.format(path, DivisionForSampleTableView.checkUrl(url),
                processInstance.getId());
        BrowserFrame browser = new BrowserFrame("Browser",

                new ExternalResource(format));
        browser.setSizeFull();
        Window window = new Window(i18n_str("отчет"), browser);
        window.setWidth("80%");
        window.setHeight("80%");
        getUI().addWindow(window);
        window.setModal(true);


    }

    /**
     * Without a plan no prerequisites are offered. Otherwise the plan is re-read by id, and every
     * element that is not NULLED is offered except the edited action itself, which is removed by
     * equality.
     */
    private void updateSholdBeFinishedBefore(Capa c) {
        if(capaPlan != null){
            CapaPlanService capaPlanService = applicationContext.getBean(CapaPlanService.class);



            capaPlan = capaPlanService.findById(capaPlan.getId());

            capaPlan = capaPlanService.findById(capaPlan.getId());

            List<Capa> capaArrayList =
                    capaPlan.getCapaElements().stream()
                            .filter(a -> CapaState.NULLED != a.getCapaState())
                            .collect(Collectors.toList());
            capaArrayList.remove(c);
            shouldBeFinishedBefore.addItems(capaArrayList);
        }

    }

    /**
     * Looks for a close-process template in the CAPA-type divisions of the action's process
     * template. The settings of each such division are looked up, and the first that names a
     * template supplies its id as a string. Without a process or such settings the result is null.
     */
    private String calculateCapaEndProcessTemplateId(Capa capa) {
        if(capa.getProcessInstance() != null){
            ProcessTemplate template = capa.getProcessInstance().getTemplate();
            List<Division> capaDivisions = template.getDivisions().stream()
                    .filter(div -> div.getDivisionType() == DivisionType.CAPA)
                    .collect(Collectors.toList());

            List<CapaToProcessTemplateSettings> capaToProcessTemplateSettings = new ArrayList<>();

            capaDivisions.forEach(cd ->
                    capaToProcessTemplateSettings.add(DefaultService.getDivisionManagementService().findByDivision(cd))
            );
            CapaToProcessTemplateSettings
                    cc = capaToProcessTemplateSettings.stream()
                    .filter(s -> s != null)
                    .filter(s -> s.getCapaElementCloseProcessTemplate() != null).findFirst().orElse(null);

            if(cc != null && cc.getCapaElementCloseProcessTemplate() != null){
                return "" + cc.getCapaElementCloseProcessTemplate().getId();
            }
        }

        return null;
    }

    /**
     * Reuses the injected list view, switched to the history of this action, in a modal window.
     */
    private void showHistory() {
        Window historiesWindow = new Window(i18n_str("история.редактирования"));
        capaListView.setHistoryViewMode(capa);
        historiesWindow.setContent(capaListView);
        historiesWindow.setModal(true);
        historiesWindow.setClosable(true);
        historiesWindow.setWidth(80,Sizeable.Unit.PERCENTAGE);
        historiesWindow.setHeight(80,Sizeable.Unit.PERCENTAGE);
        historiesWindow.center();
        UI.getCurrent().addWindow(historiesWindow);
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    @Override
    public void uploadFailed(Upload.FailedEvent event) {
        Notification.show(i18n_str("нет.выбранного.фаила"), Notification.Type.WARNING_MESSAGE);
    }

    /**
     * Called by Upload for each upload with the name sent by the browser. An empty name means no
     * file was chosen, and the bytes go to an in-memory stream that is discarded. Otherwise the
     * file is written to the directory under current millis plus base name, e.g. millis 12345 and
     * "C:\docs\a.pdf" give "/srv/dev_control/12345a.pdf". If the file cannot be opened, the error
     * is printed and null is returned.
     */
    @Override
    public OutputStream receiveUpload(String filename, String mimeType) {
        FileOutputStream fos = null;
        long time = new Date().getTime();
        this.filename = filename;
        if(!filename.equals("")){
            String directory = "/srv/dev_control/";
            File file = new File(directory);
            if(!file.exists()){
                // mkdir creates only the last directory level, so the parent path must already
                // exist.
                file.mkdir();
            }
            this.absoluteSavePath = directory + time + baseName(filename);
            this.file = new File(absoluteSavePath);
            try {
                fos = new FileOutputStream(this.file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            return new ByteArrayOutputStream();
        }

        return fos;
    }

    /**
     * Keeps the text after the last '/' or '\\': "C:\docs\a.pdf" gives "a.pdf", and a name without
     * separators stays whole because -1 + 1 is 0.
     */
    private static String baseName(String name) {
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    @Override
    public void uploadSucceeded(Upload.SucceededEvent event) {
        // A zero-length upload only shows a notice. Otherwise the file written by receiveUpload is
        // registered with the session user from "userForDev", added to the list and shown in the
        // grid.
        if(event.getLength() != 0){
            FileForStaff fileForStaff = new FileForStaff(file, filename, getDevUser("userForDev"));
            fileForEvaluationService.addFileToRepository(fileForStaff);
            this.files.add(fileForStaff);
            updateLoadGrid();
        }else{
            Notification.show("Выберите файл");
        }
    }

    /**
     * Must be called before editCapa, which reads viewModeOn; it also hides the upload control.
     */
    public void setViewOnlyMode() {
        this.viewModeOn = true;
        this.upload.setVisible(false);
    }

    @Override
    public void uploadFinished(Upload.FinishedEvent event) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Every call, enabling or disabling, also hides the upload control.
        super.setEnabled(enabled);
        upload.setVisible(false);
    }



    /**
     * Callback type taken by setChangeHandler.
     */
    public interface ChangeHandler{
        void onChange();

    }
}
