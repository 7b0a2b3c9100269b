package ru.selreria.odgassist.v3.view;
import com.vaadin.data.Container;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.vaadin.teemu.VaadinIcons;

import ru.od.odg_assist.resource_type_process_ui.util.XDivisionBlockGenerator;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.FormulaResult;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessTemplateAddListener;
import ru.selreria.odgassist.v3.view.administrator.DivisionMetadataEditor;
import ru.selreria.odgassist.v3.view.administrator.FormulaView;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

import static ru.od.I18nSupport.i18n_str;
import static ru.selreria.odgassist.service.DefaultService.getDivisionManagementService;
import static ru.selreria.odgassist.service.DefaultService.getProcessManagementService;
import static ru.selreria.odgassist.service.DefaultService.getResourceManagementService;
import static ru.selreria.odgassist.service.DefaultService.getResultManagementService;

@SpringComponent
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class MyOpenProcessesAndTasksComponent extends CustomComponent implements FieldUserAssignable, Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {

    private static final Logger logger = LogManager.getLogger(MyOpenProcessesAndTasksComponent.class);
    private final AtomicBoolean needToRefresh = new AtomicBoolean(false);
    private FieldUser fieldUser;
    private MasterUser masterUser;
    private MasterUser predefinedMasterUser;

    public static VerticalLayout createFormulaCreationView(DivisionTask idParam, UI ui, DivisionTask lastClickedDivisionTask, MasterUser masterUser, ApplicationContext applicationContext) {
        DivisionTask id = idParam;
        boolean weightBlock = false;
        // A FORMULA_WEIGHT block shows the formula of the division it mirrors within the same
        // process, so the view is built for that mirrored task while completion still applies to
        // the clicked task.
        if (idParam.getDivision().getDivisionType() == DivisionType.FORMULA_WEIGHT) {
            weightBlock = true;
            Long mirroredDivisionId = idParam.getDivision().getMirroredDivisionId();
            if (mirroredDivisionId != null) {
                // If the mirrored division has no task in this process, id becomes null.
                id = getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(getDivisionManagementService().getDivisionById(mirroredDivisionId), idParam.getProcess()).stream().findFirst().orElse(null);
            } else {
                //ошибка в настройке - такого не может быть
                Notification.show(i18n_str("не.настроен.блок.навески.рецепта"));
                // A weight block without a mirrored division is a setup error; the user is
                // notified and an empty layout is returned so the caller still has something to
                // add.
                return new VerticalLayout();
            }
        }
        FormulaView formulaView = new FormulaView();
        formulaView.setDivisionTask(id);
        List<FormulaResult> formulaResult = getResourceManagementService().findAllFormulaResultByDivisionTask(id);
        if (!formulaResult.isEmpty()) {
            // Only the first formula result is loaded for editing; an empty list leaves the view
            // blank.
            formulaView.edit(formulaResult.get(0));
        }
        if (weightBlock) {//запрещаем менять ресурс в навесках
            formulaView.blockResourceSelection();
            if (!idParam.isComplete()) {//разрешаем кнопки в неоконченной навеске
                formulaView.unblockWeightButtons();
            }
        }
        VerticalLayout components = new VerticalLayout(formulaView);
        if (weightBlock) {
            // For weight blocks the clicked task is passed both as the last clicked task and as
            // the extra task to finish, so finishing completes it and saves it explicitly.
            addFinishButtonAndCaption(components, id, 0, ui, idParam, idParam, masterUser, null, applicationContext);
        } else {
            addFinishButtonAndCaption(components, id, 0, ui, idParam, masterUser, applicationContext);
        }
        return components;
    }

    @SuppressWarnings("WeakerAccess")
    public static Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx, UI ui, DivisionTask lastClickedDivisionTask, MasterUser masterUser, ApplicationContext applicationContext) {
        return addFinishButtonAndCaption(content, id, indexEx, ui, lastClickedDivisionTask, null, masterUser, null, applicationContext);
    }

    private static Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx, UI ui, DivisionTask lastClickedDivisionTask, DivisionTask additionalDivisionTaskToFinish, MasterUser masterUser, DivisionTask infoblockClickedOnThisTurn, ApplicationContext applicationContext) {
        return addFinishButtonAndCaption(content, id, indexEx, ui, lastClickedDivisionTask,
                additionalDivisionTaskToFinish, masterUser, infoblockClickedOnThisTurn, new ArrayList<>(), applicationContext);
    }

    /**
     * Builds the finish, delegate, print and optional back buttons, a caption and read-only
     * metadata panels into content, and wires their click handlers; the finish and delegate
     * buttons are also appended to createdButtons when it is not null.
     */
    private static Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx, UI ui, DivisionTask lastClickedDivisionTask, DivisionTask additionalDivisionTaskToFinish, MasterUser masterUser, DivisionTask infoblockClickedOnThisTurn, List<Component> createdButtons, ApplicationContext applicationContext) {
        Button button = new Button(i18n_str("завершить"));
        button.setIcon(FontAwesome.PLAY);
        button.setWidth("100%");
        Button backButton = new Button(i18n_str("назад"));
        backButton.setIcon(VaadinIcons.BACKWARDS);
        backButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> ui.getNavigator().navigateTo("UIMV"));
        Button delegate = new Button(i18n_str("делегировать"));
        delegate.setIcon(VaadinIcons.MALE);
        // With a null index the row goes at 1, below an existing first component, or at 0 when the
        // layout is empty; an explicit index is used as given.
        int index = 1;
        if (indexEx == null) {
            if (content.getComponentCount() == 0) index = 0;
        } else {
            index = indexEx;
        }
        Button printElement = new Button("", VaadinIcons.PRINT);
        FileDownloader fileDownloader = new FileDownloader(createReportResource(id));
        fileDownloader.extend(printElement);
        HorizontalLayout horizontalButtons = new HorizontalLayout(button, delegate, printElement) {
            @Override
            public void setEnabled(boolean enabled) {
                // The override turns disabling into hiding: when the enclosing content is disabled
                // after finishing or delegating, the button row disappears instead of showing
                // greyed-out buttons.
                setVisible(enabled);
            }
        };
        boolean mobileView;
        try {
            // The session attribute may be missing, which makes equals throw on null; any such
            // failure falls back to the desktop layout instead of breaking the view.
            mobileView = UI.getCurrent().getSession().getAttribute("mobile_view").equals(true);
        } catch (Exception exception) {
            mobileView = false;
        }
        if (mobileView) {
            horizontalButtons.addComponent(backButton, 1);
        }
        horizontalButtons.setWidth("100%");
        horizontalButtons.forEach(b -> {
            if (b != printElement) {
                b.setWidth("100%");
                horizontalButtons.setExpandRatio(b, 1.0f);
            }
        });
        horizontalButtons.setSpacing(true);
        content.addComponent(horizontalButtons, index);
        content.setSpacing(true);
        boolean hasLabel = false;
        // A caption is added only when the content holds no Label yet, so calling this repeatedly
        // on the same layout keeps a single caption.
        for (int i = 0; i < content.getComponentCount(); i++) {
            if (content.getComponent(i) instanceof Label) {
                hasLabel = true;
            }
        }
        if (!hasLabel) {
            String name = id.getDivision().getName();
            // Super users see task id, division name and process id in the caption, prefixed by
            // the clicked task id when it differs from the displayed one; a failure here only logs
            // and keeps the plain name.
            if (masterUser.getAbsoluteSuperUser()) {
                try {
                    String s = i18n_str("процесс");
                    name = id.getId() + ". " + name + s + id.getProcess().getId();
                    if (lastClickedDivisionTask != null && !lastClickedDivisionTask.equals(id)) {
                        String s1 = i18n_str("зеркало.id");
                        String s2 = i18n_str("на");
                        name = s1 + lastClickedDivisionTask.getId() + s2 + name;
                    }
                } catch (Exception e) {
                    logger.warn("No user where it should be", e);
                }
            }
            Label c = new Label(name);
            c.setStyleName("h4");
            // Inserted at the same index as the buttons, so the caption pushes the button row down
            // and ends up above it.
            content.addComponent(c, index);
        }
        // Metadata panels and the separator go directly after the button row, so their position
        // depends on where the row and the caption ended up, not on the requested index.
        int buttonsIndex = content.getComponentIndex(horizontalButtons) + 1;
        for (DivisionMetadata divisionMetadata : id.getDivision().getDivisionMetadatas()) {
            DivisionMetadataEditor c = new DivisionMetadataEditor();
            c.setDivisionMetadata(divisionMetadata, id.getDivision());
            c.setViewOnly();
            content.addComponent(c.getPanel(), buttonsIndex++);
        }
        content.addComponent(new Label("<hr/>", ContentMode.HTML), buttonsIndex);
        boolean finalMobileView = mobileView;
        button.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // A CAPA_SELECTION task cannot be finished until a CAPA plan element is chosen; the
            // check is skipped when no application context is given.
            if (id.getDivision().getDivisionType() == DivisionType.CAPA_SELECTION && applicationContext != null) {
                SurrogateCapaPlanAdapter surrogateCapaPlanAdapter = applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class).findByParentDivisionTask(id).stream().findFirst().orElse(null);
                if (surrogateCapaPlanAdapter == null || surrogateCapaPlanAdapter.getSelectedCapaPlan() == null) {
                    Notification.show(i18n_str("невозможно.завершить.необходимо.выбрать.элемент.плана.capa"));
                    return;
                }
            }
            // Runs on confirmation: the content is disabled, which hides the button row, then the
            // related tasks are completed, and navigation back to the main view happens only while
            // a current task id is set in the session.
            FinishDivisionTaskWindow finishDivisionTaskWindow = new FinishDivisionTaskWindow(id, (firstArg, secondArg) -> {
                content.setEnabled(false);
                if (lastClickedDivisionTask != null) {
                    // Completed without persisting here; only the additional task is saved
                    // explicitly below.
                    getProcessManagementService().completeDivisionTaskWithOutPersist(lastClickedDivisionTask, masterUser);
                }
                if (additionalDivisionTaskToFinish != null) {
                    getProcessManagementService().completeDivisionTaskWithOutPersist(additionalDivisionTaskToFinish, masterUser);
                    getProcessManagementService().saveDivisionTask(additionalDivisionTaskToFinish);
                }
                if (ui.getSession().getAttribute("currentTaskId") != null) {
                    ui.getNavigator().navigateTo("UIMV");
                }
            });
            ui.addWindow(finishDivisionTaskWindow);
            if (finalMobileView) {
                finishDivisionTaskWindow.setMobileView(true);
            }
        });
        delegate.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            DelegateDivisionTaskWindow window = new DelegateDivisionTaskWindow(masterUser, id);
            window.setInfoBlock(infoblockClickedOnThisTurn);
            window.seOriginallyClickedElement(additionalDivisionTaskToFinish);
            // Once the delegation window closes the content is disabled in every case.
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                content.setEnabled(false);
                if (!id.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                    content.setEnabled(false);
                }
            });
            ui.addWindow(window);
        });
        if (createdButtons != null) {
            createdButtons.add(button);
            createdButtons.add(delegate);
        }
        return button;
    }

    /**
     * Sets capaState on the plan's selected CAPA, unless it is REQUEST_NULL, and on its selected
     * CAPAs; without includeAllCapas, CAPAs whose state is null or REQUEST_NULL are left as they
     * are. Any failure, including a missing plan, is logged and swallowed.
     */
    public static void changeCapaStateInSurrogate(ProcessInstance processInstance, CapaState capaState, boolean includeAllCapas) {
        try {
            SurrogateCapaPlanAdapter surrogateCapaPlan = getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);
            List<Capa> capaList;
            if (!includeAllCapas) {
                capaList = surrogateCapaPlan.getSelectedCapas().stream()
                        .filter(capa -> capa.getCapaState() != null)
                        .filter(capa -> capa.getCapaState() != CapaState.REQUEST_NULL).collect(Collectors.toList());
            } else {
                capaList = surrogateCapaPlan.getSelectedCapas();
            }

            if (surrogateCapaPlan.getSelectedCapa() != null) {
                Capa selectedCapa = surrogateCapaPlan.getSelectedCapa();
                if (selectedCapa.getCapaState() != CapaState.REQUEST_NULL) {
                    selectedCapa.setCapaState(capaState);
                    getProcessManagementService().save(selectedCapa);
                }
            }

            for (Capa capa : capaList) {
                capa.setCapaState(capaState);
                getProcessManagementService().save(capa);
            }
        } catch (Exception ex) {
            logger.error("Ошибка при изменении статуса САРА");
        }
    }

    /**
     * The report is generated on each download rather than when the button is created, so it
     * reflects the task as reloaded at that moment.
     */
    private static Resource createReportResource(DivisionTask id) {
        return new StreamResource(new StreamResource.StreamSource() {

            @Override
            public InputStream getStream() {
                // Create a Report
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
                createNewPDF(byteArrayOutputStream);
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            }

            private void createNewPDF(ByteArrayOutputStream byteArrayOutputStream) {
                try {
                    // The template is read from the classpath; if it is absent, requireNonNull
                    // throws NullPointerException, which the IOException handler does not catch.
                    XWPFDocument xwpfDocument = new XWPFDocument(Objects.requireNonNull(this.getClass().getClassLoader().getResourceAsStream("basic_template.docx")));
                    XWPFParagraph paragraph = xwpfDocument.createParagraph();
                    XWPFRun run = paragraph.createRun();
                    run.setText(id.getProcess().getBatchNumber());
                    // The task is reloaded by id so the report uses current stored data instead of
                    // the instance captured by the UI.
                    DivisionTask divisionTask = getResultManagementService().findDivisionTaskById(id.getId());
                    ProcessInstance process = divisionTask.getProcess();
                    XDivisionBlockGenerator xDivisionBlockGenerator = new XDivisionBlockGenerator(xwpfDocument, divisionTask, process, getProcessManagementService());
                    xDivisionBlockGenerator.convert();
                    xwpfDocument.enforceReadonlyProtection("DocuGuard", HashAlgorithm.md5);
                    xwpfDocument.write(byteArrayOutputStream);
                } catch (IOException e) {
                    logger.warn("createReportResource error", e);
                }
            }
        }, "report.docx");
    }

    public void setPredefinedMasterUser(MasterUser predefinedMasterUser) {
        this.predefinedMasterUser = predefinedMasterUser;
    }

    /**
     * Marks the component for refresh when the header lists this field user's id followed by ';';
     * a null header or no field user is ignored.
     */
    private void processHeader(String affected_users) {
        if (affected_users == null) return;
        if (fieldUser == null) return;
        if (affected_users.contains(fieldUser.getId() + ";")) {
            needToRefresh.set(true);
        }
    }

    /**
     * A task counts as completed if it is complete itself, or, for MULTIPLE_TASK_VIEW, if none of
     * the tasks of its child divisions that are accessible to the master user and not
     * REGISTER_VIEW are still incomplete and runnable. Requires masterUser to be set for that
     * case.
     */
    public boolean taskIsCompleted(DivisionTask divisionTask) {
        if (divisionTask.isComplete()) return true;
        if (divisionTask.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW) {
            List<Division> childDivisionsList = divisionTask.getDivision().getDivisionUserAssignments().stream().map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision()).collect(Collectors.toList());
            List<DivisionTask> tasksHere = divisionTask.getProcess().getTasks().stream()
                    .filter(dt -> childDivisionsList.contains(dt.getDivision()))
                    .filter(a -> a.isComplete() || (a.getCanBeRun()))
                    .collect(Collectors.toList());
            boolean haveRunnableIncompleteTasks = tasksHere.stream()
                    .filter(t -> t.getAccessedUsers().contains(masterUser.getAccessedUser()))
                    .filter(t -> t.getDivision().getDivisionType() != DivisionType.REGISTER_VIEW)
                    .filter(t -> !t.isComplete())
                    .anyMatch(DivisionTask::getCanBeRun);
            return !haveRunnableIncompleteTasks;
        }
        return false;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
