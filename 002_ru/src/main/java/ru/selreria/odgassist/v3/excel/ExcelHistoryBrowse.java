/*
 * Lists the saved versions of one Excel reference in a grid, oldest first, with the name, creation
 * date and user columns. Clicking a row opens that version in a read-only ExcelEditor in the
 * second panel of the split view. The grid is built on attach from the reference's history list.
 */
package ru.selreria.odgassist.v3.excel;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.ExcelReference;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;

public class ExcelHistoryBrowse extends BaseBrowse implements BaseBrowseInterface {

    private ExcelReference excelReference;

    public ExcelHistoryBrowse(ExcelReference excelReference) {
        this.excelReference = excelReference;
    }

    @Override
    public void prepareGrid() {
        setGridId("divisionTaskAssignationHistoryBrowseGrid");

        // Sorted by creation date in ascending order; the map keys are ExcelReference property
        // names used as grid columns, and the values are their translated headers.
        List<ExcelReference> historyList = excelReference.getHistory().stream().sorted(Comparator.comparing(ExcelReference::getCreationDate)).collect(Collectors.toList());
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("name", I18nSupport.i18n_str("str_name"));
        columnAndTranslation.put("creationDate", I18nSupport.i18n_str("date"));
        columnAndTranslation.put("masterUser", I18nSupport.i18n_str("user"));
        setUpGrid(ExcelReference.class, historyList, columnAndTranslation);
    }

    /**
     * No editor window is used here; rows are opened by the selection listener set up in attach.
     */
    @Override
    public void showEditorWindow(Object obj) {

    }

    @Override
    public void attach() {
        // Hidden before super.attach so the base layout is built without its buttons.
        super.setButtonsLayoutVisible(false);
        super.attach();
        prepareGrid();
        setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) selectionEvent -> {
            if (selectionEvent.getItemId() != null) {
                ExcelReference selectionEventItemId = (ExcelReference) selectionEvent.getItemId();
                ExcelEditor excelEditor = new ExcelEditor(selectionEventItemId);
                // View mode is set before setSecondComponent attaches the editor, which keeps a
                // viewed version from saving on edit or showing its own history button.
                excelEditor.setViewMode(true);
                setSecondComponent(excelEditor);
            }
        });

        setSplitPosition(50, Sizeable.Unit.PERCENTAGE);
    }

    @Override
    public void detach() {
        super.detach();
    }
}
