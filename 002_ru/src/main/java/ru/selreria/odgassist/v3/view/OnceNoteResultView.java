/*
 * Tab for a point that opens a full-size modal window with a OnceNote component for drawing and
 * entering text. The constructor adds the view to the given TabSheet and wires an open button.
 * Each click builds a new window but reuses the one note component, which is created on the first
 * click. All ResultView methods either do nothing or return null or false, so this view yields no
 * result to its callers.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Observer;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.vaadin_gwt_components.oncenote.OnceNote;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.v3.view.interfaces.NextItemIterator;

public class OnceNoteResultView extends VerticalLayout implements ResultView {

    private static final ResourceBundle messages = ResourceBundle.
            getBundle("MessagesBundle");

    private static final Logger logger = LoggerFactory.getLogger(OnceNoteResultView.class);


    private final Point point;
    private OnceNote onceNote;

    public OnceNoteResultView(Point point, TabSheet microContainer) {
        this.point = point;
        // The view puts itself into the tab sheet before its own components are added.
        microContainer.addTab(this);
        addComponent(new Label(point.getName()));
        Button but = new Button("Открыть");
        addComponent(but);
        setWidth("100%");
        but.setWidth("100%");
        but.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

            Window window = new Window();
            window.setModal(true);
            window.setSizeFull();
            VerticalLayout layout = new VerticalLayout();
            window.setContent(layout);

            // Created once and reused, so whatever is on the note stays while this view lives and
            // moves into each new window.
            if (onceNote == null) {
                onceNote = new OnceNote();
            }
            layout.addComponent(onceNote);
            Button button = new Button("Включить рисование");
            button.addClickListener((Button.ClickListener & Serializable) clickE -> onceNote.setDrawingMode(true));
            Button turnOffDrawing = new Button("Отключить рисование");
            turnOffDrawing.addClickListener((Button.ClickListener & Serializable) clickE -> onceNote.setDrawingMode(false));

            TextField textField = new TextField();
            // Each text change is passed straight to the note as the text to enter.
            textField.addTextChangeListener((FieldEvents.TextChangeListener&Serializable) textChangeEvent -> onceNote.setTextToEnter(textChangeEvent.getText()));
            Label label = new Label("Внимание. Данные не будут сохранены. Сохранение не настроено. Обратитесь к вашему администратору odgAssist");
            HorizontalLayout c = new HorizontalLayout(button, turnOffDrawing, textField);
            textField.setWidth("100%");
            c.setExpandRatio(textField, 1f);
            layout.addComponent(c);
            layout.addComponent(label);
            // The note takes all the height left over after the controls and the notice.
            layout.setExpandRatio(onceNote, 1f);
            onceNote.setSizeFull();
            // Runs on click, when the tab is attached, so getUI() has a UI to add the window to.
            getUI().addWindow(window);

        });
    }

    @Override
    public DesktopSweepPointV2 getResult() {
        // No result is produced; callers get null.
        return null;
    }

    @Override
    public void setrPoint(DesktopSweepPointV2 rPoint) {

    }

    @Override
    public NextItemIterator getNextItemIterator() {
        return null;
    }

    @Override
    public void setNextItemIterator(NextItemIterator nextItemIterator) {

    }

    @Override
    public ProcessInstance getProcessInstance() {
        return null;
    }

    @Override
    public void setProcessInstance(ProcessInstance processInstance) {

    }

    @Override
    public void setDivisionTask(DivisionTask divisionTask) {

    }

    @Override
    public void removeButtons() {

    }

    @Override
    public void setEnterHandler() {

    }

    @Override
    public void setResult(DesktopSweepPointV2 rPoint) {

    }

    @Override
    public void setViewBlocked() {

    }

    @Override
    public boolean isRemoveAfterAdd() {
        return false;
    }

    @Override
    public void setRemoveAfterAdd(boolean removeAfterAdd) {

    }

    @Override
    public boolean isShowRemoval() {
        return false;
    }

    @Override
    public void setShowRemoval(boolean showRemoval) {

    }

    @Override
    public void newResult(DesktopSweepPointV2 desktopSweepPointV2) {
    }

    @Override
    public void setObserver(Observer observer) {

    }
}
