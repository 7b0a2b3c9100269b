package ru.selreria.odgassist.v3.view;
import com.vaadin.data.Container;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Page;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.editors.CorrectionsEditor;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.od.print_control.entity.Request;
import ru.od.print_control.entity.User;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.AuditTrailService;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessTemplateAddListener;
import ru.selreria.odgassist.v3.components.inventory.InventoryTask.InventoryTaskEdit;
import ru.selreria.odgassist.v3.servlets_and_controllers.SessionTimeController;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.Correction;

@SpringComponent
@Scope("prototype")
public class MyOpenProcessesAndTasksComponent extends CustomComponent implements  FieldUserAssignable,  Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {


    private final static Logger logger = LogManager.getLogger(MyOpenProcessesAndTasksComponent.class);
    private final Tree tree = new Tree();
    private final Panel workPanel = new Panel();
    private final ApplicationContext applicationContext;
    private MasterUser masterUser;
    private DivisionTask lastClickedDivisionTask;
    private User printUser;
    private DivisionTask infoblockClickedOnThisTurn;
    @Autowired
    private SessionTimeController sessionTimeController;
    private final List<OrdinaryDivisionTaskComponent> divisionViewsToCheck = new ArrayList<>();
    private final List<DivisionTask> showedDivisionTask = new ArrayList<>();
    private TextField filterTextField;
    private ProcessInstance lastProcessInstanceAffectedInClick;
    private final Queue<DivisionTask> showedAsyncByExternal = new ConcurrentLinkedQueue<>();

    private void processClick(ItemClickEvent clickEvent) {
        // Reset at the start of every click. Only process-instance and action clicks set it again
        // below.
        lastProcessInstanceAffectedInClick = null;
        // External code may add tasks to this queue from other threads, hence the concurrent
        // queue. It is emptied on every click so entries from the previous view do not carry over.
        showedAsyncByExternal.clear();
        String description = I18nSupport.i18n_str("probably_you_forget");
        if (lastClickedDivisionTask != null && lastClickedDivisionTask.getDivision().getDivisionType() != DivisionType.MULTIPLE_TASK_VIEW
                && lastClickedDivisionTask.getDivision().getDivisionType() != DivisionType.REGISTER_VIEW && !lastClickedDivisionTask.isComplete() && !DefaultService.getProcessManagementService()
                .getDivisionTask(lastClickedDivisionTask.getId()).isComplete()) {
            // The warning is raised only if the task is still open both on this in-memory copy and
            // in a fresh read from the process management service, so a task completed elsewhere
            // since it was shown does not trigger it.
            Notification notif = new Notification(I18nSupport.i18n_str("последняя.открытая.задача.не.была.завершена"),String.format(description,escapeHtml(lastClickedDivisionTask.getDivision().getName()),
                            escapeHtml(lastClickedDivisionTask.getProcess().toString())), Notification.Type.WARNING_MESSAGE);
            notif.setDelayMsec(2000);
            notif.setHtmlContentAllowed(true);
            notif.show(Page.getCurrent());
        }
        // This collects the tasks shown by the previous click that can still be run and are not
        // aggregate views. Register and multiple-task views are excluded because they have no
        // single completion to forget.
        List<DivisionTask> showedNotComleteTasks = showedDivisionTask.stream().filter(divisionTask -> !divisionTask.isComplete()).
                filter(divisionTask -> divisionTask.getCanBeRun()).
                filter(divisionTask -> divisionTask.getDivision().getDivisionType() != DivisionType.REGISTER_VIEW).
                filter(divisionTask -> divisionTask.getDivision().getDivisionType() != DivisionType.MULTIPLE_TASK_VIEW).
                collect(Collectors.toList());
        // With exactly one candidate, the message names its division and process. With several, a
        // generic message is shown instead.
        if (showedNotComleteTasks.size() == 1) {
            DivisionTask divisionTask = showedNotComleteTasks.get(0);
            if (!DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId()).isComplete()) {
                Notification notification = new Notification(I18nSupport.i18n_str("задача.в.последнем.открытом.перечне.задач.не.была.завершена"),
                        String.format(description, escapeHtml(divisionTask.getDivision().getName()), escapeHtml(divisionTask.getProcess().toString())),
                        Notification.Type.HUMANIZED_MESSAGE);
                notification.setDelayMsec(2000);
                notification.setHtmlContentAllowed(true);
                notification.show(Page.getCurrent());
            }
        } else if (!showedNotComleteTasks.isEmpty()) {
            // one notification is enough as soon as any task is still open
            for (DivisionTask divisionTask : showedNotComleteTasks) {
                // Each candidate is checked against a fresh read, and the loop stops at the first
                // open one, so at most one notification appears per click.
                if (!DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId()).isComplete()) {
                    description = I18nSupport.i18n_str("probably_not_finish_description");
                    Notification notification = new Notification(I18nSupport.i18n_str("some_do_not_finish"),
                            description,
                            Notification.Type.HUMANIZED_MESSAGE);
                    notification.setHtmlContentAllowed(true);
                    notification.setDelayMsec(2000);
                    notification.show(Page.getCurrent());
                    break;
                }
            }


        }
        // The previous click's state is reset only after the warnings above have read it, and
        // before the new item is handled. Moving this earlier would silence every warning.
        clearBeforeView();
        Object item = clickEvent.getItemId();
        // Tree item ids are domain objects of several unrelated types, so dispatch is by runtime
        // type. Ids of any other type, such as the template nodes added by groupTreeElements, fall
        // through and do nothing.
        if (item instanceof DivisionTask) {
            DivisionTask divisionTask = (DivisionTask) item;
            ((AuditTrailService) applicationContext.getBean(AuditTrailService.class)).taskOpen(divisionTask, masterUser.getNickName());
            clickOnDivisionTask(divisionTask);
        } else if (item instanceof ProcessInstance) {
            ProcessInstance processInstance = (ProcessInstance) item;
            lastProcessInstanceAffectedInClick = processInstance;
            clickOnProcessInstance(processInstance);
        } else if (item instanceof Capa) {
            Capa capa = (Capa) item;
            clickOnCapa(capa);
        } else if (item instanceof Request) {
            Request request = (Request) item;
            clickOnRequest(request);
        } else if (item instanceof Correction) {
            Correction correction = (Correction) item;
            clickOnCorrection(correction);
        } else if (item instanceof DivisionForCheckWrapper) {
            DivisionForCheckWrapper divisionForCheckWrapper = (DivisionForCheckWrapper) item;
            clickOnComplete(divisionForCheckWrapper);
        } else if (item instanceof ActionsWrapper) {
            // An action node opens the same view as clicking its process instance. A failure while
            // opening it is logged, not propagated, so the click handler itself does not fail.
            try {
                ProcessInstance processInstance = ((ActionsWrapper) item).getProcessInstance();
                lastProcessInstanceAffectedInClick = processInstance;
                clickOnProcessInstance(processInstance);
            } catch (Exception e) {
                logger.error("нет процесса", e);
            }
        } else if (item instanceof InventoryTask) {
            InventoryTask inventoryTask = (InventoryTask) item;
            clickOnInventoryTask(inventoryTask);
        }

    }

    public void setSessionTimeController(SessionTimeController sessionTimeController) {
        this.sessionTimeController = sessionTimeController;
    }

    /**
     * Names are inserted into notifications that allow HTML, so the five HTML-special characters
     * are escaped. "&" is replaced first so the entities added later are not escaped twice. Null
     * is passed through unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }


    /**
     * This wraps a task as a separate tree node that opens the completion dialog. Equality and
     * hash use only the task, so two wrappers of one task with different canBeCompleteBySelf
     * values count as the same tree item.
     */
    static class DivisionForCheckWrapper {
        public final DivisionTask divisionTask;
        public final boolean canBeCompleteBySelf;

        DivisionForCheckWrapper(DivisionTask divisionTask, boolean canBeCompleteBySelf) {
            this.divisionTask = divisionTask;
            this.canBeCompleteBySelf = canBeCompleteBySelf;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DivisionForCheckWrapper that = (DivisionForCheckWrapper) o;
            return Objects.equals(divisionTask, that.divisionTask);
        }

        @Override
        public int hashCode() {
            return Objects.hash(divisionTask);
        }

        @Override
        public String toString() {
            return "" + divisionTask;
        }
    }

    /**
     * This wraps a process instance as a separate tree node. Its equality and hash come from the
     * instance, but its class differs, so it never equals the instance node itself.
     */
    private static class ActionsWrapper {

        private ProcessInstance processInstance;

        public ActionsWrapper(ProcessInstance processInstance) {
            this.processInstance = processInstance;
        }

        public ProcessInstance getProcessInstance() {
            return processInstance;
        }

        @Override
        public String toString() {
            return "Действия по: " + processInstance;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ActionsWrapper that = (ActionsWrapper) o;
            return Objects.equals(processInstance, that.processInstance);
        }

        @Override
        public int hashCode() {
            return Objects.hash(processInstance);
        }
    }

    private void clickOnComplete(DivisionForCheckWrapper divisionForCheckWrapper) {
        DivisionTaskView divisionViewForCompletion = new DivisionTaskView();
        divisionViewForCompletion.setDivisionTask(divisionForCheckWrapper.divisionTask, divisionForCheckWrapper.divisionTask.getProcess());
        Window window = new Window(I18nSupport.i18n_str("подтверждение"), divisionViewForCompletion);
        window.setModal(true);
        window.setWidth("80%");
        window.setHeight("350px");
        getUI().addWindow(window);

    }

    private void clearBeforeView() {
        lastClickedDivisionTask = null;
        infoblockClickedOnThisTurn = null;
        divisionViewsToCheck.clear();
        showedDivisionTask.clear();
    }

    public void refreshClick(MasterUser masterUser) {
        this.masterUser = masterUser;
        refreshClick();
    }

    public void refreshClick() {
        // Expanded nodes are remembered before the tree is cleared, so they can be expanded again
        // after it is rebuilt.
        Set<?> expanede = tree.getItemIds().stream().filter(item->tree.isExpanded(item)).collect(Collectors.toSet());
        Object value = tree.getValue();
        tree.getParent(value);
        tree.removeAllItems();
        // A missing user here is treated as a broken session. The current stack is logged to find
        // the caller, the user is logged out, and the tree is left empty.
        if (masterUser == null){
            logger.error("No user where it should be");
            logger.error("Stack is ");
            for (StackTraceElement stackTraceElement: Thread.currentThread().getStackTrace()){
                logger.error(stackTraceElement.toString());
            }
            MainView.makeLogout(getSession());
            return;
        }
        Set<ProcessInstance> userRelatedOpenInstances = DefaultService.getProcessManagementService().getUserRelatedOpenInstances(masterUser);
        drawTree(userRelatedOpenInstances);
        // The item ids are copied first because items are removed while iterating. Process
        // instances left with no children are dropped, and all others are expanded.
        new ArrayList<>(tree.getItemIds()).stream().filter(object->object instanceof ProcessInstance).forEach(element->{
            if (tree.getChildren(element)==null || tree.getChildren(element).isEmpty()){
                tree.removeItem(element);
            }else{
                tree.expandItem(element);
            }
        });
        groupTreeElements();
        // Under 20 items everything is expanded and no filtering is applied. At 20 or more, the
        // filter text is applied and only the previously expanded nodes are opened again.
        if (tree.getItemIds().size()<20) {
            for (Object o: new ArrayList<>(tree.getItemIds())){
                tree.expandItem(o);
            }
        }else {
            for (Object o : new ArrayList<>(tree.getItemIds())) {
                String filterString = filterTextField.getValue().trim().toLowerCase();
                // The match is a case-insensitive substring test. A node is kept if it or its
                // direct parent matches. Root nodes with no match are removed. An empty filter
                // keeps everything.
                if (!o.toString().toLowerCase().contains(filterString)) {
                    Object parent = tree.getParent(o);
                    if (parent!=null) {
                        if (!tree.getParent(o).toString().toLowerCase().contains(filterString)) {
                            tree.removeItem(o);
                        }
                    }else{
                        tree.removeItem(o);
                    }
                }
            }
            expanede.stream().filter(tree::containsId).forEach(tree::expandItem);
        }

    }

    /**
     * Each process instance is moved under a node for its template. Adding an existing template
     * again does nothing, so instances of one template share a single node.
     */
    public void groupTreeElements() {
        List<ProcessInstance> treeElements = tree.getItemIds().stream().filter(element->element instanceof ProcessInstance).
                sorted((o1, o2) -> ((ProcessInstance)o2).getProcessPriority().getPriority()-((ProcessInstance) o1).getProcessPriority().getPriority()).
                map(element->(ProcessInstance)element).
                collect(Collectors.toList());
        treeElements.stream().map(ProcessInstance::getTemplate).forEach(template->{
            tree.addItem(template);
            tree.setItemIcon(template, VaadinIcons.ENVELOPE);
        });

        for (ProcessInstance userRelatedOpenInstance : treeElements) {
            tree.setParent(userRelatedOpenInstance,userRelatedOpenInstance.getTemplate());
        }
    }

    public void clickOnCorrection(Correction id) {
        CorrectionsEditor correctionsEditor = (CorrectionsEditor) applicationContext.getBean("correctionsEditorproto", CorrectionsEditor.class);
        correctionsEditor.setViewOnlyMode();
        VerticalLayout verticalLayout = new VerticalLayout(correctionsEditor);
        verticalLayout.setSizeUndefined();
        verticalLayout.setWidth("100%");
        correctionsEditor.setWidth("100%");
        correctionsEditor.editCorrection(id);
        // The first listener does nothing. The second reloads the correction by id, so the stored
        // copy rather than the edited one is marked complete, then removes the node from the tree
        // and disables the editor.
        drawCapaOrCorrectionView(verticalLayout, correctionsEditor, (Button.ClickListener & Serializable) clickEvent -> {
        }, (Button.ClickListener & Serializable) clickEvent -> {
            Correction correction = applicationContext.getBean(CorrectionService.class).findOne(id.getId());
            correction.setComplete(true);
            applicationContext.getBean(CorrectionService.class).saveCorrection(correction);
            tree.removeItem(id);
            correctionsEditor.setEnabled(false);
        });
    }


    private void clickOnInventoryTask(InventoryTask id) {
        drawAdditionalPanel(null);
        InventoryTaskEdit inventoryTaskEdit = new InventoryTaskEdit(id);
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.addComponent(inventoryTaskEdit);
        for (Component component : verticalLayout) {
            component.setWidth("100%");
        }
        verticalLayout.setWidth("100%");
        workPanel.setContent(inventoryTaskEdit);
    }

    private void clickOnRequest(Request id) {
        drawAdditionalPanel(null);
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        TextField textField = new TextField(I18nSupport.i18n_str("имя.документа"));
        verticalLayout.addComponent(textField);
        TextField textFieldBatch = new TextField(I18nSupport.i18n_str("серия"));
        verticalLayout.addComponent(textFieldBatch);
        TextField textFieldReason = new TextField(I18nSupport.i18n_str("причина.перепечати"));
        verticalLayout.addComponent(textFieldReason);
        TextField textFieldPages = new TextField(I18nSupport.i18n_str("страницы"));
        verticalLayout.addComponent(textFieldPages);
        TextField textFieldAuthorPrint = new TextField(I18nSupport.i18n_str("автор.запроса"));
        verticalLayout.addComponent(textFieldAuthorPrint);
        Button button = new Button(I18nSupport.i18n_str("подтвердить"));
        Button button1 = new Button(I18nSupport.i18n_str("отклонить"));
        verticalLayout.addComponent(new HorizontalLayout(button, button1));
        textField.setValue(id.getPrintedDoc().toString());
        textFieldBatch.setValue(id.getSerial());
        textFieldReason.setValue(id.getDescription());
        textFieldPages.setValue(id.getPagesToPrint());
        textFieldAuthorPrint.setValue(id.getCreatedBy().toString());
        // Every field is read-only and only shows the request. The two buttons differ only in the
        // accepted flag they pass on.
        verticalLayout.setReadOnly(true);
        for (Component component : verticalLayout) {
            component.setReadOnly(true);
            component.setWidth("100%");
        }
        verticalLayout.setWidth("100%");
        workPanel.setContent(verticalLayout);
        button.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            boolean isAccepted = true;
            finishPrintRequest(id, verticalLayout, isAccepted);
        });
        button1.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            boolean isAccepted = false;
            finishPrintRequest(id, verticalLayout, isAccepted);
        });
        // A request already reprinted is shown but cannot be approved or rejected again.
        if (id.isReprinted()) {
            verticalLayout.setEnabled(false);
        }
    }

    /**
     * Both outcomes mark the request reprinted and record the print user as approver. The accepted
     * flag alone tells confirmation from rejection. The form is disabled after saving, which
     * prevents a second submission.
     */
    private void finishPrintRequest(Request id, VerticalLayout verticalLayout, boolean accepted) {
        id.setApprovedBy(printUser);
        id.setReprinted(true);
        id.setAccepted(accepted);
        DefaultService.getPrintControlService().save(id);
        verticalLayout.setEnabled(false);
    }


}
