/*
 * Shows the answer variants of one TrialPointProperties in a grid on the left and an editor for a
 * single variant on the right, with both panels given equal expand ratios. edit loads the
 * properties object and fills the grid from its variant collection. Clicking a row or the add
 * button hands a variant to the embedded editor, which reports back through update. update adds a
 * new variant to the collection, saves the owner and redraws the grid, so drawGrid rebuilds from
 * the collection held in trialPointProperties. edit must run before either button is clicked,
 * because both button listeners read that field.
 */
package ru.od.assist.process_tester.view;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.od.assist.process_tester.database_domain.TrialPointAnswerVariants;
import ru.od.assist.process_tester.database_domain.TrialPointProperties;
import ru.od.assist.process_tester.interfaces.PointEditorViewGenerator;
import ru.od.assist.process_tester.repository.TrialPointAnswerVariantsRepository;
import ru.od.assist.process_tester.repository.TrialPointPropertiesRepository;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

@Component
public class TrialPointPropertiesGrid extends HorizontalLayout implements TrialPointPropertiesEditor.TrialPointPropertiesUpdate {

    private final Grid variantsGrid = new Grid();

    private final Button addTrialPointAnswer;
    private final Button removeTrialPointAnswer;

    private final TrialPointPropertiesEditor trialPointPropertiesEditor;
    private final TrialPointAnswerVariantsRepository trialPointAnswerVariantsRepository;
    private final PointEditorViewGenerator pointEditorViewGenerator;
    private final TrialPointPropertiesRepository trialPointPropertiesRepository;
    private final Panel leftPanel;
    private final Panel rightPanel;

    private final VerticalLayout rightVerticalLayout = new VerticalLayout();

    /**
     * Owner of the variants on screen. It is null until edit is called, and update replaces it
     * with the instance returned by save.
     */
    private TrialPointProperties trialPointProperties;

    private final VerticalLayout leftVerticalLayout = new VerticalLayout();

    @Autowired
    public TrialPointPropertiesGrid(TrialPointAnswerVariantsRepository trialPointAnswerVariantsRepository,
                                    PointEditorViewGenerator pointEditorViewGenerator,
                                    TrialPointPropertiesRepository trialPointPropertiesRepository
    ) {
        this.trialPointAnswerVariantsRepository = trialPointAnswerVariantsRepository;
        this.pointEditorViewGenerator = pointEditorViewGenerator;
        this.trialPointPropertiesRepository = trialPointPropertiesRepository;

        leftPanel = new Panel(leftVerticalLayout);
        rightPanel = new Panel(rightVerticalLayout);

        leftPanel.setSizeFull();
        rightPanel.setSizeFull();

        addComponents(leftPanel,rightPanel);

        // Gives both panels expand ratio 1, so they share the layout's space equally.
        forEach(component -> setExpandRatio(component, 1F));

        leftVerticalLayout.addComponent(variantsGrid);

        addTrialPointAnswer = new Button("Добавить");
        removeTrialPointAnswer = new Button("Удалить");

        leftVerticalLayout.setSizeFull();
        leftVerticalLayout.setMargin(true);
        leftVerticalLayout.setSpacing(true);

        rightVerticalLayout.setSizeFull();
        rightVerticalLayout.setMargin(true);
        rightVerticalLayout.setSpacing(true);

        trialPointPropertiesEditor = new TrialPointPropertiesEditor(this.pointEditorViewGenerator,trialPointAnswerVariantsRepository);

        leftVerticalLayout.addComponent(new HorizontalLayout(addTrialPointAnswer, removeTrialPointAnswer));

        rightVerticalLayout.addComponent(trialPointPropertiesEditor);

        addTrialPointAnswer.addClickListener((Button.ClickListener) clickEvent -> {
            TrialPointAnswerVariants trialPointAnswerVariants = new TrialPointAnswerVariants();
            // A new variant is tied to the current point before editing. It joins the collection
            // only when the editor calls back through update.
            trialPointAnswerVariants.setPoint(trialPointProperties.getPoint());
            trialPointPropertiesEditor.edit(trialPointAnswerVariants);
        });

        removeTrialPointAnswer.addClickListener((Button.ClickListener) clickEvent -> {
            Object selectedRow = variantsGrid.getSelectedRow();
            if (selectedRow == null) {
                Notification.show("Выберите вариант");
                return;
            }
            // The selected row is the variant object itself, because the container's item ids are
            // the beans. The owner is saved so that the removal is persisted.
            trialPointProperties.getTrialPointAnswerVariants().remove(selectedRow);
            trialPointPropertiesRepository.save(trialPointProperties);
        });

        variantsGrid.addItemClickListener((ItemClickEvent.ItemClickListener) itemClickEvent -> {
            // The container's item ids are the variant beans, so the clicked id can be cast and
            // passed straight to the editor.
            trialPointPropertiesEditor.edit((TrialPointAnswerVariants) itemClickEvent.getItemId());
        });

        // Only the name property is shown as a column.
        variantsGrid.setColumns("name");

        // Registers this view as the editor's callback, so that saving in the editor ends up in
        // update.
        trialPointPropertiesEditor.setCallback(this);
    }

    /**
     * Unsaved properties with a null id are used as passed. Saved ones are reloaded by id, so the
     * grid shows the stored variant list rather than the caller's instance.
     */
    public void edit(TrialPointProperties itemId) {
        this.trialPointProperties = itemId;
        if (itemId.getId() != null) {
            this.trialPointProperties = trialPointPropertiesRepository.findOne(itemId.getId());
        }
        drawGrid();
    }

    private void drawGrid() {
        // A new container is built on every call from the current collection, so after an update
        // the grid shows the owner returned by save.
        variantsGrid.setContainerDataSource(
                new HibernateBeanItemContainer<>(TrialPointAnswerVariants.class, trialPointProperties.getTrialPointAnswerVariants()));
    }

    @Override
    public void update(TrialPointAnswerVariants trialPointAnswerVariants) {
        // Membership is decided by the collection's contains. A variant already present is not
        // added again and only triggers a redraw. A new one is added, and the owner is saved and
        // replaced with the returned instance.
        if (!trialPointProperties.getTrialPointAnswerVariants().contains(trialPointAnswerVariants)) {
            trialPointProperties.getTrialPointAnswerVariants().add(trialPointAnswerVariants);
            trialPointProperties = trialPointPropertiesRepository.save(trialPointProperties);
        }
        drawGrid();
    }
}
