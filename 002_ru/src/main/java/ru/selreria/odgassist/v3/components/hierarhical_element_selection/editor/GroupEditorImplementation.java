/*
 * Edits one DivGroup inside a designer-built form. edit() loads the group, its resource-type
 * properties, its parent and its access roles into the fields. saveClick() writes the fields back
 * and persists the group, the properties and the roles. When a new parent was picked, it also
 * moves the group between parents and updates the shown tree. The formula buttons change the
 * properties' formula list in place, then call saveClick() and redraw the grid, so each formula
 * change is persisted at once. edit() must run before any button click or parent pick, since those
 * read divGroup and resourceDivGroupProperty.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceTypeDivGroupProperties;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.AccessRolePropertiesEditorView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupPointPickUpTreeOpenType;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.designes.GroupEditor;

public class GroupEditorImplementation extends GroupEditor implements ChangedListener {

    private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private final String mustSelectFormula;
    private static final Logger logger = LoggerFactory.getLogger( GroupEditorImplementation.class );

    private final AccessRolePropertiesEditorView accessRolePropertiesEditorView;
    private final TextField formulaToAdd;
    private final Grid formulaListGrid;
    private final GroupedPointSelectorLine groupedPointSelectorLine;

    /**
     * Set only when an accepted parent is picked; it tells saveClick() to re-link the group under
     * its new parent.
     */
    private boolean changedGroup;

    private DivGroupComponentCreator divGroupComponentCreator;
    private DivGroup divGroup;
    private ResourceTypeDivGroupProperties resourceDivGroupProperty;

    /**
     * Reported by isChanged(). Only name, description and parent edits set it; tag, supertype,
     * formula and process-template edits do not.
     */
    private boolean changed;
    /**
     * Optional tree that saveClick() keeps in step when the group moves to another parent; may be
     * null.
     */
    private GroupedPointPickUpTree showedTree;
    /**
     * Parent as loaded by edit(); put back into the picker when a parent pick is rejected.
     */
    private DivGroup parent;
    /**
     * Picker for the default process template; each pick goes into resourceDivGroupProperty and is
     * persisted on the next save.
     */
    private final GroupedPointSelectorLine c1;
    private GroupPointPickUpTreeOpenType openType;
    private ComboBox resourceSupertype = new ComboBox("Надтип ресурса");

    public GroupEditorImplementation() {
        mustSelectFormula = I18nSupport.i18n_str("необходимо.выбрать.формулу");
        name.setNullRepresentation("");
        description.setNullRepresentation("");
        tagsHorizontalLayut.setSpacing(true);
        tags.addItems(DivGroupTagsEnum.values());
        tags.setId("divGroupTagsComboBox");
        // Appends the chosen tag to the comma-separated text unless that text already contains it
        // as a substring. For example, "A" plus B gives "A,B", and empty text plus B gives ",B",
        // whose leading comma is stripped to "B". Clearing the combo box sets the text to "".
        tags.addValueChangeListener((Property.ValueChangeListener & Serializable)valueChangeEvent -> {
            String result = "";
            String oldValue = selectedTags.getValue();
            if(valueChangeEvent.getProperty().getValue() == null){
                result = "";
            } else {
                if (oldValue.contains(valueChangeEvent.getProperty().getValue().toString())) {
                    result = oldValue;
                } else {
                    if (valueChangeEvent.getProperty().getValue() != null) {
                        String valueFromTags = valueChangeEvent.getProperty().getValue().toString();
                        String stringBuilder = oldValue + "," + valueFromTags;
                        result = stringBuilder;
                        if (result.charAt(0) == ',') {
                            result = result.replaceFirst(",", "");
                        }
                    }
                }
            }
            selectedTags.setValue(result);
        });
        selectedTags.setId("divGroupSelectedTagsTextField");
        String errorMessage = "Длина тегов превышает 200 символов";
        // Empty and null values pass; a length over 200 fails.
        selectedTags.addValidator(new StringLengthValidator(errorMessage,0,200,true));
        // Only warns while typing; the value is still kept.
        selectedTags.addTextChangeListener((FieldEvents.TextChangeListener & Serializable)textChangeEvent -> {
            if(!selectedTags.isValid()){
                Notification.show(errorMessage);
            }
        });

        save.addClickListener((Button.ClickListener & Serializable)clickEvent -> saveClick());

        accessRoles.addClickListener((Button.ClickListener & Serializable)clickEvent ->
                clickOnRolesSetup());

        // The name field's parent must be an ordered layout. Each insert at count - 1 goes before
        // the layout's last component, so the added parts appear in insertion order and the
        // design's last component stays at the end.
        AbstractOrderedLayout abstractOrderedLayout = (AbstractOrderedLayout)(name.getParent());

        accessRolePropertiesEditorView = new AccessRolePropertiesEditorView();
        abstractOrderedLayout.addComponent(accessRolePropertiesEditorView,
                abstractOrderedLayout.getComponentCount() - 1);


        formulaListGrid = new Grid();
        abstractOrderedLayout.addComponent(formulaListGrid,
                abstractOrderedLayout.getComponentCount() - 1);

        formulaToAdd = new TextField(I18nSupport.i18n_str("формула.для.ресурсов.группы"));
        Button addFormula = new Button(I18nSupport.i18n_str("добавить"), VaadinIcons.PLUS);
        Button removeFormula = new Button(I18nSupport.i18n_str("удалить"), VaadinIcons.MINUS);
        Button formulaUp = new Button(I18nSupport.i18n_str("вверх"), VaadinIcons.ARROW_UP);
        Button formulaDown = new Button(I18nSupport.i18n_str("вниз"), VaadinIcons.ARROW_DOWN);

       groupedPointSelectorLine = new GroupedPointSelectorLine(I18nSupport.i18n_str("выбор.родительскои.группы"),
                GroupedPointSelectorLine.SelectorType.DIV_GROUP);
        // Rejects picking the group itself or any of its descendants, found by walking up from the
        // picked group. On rejection the picker is reset to the parent loaded by edit().
        groupedPointSelectorLine.addGroupPickListener(g -> {
            DivGroup selectedDivGroup = groupedPointSelectorLine.getDivGroup();
            if(divGroup.equals(selectedDivGroup) || recursionForDivGroup(selectedDivGroup,0)){
                Notification.show(I18nSupport.i18n_str("unable.to.selfset"), Notification.Type.WARNING_MESSAGE);
                groupedPointSelectorLine.setDivGroup(parent);
            } else {
                changedGroup = true;
                changed = true;
            }
        });
        abstractOrderedLayout.addComponent(groupedPointSelectorLine,
                abstractOrderedLayout.getComponentCount() - 1);

        HorizontalLayout c = new HorizontalLayout(formulaToAdd, addFormula, removeFormula, formulaUp, formulaDown);

        c.setComponentAlignment(addFormula, Alignment.BOTTOM_RIGHT);
        c.setComponentAlignment(removeFormula, Alignment.BOTTOM_RIGHT);
        c.setComponentAlignment(formulaUp, Alignment.BOTTOM_RIGHT);
        c.setComponentAlignment(formulaDown, Alignment.BOTTOM_RIGHT);

        resourceSupertype.setWidth("100%");
        resourceSupertype.addItems(ResourceSupertype.values());
        resourceSupertype.setNullSelectionAllowed(false);
        abstractOrderedLayout.addComponent(resourceSupertype,
                abstractOrderedLayout.getComponentCount() - 1);

        abstractOrderedLayout.addComponent(c,
                abstractOrderedLayout.getComponentCount() - 1);

        c1 = new GroupedPointSelectorLine(I18nSupport.i18n_str("стандартный.процесс.приемки.ресурса"),
                GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
        c1.addProcessTemplatePickListener(this::selectResourceProcessTemplate);
        abstractOrderedLayout.addComponent(c1,
                abstractOrderedLayout.getComponentCount() - 1);

        formulaListGrid.setWidth("100%");

        addFormula.addClickListener((Button.ClickListener & Serializable)clickEvent ->
            clickOnAddFormula());
        removeFormula.addClickListener((Button.ClickListener & Serializable)clickEvent ->
           clickOnRemoveFormula());
        formulaUp.addClickListener((Button.ClickListener & Serializable)clickEvent ->
            clickOnFormulaUp());
        formulaDown.addClickListener((Button.ClickListener & Serializable)clickEvent ->
            clickOnFormulaDown());

        formulaToAdd.setMaxLength(220);

        // These listeners also fire when edit() sets the values, which is why edit() clears the
        // flags at its end.
        name.addValueChangeListener((Property.ValueChangeListener & Serializable)i -> changed = true);
        description.addValueChangeListener((Property.ValueChangeListener & Serializable)i -> changed = true);
    }

    /**
     * Changes only the in-memory properties; they are stored by the next saveClick().
     */
    private void selectResourceProcessTemplate(ProcessTemplate processTemplate) {
        if(resourceDivGroupProperty != null ){
            resourceDivGroupProperty.setDefaultProcessTemplate(processTemplate);
        }
    }

    // True if the edited group is an ancestor of the given group (or the depth limit is reached)
    private boolean recursionForDivGroup(DivGroup backupParent, int iteration){
        DivGroup parentDivGroup = DefaultService.getDivisionGroupManagementService().getParentDivGroup(backupParent);
        int i = iteration;
        if(i == 100 ){
            return true;
        } else if(parentDivGroup == null){
            return false;
        } else if (parentDivGroup.equals(divGroup)){
            return true;
        } else {
            ++i;
            return recursionForDivGroup(parentDivGroup, i);
        }
    }


    /**
     * Finds the row by string equality, so with duplicate formulas the first one is moved. The
     * swap is persisted through saveClick() and the grid is then rebuilt.
     */
    private void clickOnFormulaDown() {
        StringWrapper stringWrapper = (StringWrapper) formulaListGrid.getSelectedRow();
        if(stringWrapper == null){
            Notification.show(mustSelectFormula);
        } else {
            List<String> formulasToGenerateAdditionalLines
                    = resourceDivGroupProperty.getFormulasToGenerateAdditionalLines();
            int index = formulasToGenerateAdditionalLines.indexOf(stringWrapper.formula);
            // The last formula cannot move down; this returns without saving.
            if (index == formulasToGenerateAdditionalLines.size() -1) {
               return;
            }
            Collections.swap(formulasToGenerateAdditionalLines, index, index+1);
            saveClick();
            drawFormulaGrid();
        }
    }

    private void clickOnFormulaUp() {
        StringWrapper stringWrapper = (StringWrapper) formulaListGrid.getSelectedRow();
        if(stringWrapper == null){
            Notification.show(mustSelectFormula);
        } else {
            List<String> formulasToGenerateAdditionalLines
                    = resourceDivGroupProperty.getFormulasToGenerateAdditionalLines();
            int index = formulasToGenerateAdditionalLines.indexOf(stringWrapper.formula);
            // The first formula cannot move up; nothing is saved.
            if (index == 0) {
                return;
            }
            Collections.swap(formulasToGenerateAdditionalLines, index, index-1);
            saveClick();
            drawFormulaGrid();
        }
    }


    private void clickOnRemoveFormula() {
       StringWrapper stringWrapper = (StringWrapper) formulaListGrid.getSelectedRow();
       if(stringWrapper == null){
           Notification.show(mustSelectFormula);
       } else {
           // remove(Object) drops only the first equal string, so one of several duplicates is
           // removed.
           resourceDivGroupProperty.getFormulasToGenerateAdditionalLines().remove(stringWrapper.formula);
           saveClick();
           drawFormulaGrid();
       }
    }

    private void clickOnAddFormula() {
        // The text stays in the field after adding, so another click adds the same formula again.
        if(formulaToAdd.isEmpty()){
            Notification.show(I18nSupport.i18n_str("введите.информацию"));
        }else {
            resourceDivGroupProperty.getFormulasToGenerateAdditionalLines().add(formulaToAdd.getValue());
            saveClick();
            drawFormulaGrid();
        }
    }

    /**
     * Does nothing until a creator is set; otherwise shows the creator's component for the current
     * group in a window at 90% of the page.
     */
    private void clickOnRolesSetup(){
        if(divGroupComponentCreator != null){
            Window window = new Window(I18nSupport.i18n_str("настроика.роли.доступа"),
                    divGroupComponentCreator.generate(divGroup));
            window.setWidth("90%");
            window.setHeight("90%");
            getUI().addWindow(window);
        }
    }

    /**
     * Copies the fields into divGroup, then saves the group, its properties and the role settings
     * in that order. These are also the saves that the formula buttons trigger.
     */
    private void saveClick() {
        divGroup.setName(name.getValue());
        divGroup.setDescription(description.getValue());
        divGroup.setTags(selectedTags.getValue());
        divGroup.setResourceSupertype((ResourceSupertype) resourceSupertype.getValue());

        DefaultService.getDivisionGroupManagementService().save(divGroup);
        DefaultService.getResourceManagementService().save(resourceDivGroupProperty);
        accessRolePropertiesEditorView.save();

        if (changedGroup) {
            // Compares against the parent stored by the service, not the one loaded into the
            // field.
            DivGroup originalParent = DefaultService.getDivisionGroupManagementService().getParentDivGroup(divGroup);
            DivGroup newParent = groupedPointSelectorLine.getDivGroup();

            if ((originalParent != null) || (newParent != null)) {
                // Example cases: stored X and picked Y detaches the group from X and adds it to Y.
                // Stored null and picked Y only adds it to Y. Stored X and picked null only
                // detaches it from X. Equal parents change nothing.
                if (originalParent == null || !originalParent.equals(newParent)) {
                    if (originalParent != null) {
                        originalParent.getGroups().remove(divGroup);
                        DefaultService.getDivisionGroupManagementService().save(originalParent);
                    }
                    if (newParent != null) {
                        newParent.addAsChild(divGroup);
                        DefaultService.getDivisionGroupManagementService().save(newParent);
                        // If the new parent is in the shown tree, the node is moved under it;
                        // otherwise the node is dropped from the tree.
                        if (showedTree != null) {
                            if (showedTree.containsId(newParent)) {
                                showedTree.setParent(divGroup, newParent);
                            } else {
                                showedTree.removeItem(divGroup);
                            }
                        }
                    }
                }
            }
        }
        // Clearing both flags here also commits pending name and description edits whenever a
        // formula button saves.
        changed = false;
        changedGroup = false;
        Notification.show(I18nSupport.i18n_str("успешно.сохранено"));
    }

    /**
     * A group without an id is used as given, with fresh properties. A stored group is reloaded by
     * id, and its properties are found or created.
     */
    public void edit(DivGroup g) {
        if (g.getId() == null) {
            divGroup = g;
            resourceDivGroupProperty = new ResourceTypeDivGroupProperties();
            resourceDivGroupProperty.setDivGroup(divGroup);


        } else {
            divGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(g.getId());

            resourceDivGroupProperty = DefaultService.getResourceManagementService().findResourceTypePropertiesByDivGroup(divGroup);
            if (resourceDivGroupProperty == null) {
                resourceDivGroupProperty = new ResourceTypeDivGroupProperties();
                resourceDivGroupProperty.setDivGroup(divGroup);
            }
        }
        if(resourceDivGroupProperty != null){
            c1.setProcessTemplate(resourceDivGroupProperty.getDefaultProcessTemplate());
        }


        name.setValue(divGroup.getName());
        description.setValue(divGroup.getDescription());
        resourceSupertype.setValue(divGroup.getResourceSupertype());
        // Null tags clear the field, so no value from an earlier edit() remains.
        if(divGroup.getTags() != null){
            selectedTags.setValue(divGroup.getTags());
        } else {
            selectedTags.setValue("");
        }

        // The parent is looked up for the passed group g, not for the reloaded copy.
        parent = DefaultService.getDivisionGroupManagementService().getParentDivGroup(g);
        groupedPointSelectorLine.setDivGroup(parent);

        if (g.getId() != null) {
            // The id field is read-only, so it is unlocked only long enough to set the value.
            idField.setReadOnly(false);
            idField.setValue(String.valueOf(g.getId()));
            idField.setReadOnly(true);
        }


       accessRolePropertiesEditorView.edit(g);
        drawFormulaGrid();

        // Resets the flags, because the setValue calls above fired the change listeners.
        changed = false;
        changedGroup = false;
    }

    /**
     * Wraps each string so the bean container shows one "formula" column through getFormula(). A
     * new container replaces the grid's data on each call.
     */
    private void drawFormulaGrid(){

        List<StringWrapper> elements = resourceDivGroupProperty.getFormulasToGenerateAdditionalLines().stream()
                .map(element -> new StringWrapper(element)).collect(Collectors.toList());

        formulaListGrid.setContainerDataSource(new BeanItemContainer(StringWrapper.class, elements));

    }


    @Override
    public boolean isChanged() {
        return changed;
    }

    public void setShowedTree(GroupedPointPickUpTree showedTree) {
        this.showedTree = showedTree;
    }

    public void setDivGroupComponentCreator(DivGroupComponentCreator divGroupComponentCreator) {
        this.divGroupComponentCreator = divGroupComponentCreator;
    }

    /**
     * METHODOLOGY and PRODUCTION_CARDS hide the parent picker. Other values leave its visibility
     * as it is. The stored type is not read elsewhere here.
     */
    public void setOpenType(GroupPointPickUpTreeOpenType openType) {
        this.openType = openType;
        if(openType != null){
            if (( openType == GroupPointPickUpTreeOpenType.METHODOLOGY ||
                    openType == GroupPointPickUpTreeOpenType.PRODUCTION_CARDS)){
                if(groupedPointSelectorLine != null) {
                    groupedPointSelectorLine.setVisible(false);
                }
            }
        }
    }

    /**
     * Supplies the content of the access-role window opened by the roles button.
     */
    public interface DivGroupComponentCreator{
        Component generate(DivGroup group);
    }

    /**
     * Grid row bean for one formula string; only this class can create it.
     */
    public static class StringWrapper{
        public final String formula;

        private StringWrapper(String formula){
            this.formula = formula;
        }

        public  String getFormula(){
            return formula;
        }

    }
}
