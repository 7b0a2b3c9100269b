/*
 * Provides the editor view for a point whose result is a note file opened in the OnceNote
 * component. The representation shows the point's name and an edit button. Clicking the button
 * first makes sure the result has a file path, assigning a generated one and reporting the change
 * through valueChanged when the path is missing. It then opens a full-size modal window holding
 * the note, with controls for drawing mode and text entry. setResult keeps the stored path in step
 * with a newly supplied result.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.vaadin_gwt_components.oncenote.OnceNote;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

public class OnceNotePointResultEditor extends AbstractPointResultEditor {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(OnceNotePointResultEditor.class);

    public OnceNotePointResultEditor(Point point, DivisionTask divisionTask,
                                     DataSourceExecutorInterface dataSourceExecutor,
                                     LayoutOrientation layoutOrientation) {
        super(point, divisionTask, dataSourceExecutor, layoutOrientation);
    }

    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 result) {
        return new OnceNoteVisual(point, result);
    }

    @Override
    public void prexecute() {
    }

    /**
     * Keeps the result given at construction for its whole life; setResult only touches the path
     * of the result passed to it.
     */
    private class OnceNoteVisual extends VerticalLayout implements PointValueVisualRepresentation {
        private final Point point;
        private final DesktopSweepPointV2 result;
        /**
         * Default file path for a result that has none yet, made unique by the creation time in
         * milliseconds and a random identifier.
         */
        private String spreadSheetPath = "/srv/assist/" + new Date().getTime() + "-" + UUID.randomUUID() + ".once";
        /**
         * Kept as a field so the representation's own setEnabled can switch it back on.
         */
        private final Button editButton;

        public OnceNoteVisual(Point point, DesktopSweepPointV2 result) {
            this.point = point;
            this.result = result;
            Label c1 = new Label(point.getName());
            c1.setWidth("100%");
            this.addComponent(c1);
            // The anonymous subclass ignores its argument and always passes true, so no caller can
            // set this button's own enabled flag to false.
            editButton = new Button("Редактировать") {
                @Override
                public void setEnabled(boolean enabled) {
                    super.setEnabled(true);
                }
            };
            this.addComponent(editButton);
            editButton.setWidth("100%");
            // Uses the result captured in the constructor, not one supplied later through
            // setResult.
            editButton.addClickListener((Button.ClickListener & Serializable) event -> {
                String spreadsheet = result.getSpreadSheetPath();
                // Only a missing path is replaced. An existing path is kept, so after the first
                // click every later click opens the same file.
                if (spreadsheet == null) {
                    spreadsheet = spreadSheetPath;
                    result.setSpreadSheetPath(spreadsheet);
                    valueChanged(result);
                }
                // A new OnceNote and a new window are created on every click; nothing from an
                // earlier window is reused.
                OnceNote onceNote = new OnceNote(spreadsheet);
                Button button = new Button("Включить рисование");
                button.addClickListener((Button.ClickListener & Serializable) event1 -> onceNote.setDrawingMode(true));
                Button turnOffDrawing = new Button("Отключить рисование");
                turnOffDrawing.addClickListener((Button.ClickListener & Serializable) event1 -> onceNote.setDrawingMode(false));
                TextField textField = new TextField();
                // Every text change in the field is passed on as the text to enter into the note.
                textField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event12 -> onceNote.setTextToEnter(event12.getText()));
                HorizontalLayout c = new HorizontalLayout(button, turnOffDrawing, textField);
                Window window = new Window("Редактирование", new VerticalLayout(onceNote, c));
                // The window is added to the UI before it is sized. Being full size and modal, it
                // keeps the rest of the page out of reach while editing.
                getUI().addWindow(window);
                window.setSizeFull();
                window.setModal(true);
                // Closing only shows a hint to reload the page; the view itself is not refreshed.
                window.addCloseListener((Window.CloseListener & Serializable) event13 -> Notification.show("Для отображения изменений перезагрузите страницу"));
            });
        }

        /**
         * The representation itself follows the flag, but the edit button is set back to true, so
         * its own flag stays on whatever value is passed.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            editButton.setEnabled(true);
        }

        @Override
        public void attach() {
            super.attach();
        }

        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public DesktopSweepPointV2 getResult() {
            return result;
        }

        /**
         * A null result is ignored. Otherwise the result's path becomes the default for later
         * clicks. A result without a path gets a fresh one made from the current time and a random
         * UUID, and that change is reported.
         */
        @Override
        public void setResult(DesktopSweepPointV2 result) {
            if (result == null) {
                return;
            }
            spreadSheetPath = result.getSpreadSheetPath();
            if (spreadSheetPath == null) {
                spreadSheetPath = "/srv/assist/" + new Date().getTime() + "-" + UUID.randomUUID() + ".once";
                result.setSpreadSheetPath(spreadSheetPath);
                valueChanged(result);
            }
        }
    }
}
