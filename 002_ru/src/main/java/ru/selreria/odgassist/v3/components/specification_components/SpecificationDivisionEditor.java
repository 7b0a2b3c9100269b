/*
 * Builds a Vaadin panel for editing one DivisionReferences entry of a specification: a path label
 * for the division, a set of bound fields, editors for division metadata, and editors for the
 * reference values of individual points. The constructor builds everything and binds the member
 * fields to the bean unbuffered, so edits go straight into the DivisionReferences object. save()
 * drops metadata the service can no longer find, persists the bean and then saves each point
 * editor. The two-argument constructor also enables removal from a specification version, after
 * which save() does nothing; setEnabled switches visibility and editor modes.
 */
package ru.selreria.odgassist.v3.components.specification_components;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.server.Page;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import static ru.od.I18nSupport.i18n_str;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.view.administrator.DivisionMetadataEditor;

public class SpecificationDivisionEditor extends Panel {
    private final VerticalLayout verticalLayout;
    /**
     * Starts from the bean's used value; at the end of the constructor it is bound by field name
     * to the bean.
     */
    private final CheckBox used = new CheckBox(i18n_str("используется.в.данно\u0438.спецификации"));
    private final TextField pseudoname = new TextField(i18n_str("псевдоним"));
    private final ComboBox masterUserRole = new ComboBox(i18n_str("роль.по.умолчанию"));

    /**
     * Point editors in the order they were added; the open/hide button toggles them and save()
     * saves each of them.
     */
    private final List<SpecificationPointEditor> editorsList = new ArrayList<>();
    private final DivisionReferences divisionReferences;
    private final Button addButton;
    private final Button removeFromSpecification;
    private final Label divisionName;
    /**
     * Holds only the editors built from metadata that already existed at construction; editors
     * created by addButton are not put here, so setEnabled does not switch their mode.
     */
    private final ArrayList<DivisionMetadataEditor> metadataEditors;
    /**
     * Stays null with the one-argument constructor; the remove button is then never shown, and
     * deleteFromSpecification relies on this field being non-null.
     */
    private SpecificationVersion specificationVersion = null;
    /**
     * Set only by deleteFromSpecification; once true, save() returns immediately.
     */
    private boolean removed = false;

    private final TextField orderInSpecification = new TextField("Порядковый номер для отчета");

    public SpecificationDivisionEditor(DivisionReferences divisionReferences,
                                       SpecificationVersion specificationVersion) {
        // The delegated constructor hides removeFromSpecification, so the button appears only when
        // a version is supplied.
        this(divisionReferences);
        this.specificationVersion = specificationVersion;
        if (specificationVersion != null) {
            removeFromSpecification.setVisible(true);
        }

    }

    public SpecificationDivisionEditor(DivisionReferences divisionReferences) {
        Label nameLb = new Label(i18n_str("список.параметров"));
        this.pseudoname.setMaxLength(200);
        this.divisionReferences = divisionReferences;
        this.used.setValue((divisionReferences.getUsed()));
        VerticalLayout metadataLayoutVertical = new VerticalLayout();
        String content;
        Division division = divisionReferences.getDivision();
        if (division == null) {
            content = i18n_str("не.выбрана.методика.для.данного.элемента");
        } else {
            DivGroup group = division.getDivGroup();
            // Produces "name/group/parent/.../" by walking up through the group service until no
            // parent is left, then cuts at the last '/' to drop the trailing one. For example,
            // division A in group G under P gives "A/G/P/", which becomes "A/G/P"; with no group,
            // "A/" becomes "A".
            StringBuilder buffer = new StringBuilder();
            buffer.append(division.getName());
            buffer.append("/");
            while (group != null) {
                buffer.append(group);
                buffer.append("/");
                group = DefaultService.getDivisionGroupManagementService().getParentDivGroup(group);

            }
            content = buffer.toString().substring(0, buffer.toString().lastIndexOf("/"));
        }
        this.divisionName = new Label(content);
        this.divisionName.addStyleName("h3");
        masterUserRole.addItems(DefaultService.getMasterUserManagementService().getMasterUserRoles());
        // The new metadata gets order equal to the current list size, so it sorts last (with 3
        // existing entries its order is 3). It is saved through the service before it is added to
        // the bean's list and handed to its editor.
        this.addButton = new Button(i18n_str("добавить.метаданные"), (Button.ClickListener & Serializable) event -> {
            DivisionMetadataEditor metadataEditor = new DivisionMetadataEditor();
            List<DivisionMetadata> divisionMetadatas = divisionReferences.getDivisionMetadatas();
            metadataLayoutVertical.addComponent(metadataEditor.getPanel());
            DivisionMetadata divisionMetadata = new DivisionMetadata();
            divisionMetadata.setShowInReport(true);
            divisionMetadata.setOrder(divisionMetadatas.size());
            DefaultService.getDivisionManagementService().save(divisionMetadata);
            divisionMetadatas.add(divisionMetadata);
            metadataEditor.setDivisionMetadata(divisionMetadata, divisionReferences.getDivision());
            metadataEditor.setDivisionReferences(divisionReferences);

        });
        // deleteFromSpecification runs only when the user confirms in the window; the division is
        // passed as the format argument of the message.
        this.removeFromSpecification = new Button(i18n_str("удалить.из.спецификации"), (Button.ClickListener & Serializable) event -> {
            ConfirmWindow confirmWindow = new ConfirmWindow(String.format(i18n_str("вы.уверены.что.хотите.удалить.элемент.s.из.спецификации") + i18n_str("изменения.в.спецификации.будут.сохранены"), divisionReferences.getDivision()), (Button.ClickListener & Serializable) clickEvent -> deleteFromSpecification());
            this.getUI().addWindow(confirmWindow);
        });

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);
        horizontalLayout.addComponents(this.used, this.orderInSpecification);
        horizontalLayout.setComponentAlignment(used, Alignment.MIDDLE_LEFT);
        horizontalLayout.setWidth("100%");

        verticalLayout = new VerticalLayout(this.divisionName, this.pseudoname,
                horizontalLayout,
                this.masterUserRole, metadataLayoutVertical,
                new HorizontalLayout(this.removeFromSpecification, this.addButton), nameLb);
        nameLb.setVisible(false);
        verticalLayout.setWidth("100%");
        // Hidden by default; the two-argument constructor shows it again after this constructor
        // returns.
        removeFromSpecification.setVisible(false);
        metadataEditors = new ArrayList<>();
        metadataLayoutVertical.setWidth("100%");
        // Sorts a copy by getOrder, so the display follows the stored order while the bean's own
        // list keeps its order.
        for (DivisionMetadata divisionMetadata : divisionReferences.getDivisionMetadatas().stream().sorted(Comparator.comparingInt(DivisionMetadata::getOrder)).collect(Collectors.toList())) {
            DivisionMetadataEditor divisionMetadataEditor = new DivisionMetadataEditor();
            divisionMetadataEditor.setDivisionMetadata(divisionMetadata, divisionReferences.getDivision());
            divisionMetadataEditor.setDivisionReferences(divisionReferences);
            divisionMetadataEditor.setEditableMode();
            metadataLayoutVertical.addComponent(divisionMetadataEditor.getPanel());
            metadataEditors.add(divisionMetadataEditor);
        }
        String openCaption = "Открыть";
        Button openParametersButton = new Button(openCaption);
        openParametersButton.setId("openParametersButton");
        // Flips the caption between the two texts and each point editor's visibility on its own;
        // the editors stay in step only while they all share the same starting visibility.
        openParametersButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (openParametersButton.getCaption().equals(openCaption)) {
                openParametersButton.setCaption("Скрыть");
            } else {
                openParametersButton.setCaption(openCaption);
            }
            for (SpecificationPointEditor editor : editorsList) {
                editor.setVisible(!editor.isVisible());
            }

        });
        this.verticalLayout.addComponent(openParametersButton);
        // Sorts by the point's order within the division; a ReferenceValue with no point gets no
        // editor (SpecificationPointEditor needs the point) and is left as stored.
        List<? extends ReferenceValue> sortedList = divisionReferences.getReferenceValue().stream().filter(o -> o.getPoint() != null).sorted(Comparator.comparing(o -> o.getPoint().getOrderInDivision())).collect(Collectors.toList());
        // An editor is made when used is exactly TRUE (null counts as unused) or when the point
        // carries the "specification" tag.
        for (ReferenceValue referenceValue : sortedList) {
            if (Boolean.TRUE.equals(referenceValue.getUsed())) {
                addEditorInLayout(referenceValue);
            }
            else if (referenceValue.getPoint() != null && referenceValue.getPoint().getTags() != null && referenceValue.getPoint().getTags().contains("specification")){
                addEditorInLayout(referenceValue);
            }
        }
        // Hides only the editors made so far; the fallback editors added below come after this
        // loop and start visible.
        for (SpecificationPointEditor editor : editorsList) {
            editor.setVisible(false);
        }

        // Fallback: if no value qualified, every value that has a point gets an editor, so a
        // division with no tagged or used points still shows all of its fields.
        if (editorsList.isEmpty()) {
            Notification mes = new Notification(i18n_str("нет.поле\u0438.помеченных.как.поля.для.спецификации.для")
                    + divisionReferences.getDivision() +
                    i18n_str("будут.отображены.все.доступные.поля.методики"));
            mes.setDelayMsec(3000);
            // Page.getCurrent() can be null outside a request, and then the notification is
            // skipped.
            if (Page.getCurrent() != null) {
                mes.show(Page.getCurrent());
            }
            for (ReferenceValue referenceValue : sortedList) {
                addEditorInLayout(referenceValue);
            }
        }

        nameLb.setVisible(true);
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);

        setContent(verticalLayout);
        // Widens only the children present at this moment.
        verticalLayout.forEach(el -> el.setWidth("100%"));
        // Binds member fields whose names match bean properties, unbuffered, so field changes
        // write into divisionReferences at once.
        BeanFieldGroup.bindFieldsUnbuffered(divisionReferences, this);
    }

    private void deleteFromSpecification() {
        // Detaches the entry from the version, then empties it, and saves the version before the
        // bean. setVisible(false) hides the panel, and removed blocks any later save().
        specificationVersion.getDivisionReferences().remove(divisionReferences);
        divisionReferences.setDivision(null);
        divisionReferences.getReferenceValue().clear();
        divisionReferences.getDivisionMetadatas().clear();
        divisionReferences.setUsed(false);
        DefaultService.getDivisionManagementService().save(specificationVersion);
        DefaultService.getDivisionManagementService().save(divisionReferences);
        removed = true;
        Notification.show(i18n_str("успешно.удалено"));
        this.setVisible(false);
    }

    private void addEditorInLayout(ReferenceValue referenceValue) {
        // Appends to both the list and the layout, so the order on screen follows the order of the
        // calls.
        SpecificationPointEditor specificationPointEditor = new SpecificationPointEditor(referenceValue);
        editorsList.add(specificationPointEditor);
        verticalLayout.addComponent(specificationPointEditor);
    }

    public void save() {
        if (removed) {
            return;
        }
        //deleting parameters removed by user
        for (DivisionMetadata divisionMetadata : new ArrayList<>(this.divisionReferences.getDivisionMetadatas())) {
            if (DefaultService.getDivisionManagementService().findDivisionMetadata(divisionMetadata.getId()) == null) {
                this.divisionReferences.getDivisionMetadatas().remove(divisionMetadata);
            }
        }
        DefaultService.getDivisionManagementService().save(this.divisionReferences);
        // Point editors are saved after the bean itself.
        editorsList.forEach(editor -> {
            editor.save();
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Treats a null used as false. For an unused entry the whole panel is shown or hidden; for
        // a used one only the checkbox is, and the panel stays visible. super.setEnabled is never
        // called, so the panel's own enabled state does not change.
        Boolean used = this.divisionReferences.getUsed();
        used = used == null ? false : used;
        if (!used) {
            this.setVisible(enabled);
        } else {
            this.used.setVisible(enabled);
        }
        this.addButton.setVisible(enabled);
        this.divisionName.setVisible(enabled);
        this.pseudoname.setVisible(enabled);
        // Read-only mode when disabled, editable mode when enabled; this applies only to the
        // editors listed in metadataEditors.
        for (DivisionMetadataEditor metadataEditor : this.metadataEditors) {
            if (!enabled) {
                metadataEditor.setViewOnly();
            } else {
                metadataEditor.setEditableMode();
            }
        }

        this.masterUserRole.setVisible(enabled);
        editorsList.forEach(edi -> edi.setEnabled(enabled));
    }
}
