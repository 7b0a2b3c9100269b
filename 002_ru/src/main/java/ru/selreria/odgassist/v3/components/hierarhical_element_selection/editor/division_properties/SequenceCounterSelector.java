/*
 * Lets the user choose a sequence counter for a point and create new named counters in a
 * collapsible editor. prepareLayout finds the counter already joined to the point, or a fresh
 * unsaved one, and selects it in a combo of all named counters. It then fills the editor fields
 * from that counter through prepareEditorLayout. The current combo choice is tracked in
 * sequenceCounter and read through getSequenceCounter; the editor writes to neither that field nor
 * the point. saveEvent stores a new counter built from the editor fields when its name is not
 * taken.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.SequenceCounter;
import ru.selreria.odgassist.model.SequenceCounterPointJoint;
import ru.selreria.odgassist.model.SequenceCounterReset;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.SequenceCounterPointJointRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.SequenceCounterRepository;

public class SequenceCounterSelector extends VerticalLayout {

    private static final Logger logger = LoggerFactory.getLogger(SequenceCounterSelector.class);

    private Point point;

    private final Button showEditorButton = new Button(I18nSupport.i18n_str("открыть.редактор.счетчиков"));
    private final ComboBox sequenceCountersComboBox = new ComboBox(I18nSupport.i18n_str("выберите.счетчик"));
    private final TextField sequenceCounterNameTextField = new TextField(I18nSupport.i18n_str("имя.счетчика"));
    private final TextField sequenceCounterValueTextField = new TextField(I18nSupport.i18n_str("значение.счетчика"));
    private final ComboBox sequenceCounterResetType = new ComboBox(I18nSupport.i18n_str("способ.обнуления"));
    private final DateField lastResetDate = new DateField(I18nSupport.i18n_str("дата.следующего.сброса.счетчика"));
    private final Button saveSequenceCounterButton = new Button(I18nSupport.i18n_str("создать.новый.счетчик"));
    private final VerticalLayout verticalLayoutForEditor = new VerticalLayout();
    /**
     * Combo choice as last seen by the value listener; null when the combo has no value.
     */
    private SequenceCounter sequenceCounter;
    /**
     * Counter linked to the point when the layout was built; the editor fields are filled from it.
     */
    private SequenceCounter sequenceCounterToPoint;

    public SequenceCounterSelector(Point point) {
        this.point = point;
        prepareLayout();
    }


    private void prepareLayout() {
        final SequenceCounterPointJointRepository sequenceCounterPointJointRepository = DefaultService.getApplicationContext().getBean(SequenceCounterPointJointRepository.class);

        // With several joints the one with the lowest id wins: joints with ids 7 and 3 yield the
        // counter of joint 3. The repository is queried twice, once to test and once to sort.
        if (!sequenceCounterPointJointRepository.findByPoint(point).isEmpty()) {
            sequenceCounterToPoint = sequenceCounterPointJointRepository.findByPoint(point).stream()
                    .sorted(Comparator.comparingLong(SequenceCounterPointJoint::getId))
                    .collect(Collectors.toList())
                    .get(0)
                    .getSequenceCounter();
        } else {
            // A point with no joint gets a new SequenceCounter, so the editor fields start from a
            // blank counter.
            sequenceCounterToPoint = new SequenceCounter();
        }

        sequenceCountersComboBox.setId("sequenceCountersComboBox");
        final SequenceCounterRepository sequenceCounterRepository = DefaultService.getApplicationContext().getBean(SequenceCounterRepository.class);
        final List<SequenceCounter> sequenceCounters = sequenceCounterRepository.findAll();
        if (sequenceCounters != null) {
            // Counters without a name are left out of the combo.
            final List<SequenceCounter> collect = sequenceCounters.stream().filter(counter -> counter.getName() != null).collect(Collectors.toList());
            sequenceCountersComboBox.addItems(collect);
        }
        sequenceCountersComboBox.select(sequenceCounterToPoint);
        // This runs before the listener is added, so the shown choice is copied to sequenceCounter
        // by hand.
        sequenceCountersComboBox.setValue(sequenceCounterToPoint);
        sequenceCounter = (SequenceCounter) sequenceCountersComboBox.getValue();
        sequenceCountersComboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            sequenceCounter = (SequenceCounter) valueChangeEvent.getProperty().getValue();
        });
        // The reset combo has no items yet here; prepareEditorLayout adds them and selects the
        // same value again.
        sequenceCounterResetType.setValue(sequenceCounterToPoint.getSequenceCounterReset());

        showEditorButton.setId("showEditorButtonSequenceCounterSelector");
        showEditorButton.setDescription(I18nSupport.i18n_str("открыть.редактор.счетчиков"));

        final HorizontalLayout selectorAndShowEditorButton = new HorizontalLayout();
        selectorAndShowEditorButton.setSizeFull();
        selectorAndShowEditorButton.addComponents(sequenceCountersComboBox, showEditorButton);
        selectorAndShowEditorButton.setComponentAlignment(showEditorButton, Alignment.BOTTOM_RIGHT);
        setWith100Percent(selectorAndShowEditorButton);
        // Placed first so the selector row sits above the editor, which is added later by
        // addComponent.
        addComponentAsFirst(selectorAndShowEditorButton);
        // Toggles the editor and swaps the caption key, so the caption names the action the next
        // click performs.
        showEditorButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (verticalLayoutForEditor.isVisible()) {
                verticalLayoutForEditor.setVisible(false);
                showEditorButton.setCaption(I18nSupport.i18n_str("открыть.редактор.счетчиков"));
            } else {
                verticalLayoutForEditor.setVisible(true);
                showEditorButton.setCaption(I18nSupport.i18n_str("скрыть.редактор.счетчиков"));
            }
        });


        prepareEditorLayout(sequenceCounterToPoint);

        verticalLayoutForEditor.addComponents(
                sequenceCounterNameTextField,
                sequenceCounterResetType,
                sequenceCounterValueTextField,
                lastResetDate,
                saveSequenceCounterButton
        );


        addComponent(verticalLayoutForEditor);
        verticalLayoutForEditor.setWidth(100, Sizeable.Unit.PERCENTAGE);
        verticalLayoutForEditor.setSpacing(true);

        // The editor starts hidden, which matches the button's initial caption key.
        verticalLayoutForEditor.setVisible(false);

        setSpacing(true);
        setWidth("100%");
        setWith100Percent(verticalLayoutForEditor);
        setWith100Percent(this);
    }

    /**
     * Must run once per instance, since each call adds another click listener to the save button.
     */
    private void prepareEditorLayout( SequenceCounter sequenceCounterToPoint) {
        sequenceCounterNameTextField.setId("sequenceCounterNameTextField");
        sequenceCounterNameTextField.setValue(sequenceCounterToPoint.getName());

        sequenceCounterResetType.setId("sequenceCounterResetType");
        sequenceCounterResetType.addItems(SequenceCounterReset.values());
        sequenceCounterResetType.select(sequenceCounterToPoint.getSequenceCounterReset());

        sequenceCounterValueTextField.setId("sequenceCounterValueTextField");
        // The count is shown as text and parsed back with Long.valueOf on save.
        sequenceCounterValueTextField.setValue(String.valueOf(sequenceCounterToPoint.getCount()));

        lastResetDate.setId("lastResetDate");
        lastResetDate.setValue(sequenceCounterToPoint.getLastResetDate());

        saveSequenceCounterButton.setId("saveSequenceCounterButton");
        saveSequenceCounterButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveEvent());
    }

    /**
     * Sets each direct child to full width; nested children are not touched, hence one call per
     * layout.
     */
    private void setWith100Percent(AbstractOrderedLayout layout) {
        for (int i = 0; i < layout.getComponentCount(); i++) {
            layout.getComponent(i).setWidth("100%");
        }
    }

    public SequenceCounter getSequenceCounter() {
        return sequenceCounter;
    }

    private void saveEvent() {
        try {
            final SequenceCounterRepository sequenceCounterRepository = DefaultService.getApplicationContext().getBean(SequenceCounterRepository.class);
            // The lookup uses the text as typed while the stored name is trimmed, so "  Main " is
            // checked as "  Main " and saved as "Main".
            if (sequenceCounterRepository.findByName(sequenceCounterNameTextField.getValue()).isEmpty()) {
                final SequenceCounter sequenceCounterNew = new SequenceCounter();
                sequenceCounterNew.setName(sequenceCounterNameTextField.getValue().trim());
                sequenceCounterNew.setLastResetDate(lastResetDate.getValue());
                // Non-numeric text makes Long.valueOf throw; the catch below logs it, and the user
                // sees no notification.
                sequenceCounterNew.setCounter(Long.valueOf(sequenceCounterValueTextField.getValue()));
                sequenceCounterNew.setSequenceCounterReset((SequenceCounterReset) sequenceCounterResetType.getValue());
                // Only the new counter is persisted: it is not joined to the point, not selected,
                // and not added to the combo.
                DefaultService.getPointManagementService().save(sequenceCounterNew);
            } else {
                Notification.show("Счетчик с таким именем уже есть");
            }
        } catch (Exception ex) {
            logger.error("error during save SequenceCounter", ex);
        }
    }

}
