/*
 * Vaadin form that edits one process template trial: a name field, a process template selector, a
 * grid of per-point settings and a save button. edit loads the trial, reads the template's BPMN
 * file and passes its text to ParameterPointsObtainer. It creates and stores a settings entry for
 * each parametrized point that has none yet, then binds the grid to the trial's settings. Clicking
 * a row opens a window with a TrialPointPropertiesGrid for that entry. save writes the form back
 * and stores the trial, the answer variants and the point settings, then notifies the callback, so
 * edit and setCallback must run before it.
 */
package ru.od.assist.process_tester.view;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.od.assist.process_tester.controller.ParameterPointsObtainer;
import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;
import ru.od.assist.process_tester.database_domain.TrialPointAnswerVariants;
import ru.od.assist.process_tester.database_domain.TrialPointProperties;
import ru.od.assist.process_tester.interfaces.PointEditorViewGenerator;
import ru.od.assist.process_tester.repository.ProcessTemplateTrialPropertiesRepository;
import ru.od.assist.process_tester.repository.TrialPointAnswerVariantsRepository;
import ru.od.assist.process_tester.repository.TrialPointPropertiesRepository;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.PointManagementService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

@SuppressWarnings("ALL")
@Component
public class ProcessTemplateTrialPropertiesEditor extends VerticalLayout {

    private TextField trialName = new TextField();

    private GroupedPointSelectorLine groupedPointSelectorLine =
            new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);

    /**
     * Set by edit and used by save, so it stays null until edit has run.
     */
    private ProcessTemplateTrialProperties processTemplateTrialProperties;

    private Grid settingsGrid = new Grid();

    private Button save = new Button("Сохранить");

    private final ProcessTemplateTrialPropertiesRepository processTemplateTrialPropertiesRepository;

    private final PointManagementService pointManagementService;

    private final TrialPointAnswerVariantsRepository trialPointAnswerVariantsRepository;

    private final PointEditorViewGenerator pointEditorViewGenerator;

    private final TrialPointPropertiesRepository trialPointPropertiesRepository;

    /**
     * save calls it unconditionally at the end, so it has to be set before saving.
     */
    private ProcessTemplateTrialPropertiesUpdate callback;


    @Autowired
    public ProcessTemplateTrialPropertiesEditor(ProcessTemplateTrialPropertiesRepository processTemplateTrialPropertiesRepository,
                                                PointManagementService pointManagementService,
                                                TrialPointAnswerVariantsRepository trialPointAnswerVariantsRepository,
                                                PointEditorViewGenerator pointEditorViewGenerator,
                                                TrialPointPropertiesRepository trialPointPropertiesRepository) {

        this.processTemplateTrialPropertiesRepository = processTemplateTrialPropertiesRepository;
        this.pointManagementService = pointManagementService;
        this.trialPointAnswerVariantsRepository = trialPointAnswerVariantsRepository;
        this.pointEditorViewGenerator = pointEditorViewGenerator;
        this.trialPointPropertiesRepository = trialPointPropertiesRepository;

        addComponents(trialName, groupedPointSelectorLine, settingsGrid, save);
        settingsGrid.setSizeFull();
        // Shows the id and point properties of each TrialPointProperties item.
        settingsGrid.setColumns("id", "point");
        setExpandRatio(settingsGrid, 1);

        // The cast relies on the grid items being the TrialPointProperties bound in edit; the
        // intersection with Serializable makes the lambda serializable along with the component.
        settingsGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable)
                itemClickEvent -> clickOnTrialPointProperties(((TrialPointProperties) itemClickEvent.getItemId())));

        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> save());


    }

    /**
     * Each click builds a new window and a new TrialPointPropertiesGrid, so edits of different
     * rows don't share state.
     */
    private void clickOnTrialPointProperties(TrialPointProperties itemId) {
        Panel content = new Panel();

        Window window = new Window("Редактирование настроек", content);

        TrialPointPropertiesGrid trialPointPropertiesGrid = new TrialPointPropertiesGrid(trialPointAnswerVariantsRepository,pointEditorViewGenerator,trialPointPropertiesRepository);

        trialPointPropertiesGrid.edit(itemId);

        content.setContent(trialPointPropertiesGrid);

        getUI().addWindow(window);

    }



    public void edit(ProcessTemplateTrialProperties properties) {

        this.processTemplateTrialProperties = properties;

        // A trial with an id is reloaded from the repository, and the form then works on that
        // instance instead of the caller's; a new trial is used as passed in.
        if (this.processTemplateTrialProperties.getId() != null) {
            this.processTemplateTrialProperties = processTemplateTrialPropertiesRepository.findOne(properties.getId());
        }
        ProcessTemplate processTemplate = this.processTemplateTrialProperties.getProcessTemplate();

        if (processTemplate != null) {

            StringBuilder stringBuilder = new StringBuilder();

            try {
                // The lines are joined with no separators into one string; if reading throws, the
                // trace is printed and the obtainer gets whatever was appended, here an empty
                // string.
                Files.readAllLines(Paths.get(processTemplate.getBpmPath())).stream()
                        .forEach(line -> stringBuilder.append(line));

            } catch (IOException e) {
                e.printStackTrace();
            }

            // run is called before the parametrized points are read from the obtainer.
            ParameterPointsObtainer parameterPointsObtainer =
                    new ParameterPointsObtainer(stringBuilder.toString(), pointManagementService);

            parameterPointsObtainer.run();

            List<Point> points = parameterPointsObtainer.getParametrizedPoints();

            // Исключаем точки, для которых настройки уже есть
            this.processTemplateTrialProperties.getTrialPointProperties().stream()
                    .map(TrialPointProperties::getPoint)
                    .forEach(points::remove);

            // Добавляем настройки для новых элементов
            points.forEach(point -> {

                // Each point left after the removal above gets a fresh settings entry, which is
                // saved before it is linked to the trial.
                TrialPointProperties trialPointProperties = new TrialPointProperties(point);

                trialPointPropertiesRepository.save(trialPointProperties);

                // Only the first new point finds the trial without an id and saves it, so the link
                // set below points to a stored trial.
                if (this.processTemplateTrialProperties.getId() == null) {
                    processTemplateTrialPropertiesRepository.save(this.processTemplateTrialProperties);
                }

                trialPointProperties.setProcessTemplateTrialProperties(this.processTemplateTrialProperties);

                this.processTemplateTrialProperties.getTrialPointProperties().add(trialPointProperties);

            });

            // The selector is only filled when the trial has a template; otherwise it keeps its
            // earlier state.
            groupedPointSelectorLine.setProcessTemplate(this.processTemplateTrialProperties.getProcessTemplate());
        }

        trialName.setValue(this.processTemplateTrialProperties.getTrialName());
        // The grid shows the trial's own settings collection, including the entries just added.
        settingsGrid.setContainerDataSource(new HibernateBeanItemContainer<>(
                TrialPointProperties.class, processTemplateTrialProperties.getTrialPointProperties()
        ));

    }

    public void save() {
        // The trial takes the template now chosen in the selector, not the one it was loaded with.
        processTemplateTrialProperties.setProcessTemplate(groupedPointSelectorLine.getProcessTemplate());
        processTemplateTrialProperties.setTrialName(trialName.getValue());

        List<TrialPointProperties> pointProperties =
                new ArrayList<>(processTemplateTrialProperties.getTrialPointProperties());

        // Every settings entry is linked back to this trial before the trial is saved, working
        // over a copy of the collection.
        pointProperties.forEach(trialPointProperties -> trialPointProperties.setProcessTemplateTrialProperties(processTemplateTrialProperties));

        // The trial is saved first, then each entry's answer variants, then the entry itself.
        processTemplateTrialPropertiesRepository.save(processTemplateTrialProperties);

        pointProperties.forEach(pointProperty -> {

            pointProperty.getTrialPointAnswerVariants().forEach(trialPointAnswerVariants -> {

                TrialPointAnswerVariants variants =
                        trialPointAnswerVariantsRepository.save(trialPointAnswerVariants);

            });

            trialPointPropertiesRepository.save(pointProperty);
        });

        // Listeners run only after every save above has returned.
        callback.update();

    }

    public void setCallback(ProcessTemplateTrialPropertiesUpdate callback) {
        this.callback = callback;
    }

    public interface ProcessTemplateTrialPropertiesUpdate {
        void update();
    }
}
