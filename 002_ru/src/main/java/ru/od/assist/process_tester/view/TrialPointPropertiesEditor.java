/*
 * Edits one named set of answer variants for a trial point: its name and its list of
 * DesktopSweepPointV2 values. edit() loads the record first, either the passed new object or a
 * fresh copy from the repository. Add opens a modal point editor and appends and saves its result
 * when the window closes. Remove drops the selected value from the in-memory list only. Save
 * writes the name and the whole record, then notifies the grid callback.
 */
package ru.od.assist.process_tester.view;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.od.assist.process_tester.database_domain.TrialPointAnswerVariants;
import ru.od.assist.process_tester.interfaces.PointEditorViewGenerator;
import ru.od.assist.process_tester.interfaces.ResultableComponent;
import ru.od.assist.process_tester.repository.TrialPointAnswerVariantsRepository;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

@Component
public class TrialPointPropertiesEditor extends VerticalLayout{
    private final PointEditorViewGenerator pointEditorViewGenerator;
    private final TrialPointAnswerVariantsRepository trialPointAnswerVariantsRepository;
    private final Grid answerVariants = new Grid("Варианты ответа");
    private final TextField name = new TextField("Имя");
    private final Button add;
    private final Button remove;
    private final Button save = new Button("Сохранить");
    /**
     * Null until edit() is called; every button handler dereferences it, so edit() must come
     * first.
     */
    private TrialPointAnswerVariants trialPointAnswerVariants;
    /**
     * Set through setCallback(); the save handler calls it, so it has to be set before Save is
     * pressed.
     */
    private TrialPointPropertiesGrid callback;

    @Autowired
    public TrialPointPropertiesEditor(PointEditorViewGenerator pointEditorViewGenerator,
                                      TrialPointAnswerVariantsRepository trialPointAnswerVariantsRepository) {
        this.pointEditorViewGenerator = pointEditorViewGenerator;
        this.trialPointAnswerVariantsRepository = trialPointAnswerVariantsRepository;
        add = new Button("Добавить");
        remove = new Button("Удалить");
        addComponents(name, answerVariants, new HorizontalLayout(save, add, remove));
        add.addClickListener((Button.ClickListener & Serializable) clickEvent -> addResult());
        remove.addClickListener((Button.ClickListener & Serializable) clickEvent -> removeResult());
        // Removals made since the last save are persisted here together with the name.
        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            trialPointAnswerVariants.setName(name.getValue());
            trialPointAnswerVariantsRepository.save(trialPointAnswerVariants);
            callback.update(trialPointAnswerVariants);
        });
        answerVariants.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent ->
                viewResult((DesktopSweepPointV2) itemClickEvent.getItemId()));
    }

    private void viewResult(DesktopSweepPointV2 itemId) {
        // The view window is not modal and shows the clicked value read-only through the
        // generator's view component.
        getUI().addWindow(new Window("Отображение", pointEditorViewGenerator.getViewComponent(itemId)));
    }

    private void removeResult() {
        if (answerVariants.getSelectedRow() != null) {
            // Only the in-memory collection changes here; the repository sees the removal when
            // Save is pressed.
            trialPointAnswerVariants.getDesktopSweepPointV2s().remove(answerVariants.getSelectedRow());
            drawGrid();
        } else {
            Notification.show("Выберите значение для удаления");
        }
    }

    private void addResult() {
        // Without a linked point no editor component can be built for it, so adding is refused.
        if (trialPointAnswerVariants.getPoint() == null){
            Notification.show("Невозможно добавить параметр. Он отсутствует в действующей системе");
            return;
        }
        final ResultableComponent editorComponent =
                pointEditorViewGenerator.getEditorComponent(trialPointAnswerVariants.getPoint());
        final Window addingWindow = new Window("Добавление", editorComponent.getComponent());
        // The listener runs whenever the window is closed; a null result means nothing was entered
        // and the list stays as it was.
        addingWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
            DesktopSweepPointV2 result = editorComponent.getResult();
            if(result != null){
                trialPointAnswerVariants.getDesktopSweepPointV2s().add(result);
                // Unlike removal, an added value is saved at once.
                trialPointAnswerVariantsRepository.save(trialPointAnswerVariants);
                drawGrid();
            }
        });
        addingWindow.setWidth("50%");
        addingWindow.setHeight("50%");
        addingWindow.setModal(true);
        getUI().addWindow(addingWindow);
    }

    /**
     * A record without an id has not been stored yet and is used as is; a stored one is reloaded
     * from the repository.
     */
    public void edit(TrialPointAnswerVariants trialPointAnswerVariants){
        if(trialPointAnswerVariants.getId() == null){
            this.trialPointAnswerVariants = trialPointAnswerVariants;
        }else {
            this.trialPointAnswerVariants = trialPointAnswerVariantsRepository.findOne(trialPointAnswerVariants.getId());
        }
        // The name field is filled from the passed object in both cases, not from the reloaded
        // copy.
        name.setValue(trialPointAnswerVariants.getName());
        drawGrid();
    }

    public void setCallback(TrialPointPropertiesGrid callback) {
        this.callback = callback;
    }

    /**
     * The grid shows the current record's value collection directly, so it reflects in-memory
     * changes that have not been saved yet.
     */
    private void drawGrid() {
        answerVariants.setContainerDataSource(new HibernateBeanItemContainer<>(DesktopSweepPointV2.class,
                trialPointAnswerVariants.getDesktopSweepPointV2s()));
    }

    /**
     * Receives the record after it has been saved.
     */
    public interface TrialPointPropertiesUpdate{
        void update(TrialPointAnswerVariants trialPointAnswerVariants);
    }
}
