/*
 * Shows one expert the pairwise comparisons of a decision's alternatives, one PairView per ordered
 * pair. prepareView finds the TABLE-type task of the current process and loads this expert's
 * stored pairs under it. If there are none, it first generates and saves them. Each PairView then
 * saves its own slider mark to the pair repository, which this class shares with it.
 */
package ru.selreria.decision_core.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.decisions.Decision;
import ru.od.decisions.DecisionRepository;
import ru.od.decisions.DecisionService;
import ru.od.decisions.DivisionTaskPairWrapper;
import ru.od.decisions.DivisionTaskPairWrapperRepository;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;

public class PairDecisionToDivisionTask extends VerticalLayout {

    private FillingViewForList fillingViewForList;
    private HorizontalLayout labelAndMarkHorizontalLayout;
    private Label markLabel;
    private TextField markTextField;
    private Decision decision;
    private Set<Point> points;
    private DivisionTask divisionTask;

    private DecisionRepository decisionRepository;
    private DecisionService decisionService;

    private MasterUser masterUser;

    @Autowired
    private ApplicationContext context;

    /**
     * Fetched in the constructor from the context passed in, so it is ready before any setter or
     * prepareView call.
     */
    private final DivisionTaskPairWrapperRepository pairRepository;

    @Autowired
    public PairDecisionToDivisionTask(DivisionTask divisionTask, ApplicationContext applicationContext) {

        this.divisionTask = divisionTask;
        this.context = applicationContext;
        pairRepository = context.getBean(DivisionTaskPairWrapperRepository.class);

    }

    @Autowired
    public void context(ApplicationContext context) {
        this.context = context;
    }

    /**
     * setMasterUser must be called first, since the expert is both the query key and the owner of
     * any pairs created here. Each call adds a new set of PairViews.
     */
    public void prepareView() {
        setSpacing(true);
        decisionRepository = context.getBean(DecisionRepository.class);
        DivisionTask task = findDivisionTask();
        List<DivisionTaskPairWrapper> pairDecisionToDivisionTasks = new ArrayList<>();

        // The pairs already stored for this task and expert; generation below happens only when
        // this is empty.
        pairDecisionToDivisionTasks = pairRepository.findByParentDivisionTaskAndMasterUser(task, masterUser);

        // Copied into a list so alternatives can be addressed by index.
        List<DivisionTask> createdDivisionTasks = new ArrayList<>(task.getCreatedDivisionTasks());

        // No pairs stored for this expert yet: create and save every ordered pair of alternatives
        if (pairDecisionToDivisionTasks.isEmpty()) {
            // With n alternatives this yields n·(n−1) pairs, so 3 alternatives give 6. Both (a,b)
            // and (b,a) are kept, and each is saved on its own.
            for (int i = 0; i < createdDivisionTasks.size(); i++) {
                for (int j = 0; j < createdDivisionTasks.size(); j++) {
                    if (i != j) {
                        DivisionTaskPairWrapper divisionTaskPairWrapper = new DivisionTaskPairWrapper(createdDivisionTasks.get(i), createdDivisionTasks.get(j));
                        divisionTaskPairWrapper.setParentDivisionTask(task);
                        divisionTaskPairWrapper.setMasterUser(masterUser);
                        pairDecisionToDivisionTasks.add(divisionTaskPairWrapper);
                        pairRepository.save(divisionTaskPairWrapper);
                    }
                }
            }
        }

        // Pairs are shown in the order the repository returned them, or in generation order when
        // they were just created.
        for (DivisionTaskPairWrapper pairDecisionToDivisionTask : pairDecisionToDivisionTasks) {
            addComponent(new PairView(pairDecisionToDivisionTask, pairRepository));
        }
    }

    /**
     * Accepts a string only when the default-locale NumberFormat parse from index 0 ends exactly
     * at the string's length. An empty string therefore passes.
     */
    public static boolean isNumeric(String str) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return str.length() == pos.getIndex();
    }

    /**
     * Returns the first assigned entry of the process whose division is of TABLE type, or null
     * when there is none.
     */
    private DivisionTask findDivisionTask() {
        ProcessInstance processInstance = divisionTask.getProcess();
        return processInstance.getAssignedUsers().stream()
                .filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.TABLE)
                .findFirst()
                .orElse(null);

    }

    private void prepareTopOfView() {

        markTextField = new TextField("Оценка");
        labelAndMarkHorizontalLayout = new HorizontalLayout(markTextField);
        labelAndMarkHorizontalLayout.setSpacing(true);


    }

    @Override
    public void attach() {
        super.attach();
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    /**
     * Used both to look up existing pairs and to stamp pairs generated in prepareView.
     */
    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }


}
