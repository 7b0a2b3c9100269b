/*
 * Lists study programmes for a picked division group and lets the user create or open one. On
 * first attach it places a group selector at the top of the root layout, inside a transaction.
 * Each group pick stores the group and reloads the course grid with that group's programmes.
 * Adding saves a new programme named from the course name field and reloads through the same pick
 * path. Opening shows the selected programme in a modal StudyVersionImpl window, passing on the
 * document and process instance creator given through the setters.
 */
package ru.selreria.odgassist.v3.components.study;

import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Document;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.learning.StudyProgramm;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public
class StudyControlImpl extends StudyControl {
    private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private final static Logger logger = LoggerFactory.getLogger(StudyControlImpl.class);
    private GroupedPointSelectorLine groupedPointSelectorLine;
    private DivGroup group;

    /**
     * Only passed through to each course window opened afterwards.
     */
    @Deprecated
    private Function<ProcessTemplate, ProcessInstance> processInstanceCreator;

    private
    StudyProgramm studyProgramm;

    /**
     * Given through setDocument and handed to each opened course editor; it remains null if the
     * setter is never called.
     */
    private Document document;

    public
    StudyControlImpl() {
        // The grid shows only the programme name column; coursesList, add, open, courseName and
        // rootLayout come from the StudyControl parent.
        coursesList.setColumns("programmName");
        coursesList.getColumn("programmName").setHeaderCaption("Имя");
        add.addClickListener((Button.ClickListener & Serializable) clickEvent -> addNewStudy());
        open.addClickListener((Button.ClickListener & Serializable) clickEvent -> openStudy());


    }

    private
    void openStudy() {
        // The grid's selected row is the programme itself; with no selection the method only shows
        // a notification and returns.
        studyProgramm= (StudyProgramm) coursesList.getSelectedRow();
        if(studyProgramm==null){
            Notification.show("Выберите курс");
            return;
        }
        // Each open builds a fresh editor in a modal window sized to 80% of the page, with the
        // document, creator and programme set before the window is added to the UI.
        StudyVersionImpl content = new StudyVersionImpl();
        content.setDocument(document);
        Window window = new Window( "Курс", content);
        window.setWidth( "80%");
        window.setHeight( "80%");
        window.setModal( true);
        window.center();
        content.setProcessInstanceCreator(processInstanceCreator);
        content.editStudy(studyProgramm);
        getUI().addWindow( window);
    }

    private
    void addNewStudy() {
        // A group must have been picked first, since the new programme is tied to it.
        if (group==null) {Notification.show("Выберите группу");return;}
        StudyProgramm studyProgramm = new StudyProgramm();
        studyProgramm.setProgrammName(courseName.getValue());
        studyProgramm.setProgramDivGroup(group);
        DefaultService.getStudyService().save(studyProgramm);
        // Reuses groupPick to reload the grid, so the newly saved programme appears in the list.
        groupPick(group);
    }

    @Override
    public
    void attach() {
        super.attach();
        // The null check keeps a later re-attach from adding a second selector.
        if (groupedPointSelectorLine==null) {
            DefaultService.getTransactionService().wrapWithTransaction(t -> {
                  groupedPointSelectorLine = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.DIV_GROUP);
                  groupedPointSelectorLine.addGroupPickListener(groupPick->groupPick(groupPick));
                  rootLayout.addComponentAsFirst(groupedPointSelectorLine);
            });
        }
    }

    private
    void groupPick( DivGroup groupPick) {
        // The group is stored before loading, so addNewStudy can use it later.
        this.group = groupPick;
        // The query and the building of the container run inside one transaction.
        DefaultService.getTransactionService().wrapWithTransaction(e -> {
            List<StudyProgramm> study = DefaultService.getStudyService().findByProgramDivGroup(groupPick);
            coursesList.setContainerDataSource(new HibernateBeanItemContainer<>(StudyProgramm.class, study));
        });
    }



    @Deprecated
    public
    void setProcessInstanceCreator(Function<ProcessTemplate, ProcessInstance> processInstanceCreator) {
        this.processInstanceCreator = processInstanceCreator;
    }

    public
    void setDocument(Document document) {
        // Affects only courses opened after this call.
        this.document = document;
    }
}
