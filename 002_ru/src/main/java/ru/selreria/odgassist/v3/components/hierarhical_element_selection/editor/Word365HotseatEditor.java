/*
 * Lets a user view, add and edit Word365Hotseat records in an editable grid inside a UI-scoped
 * panel. The constructor loads every record into the in-memory list `current`, builds a
 * four-column grid above an add button, and each redraw wraps `current` in a new
 * BeanItemContainer. Each attach reloads the list from the repository and redraws. Clicking a grid
 * row and detaching both write back those records that have both a share link and a local path.
 * The grid editor is buffered, so edits reach the beans in `current` only once the user commits
 * them in the editor.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.print_control.entity.Word365Hotseat;
import ru.od.print_control.repository.Word365HotseatRepository;

@UIScope
@SpringComponent
public class Word365HotseatEditor extends Panel {
    private Grid content;
    /**
     * Backs the grid; attach replaces it with a new list, so a reference taken earlier from
     * getCurrent stops tracking the grid.
     */
    private List<Word365Hotseat> current;

    /**
     * Returns the live list, not a copy.
     */
    public List<Word365Hotseat> getCurrent() {
        return current;
    }

    public final Word365HotseatRepository word365HotseatRepository;

    @Autowired
    public Word365HotseatEditor(Word365HotseatRepository word365HotseatRepository) {
        this.word365HotseatRepository = word365HotseatRepository;
        // Copied into an ArrayList so that current.add in the add button works whatever list type
        // findAll returns.
        current = new ArrayList<>(word365HotseatRepository.findAll());
        content = new Grid();
        content.setColumns("fullLocalHardDrivePath", "shareLink", "readOnlyShareLink", "processInstance");
        content.setSizeFull();
        this.setSizeFull();
        // The blank record is saved before it is appended, so it exists in the repository even
        // though saveResults later skips it while its link and path are null.
        Button add = new Button("Добавить", (Button.ClickListener & Serializable) clickEvent -> {
            Word365Hotseat e = new Word365Hotseat();
            word365HotseatRepository.save(e);
            current.add(e);
            drawGrid();
        });
        // This local layout shadows the grid field of the same name, so this.content from here on
        // always means the grid.
        VerticalLayout content = new VerticalLayout(this.content, add);
        content.setSizeFull();
        content.setExpandRatio(this.content, 1);
        this.setContent(content);
        drawGrid();
        this.content.setEditorEnabled(true);
        this.content.setEditorBuffered(true);
        // Every row click persists the list through saveResults, whatever row was clicked.
        this.content.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            saveResults();
        });
    }

    @Override
    public void attach() {
        super.attach();
        // Reloads on every attach so records changed elsewhere since the last visit appear; the
        // previous list object is discarded.
        current = new ArrayList<>(word365HotseatRepository.findAll());
        drawGrid();
    }
    public void drawGrid() {
        // A new container is built on each call, so rows added to `current` show only after this
        // runs.
        content.setContainerDataSource(new BeanItemContainer(Word365Hotseat.class, current));
    }

    @Override
    public void detach() {
        super.detach();
        saveResults();
    }

    public void saveResults() {
        // Example: a record with a share link but a null local path is skipped; if no record
        // passes both filters, save receives an empty list.
        word365HotseatRepository.save(current.stream().filter(hotseat -> hotseat.getShareLink() != null)
                .filter(hotseat -> hotseat.getFullLocalHardDrivePath() != null).collect(Collectors.toList()));
    }

    @Override
    public String toString() {
        return "Регистрация интеграции с OneDrive";
    }
}
