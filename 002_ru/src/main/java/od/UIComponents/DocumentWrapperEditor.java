/*
 * Vaadin form for the name and work group of a DocumentWrapper. edit loads a wrapper into the
 * fields, and save writes the fields back and stores the wrapper. The remove button marks the
 * loaded wrapper deleted and stores it at once. Until edit is called, save and remove do nothing.
 */
package od.UIComponents;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Comparator;
import java.util.stream.Collectors;

import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.WorkGroup;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.WorkGroupRepository;

/**
 * Editor of a controlled document (its name and work group), with a button that marks it removed.
 */
public class DocumentWrapperEditor extends CustomComponent {

    private final DocWrapperRepository docWrapperRepository;
    private final TextField rootDocName = new TextField("Название документа");
    private final ComboBox workGroup = new ComboBox("Группа");
    private final Button remove = new Button("Удалить документ");
    private final FormLayout layout = new FormLayout(rootDocName, workGroup, remove);

    private DocumentWrapper documentWrapper;

    public DocumentWrapperEditor(WorkGroupRepository workGroupRepository, DocRepository docRepository,
                                 DocWrapperRepository docWrapperRepository) {
        this.docWrapperRepository = docWrapperRepository;
        // All work groups are loaded once, at construction, and sorted by their toString text.
        workGroup.addItems(workGroupRepository.findAll().stream()
                .sorted(Comparator.comparing(WorkGroup::toString))
                .collect(Collectors.toList()));
        rootDocName.setWidth("100%");
        workGroup.setWidth("100%");
        // Stores the wrapper with deleted set but without copying the form fields, so unsaved name
        // or group edits are not written by this button.
        remove.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (documentWrapper != null) {
                documentWrapper.setDeleted(true);
                docWrapperRepository.save(documentWrapper);
                Notification.show("Документ удалён");
            }
        });
        layout.setMargin(true);
        setCompositionRoot(layout);
    }

    public void edit(DocumentWrapper documentWrapper) {
        this.documentWrapper = documentWrapper;
        rootDocName.setValue(documentWrapper.getRootDocName() == null ? "" : documentWrapper.getRootDocName());
        // A work group missing from the loaded list is added first, so the current value can be
        // selected.
        if (documentWrapper.getWorkGroup() != null && !workGroup.containsId(documentWrapper.getWorkGroup())) {
            workGroup.addItem(documentWrapper.getWorkGroup());
        }
        workGroup.setValue(documentWrapper.getWorkGroup());
    }

    public void save() {
        if (documentWrapper == null) {
            return;
        }
        documentWrapper.setRootDocName(rootDocName.getValue());
        // An empty group selection stores null.
        documentWrapper.setWorkGroup((WorkGroup) workGroup.getValue());
        docWrapperRepository.save(documentWrapper);
    }

    /**
     * Returns the current selection even if it has not been saved yet, or null when nothing is
     * chosen.
     */
    public WorkGroup getSelectedWorkGroup() {
        return (WorkGroup) workGroup.getValue();
    }

    /**
     * Hides only the button, and its click logic stays attached.
     */
    public void hideRemoveButton() {
        remove.setVisible(false);
    }
}
