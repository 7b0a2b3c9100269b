/*
 * A Vaadin panel that shows one audit-trail record as an accordion, with one tab for each linked
 * object the record holds: division, point, process instance, division task and resource
 * installation. The constructor only stores the record, and the UI is built in attach, because the
 * session read for the master user is only reachable once the panel is attached. attach runs three
 * steps in order: fill the accordion, put it into the root layout, then make that layout the panel
 * content. Each linked object that is null simply gets no tab.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.ui.Accordion;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.concurrent.Executors;

import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.HistoryView;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;
import ru.selreria.odgassist.v3.view.process_control.editable.UIRunningProcessView;
import ru.selreria.odgassist.v3.view.resource_view.ResourceInstallationInfoCard;
import ru.selreria.test_annotations.UrsElement;
import ru.selreria.test_annotations.UrsType;

@UrsElement (
        ursType = UrsType.UI,
        description =
        "Отображается окно с данными записи аудиторского следа, в зависимости отсодержимого " +
                "отображается история изменения элементов и/или сам элемент"
)
public class AuditTrailView extends Panel {
    // The record whose linked objects become tabs; it is set once by the constructor and read in
    // prepareAccordion.
    private AuditTrail auditTrail;
    private final Accordion accordion = new Accordion();
    private final VerticalLayout rootLayout = new VerticalLayout();
    private MasterUser masterUser;

    // Builds no components here; all tabs are created later, on attach.
    public AuditTrailView(AuditTrail auditTrail)
    {
        this.auditTrail = auditTrail;
    }

    @Override
    public void attach(){
        super.attach();
        // Reads the current master user from the session, which only works after super.attach()
        // has linked the panel to a session.
        masterUser = (MainView.getMasterUser(getSession()));
        prepareAccordion();
        prepareRootLayout();
        prepareView();
    }

    private void prepareAccordion(){


        // Divisions and points get a HistoryView tab, titled with the object's toString().
        Division division = auditTrail.getConnectedDivision();
        if(division != null){
            HistoryView historyView =new HistoryView(division);
            accordion.addTab(historyView, division.toString());
        }
        Point point = auditTrail.getConnectedPoint();
        if(point != null){
            HistoryView historyView = new HistoryView(point);
            accordion.addTab(historyView, point.toString());
        }
        ProcessInstance processInstance = auditTrail.getProcessInstance();
        // The running-process view gets the Spring context and its own new single-thread executor,
        // and is disabled so the audit view cannot change the process.
        if(processInstance != null){
            UIRunningProcessView content = new UIRunningProcessView();
            content.setApplicationContext(DefaultService.getApplicationContext());
            content.setProcessInstance(processInstance, Executors.newSingleThreadExecutor());
            content.setEnabled(false);
            accordion.addTab(content, processInstance.toString());
        }
        DivisionTask divisionTask = auditTrail.getDivisionTask();
        if(divisionTask != null){
            DivisionTaskView divisionTaskView = new DivisionTaskView();
            divisionTaskView.setApplicationContext(DefaultService.getApplicationContext());
            // The task is passed together with its own process, so the view has both.
            divisionTaskView.setDivisionTask(divisionTask, divisionTask.getProcess());
            divisionTaskView.setBlocked();
            accordion.addTab(divisionTaskView, divisionTask.toString());
        }
        auditTrail.getResourceType();
        // The resource installation tab is added without a caption, unlike the other tabs.
        ResourceInstallation resourceInstallation = auditTrail.getResourceInstallation();
        if(resourceInstallation != null){
            ResourceInstallationInfoCard resourceInstallationInfoCard = new ResourceInstallationInfoCard(DefaultService.getApplicationContext(), resourceInstallation);
            resourceInstallationInfoCard.setEnabled(false);
            accordion.addTab(resourceInstallationInfoCard);
        }



    }

    // Needs prepareAccordion to have run first so the accordion already holds its tabs.
    private void prepareRootLayout(){
        rootLayout.addComponent(accordion);
    }

    // Makes the layout the only content of the panel.
    private void prepareView(){
        setContent(rootLayout);
    }
}
