/*
 * Builds an editable panel for one reference value of a point inside a specification, and writes
 * the user's edits back through the division management service. The constructor lays out the
 * fields. What it shows depends on the point type: a FLOAT point gets a four-value range, a
 * SINGLE_SELECTION point gets a combo box of parameters, and any other type gets a notice instead.
 * The constructor then loads the current values into the fields. save() copies the fields back
 * into the same ReferenceValue and persists it. setEnabled() switches the panel between viewing
 * and editing, and its result also depends on the stored used flag.
 */
package ru.selreria.odgassist.v3.components.specification_components;

import com.vaadin.data.Property;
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
import java.util.List;
import java.util.stream.Collectors;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.service.DefaultService;

public class SpecificationPointEditor extends Panel {
    /**
     * The same instance is filled in by the constructor and then changed and saved by save(), so
     * the edits go into the caller's object.
     */
    private final ReferenceValue referenceValue;
    private final ComboBox parameterValue;
    private final TextField pseudoname;
    private final TextField loLevel;
    private final TextField hiLevel;
    private final TextField loWarnLevel;
    private final TextField hiWarnLevel;
    private final CheckBox used;
    private final TextField referenceDescription;
    /**
     * One listener instance is shared by the four level fields and the used check box.
     */
    private final Property.ValueChangeListener doNotRemoveItIsDummyChangeListenerBecauseOfStrangeVaadinActing;
    private final PointType pointType;
    // последнее значение, заданное через doNotRemoveIt..ChangeListener..
    private String interval = "";


    public SpecificationPointEditor(ReferenceValue referenceValue) {
        Point point = referenceValue.getPoint();
        // When a point is present but no pseudonym has been stored yet, the point's name becomes
        // the default pseudonym.
        if (point != null && referenceValue.getPseudoname() == null) {
            referenceValue.setPseudoname(point.getName());
        }

        pointType = referenceValue.getPoint().getPointType();

        Label parametersLb = new Label(I18nSupport.i18n_str("удовлетворяет.спецификации.если"));
        VerticalLayout content = new VerticalLayout(new Label(point.getName()));
        setContent(content);
        this.referenceValue = referenceValue;
        pseudoname = new TextField(I18nSupport.i18n_str("псевдоним"));
        loLevel = new TextField(I18nSupport.i18n_str("нижнее.действие"));
        // The cast to an intersection with Serializable makes the lambda serializable, so it can
        // be stored with the component. The listener only records the new value as a string, for
        // example "1.5000" or "true".
        doNotRemoveItIsDummyChangeListenerBecauseOfStrangeVaadinActing = (Property.ValueChangeListener & Serializable) v -> interval = String.valueOf(v.getProperty().getValue());
        loLevel.addValueChangeListener(doNotRemoveItIsDummyChangeListenerBecauseOfStrangeVaadinActing);
        hiLevel = new TextField(I18nSupport.i18n_str("верхнее.действие"));
        hiLevel.addValueChangeListener(doNotRemoveItIsDummyChangeListenerBecauseOfStrangeVaadinActing);
        loWarnLevel = new TextField(I18nSupport.i18n_str("нижняя.тревога"));
        loWarnLevel.addValueChangeListener(doNotRemoveItIsDummyChangeListenerBecauseOfStrangeVaadinActing);
        hiWarnLevel = new TextField(I18nSupport.i18n_str("верхняя.тревога"));
        hiWarnLevel.addValueChangeListener(doNotRemoveItIsDummyChangeListenerBecauseOfStrangeVaadinActing);
        used = new CheckBox(I18nSupport.i18n_str("используется"));
        used.addValueChangeListener(doNotRemoveItIsDummyChangeListenerBecauseOfStrangeVaadinActing);

        content.addComponent(pseudoname);
        content.addComponent(used);

        referenceDescription = new TextField(I18nSupport.i18n_str("описание"));

        //COMPONENTS TO CONTENT

        content.addComponent(parametersLb);

        HorizontalLayout rangeLayout = new HorizontalLayout(
                loLevel, loWarnLevel, hiWarnLevel, hiLevel, new Label(point.getDimensions()));


        // This applies to every child of the row, including the dimensions label, so all five
        // share the row's width.
        rangeLayout.forEach(component -> component.setWidth("100%"));
        content.addComponent(rangeLayout);

        parameterValue = new ComboBox();
        parameterValue.setWidth("100%");
        referenceDescription.setWidth("100%");
        content.addComponent(parameterValue);

        // The parameters are loaded again from the point management service using the point's id,
        // rather than taken from the point held by the reference value.
        List<ParameterStringParameters> parameters = DefaultService.getPointManagementService()
               .getPointById(point.getId()).getParameters();
        // убираем null из списка
        parameters = parameters.stream().filter(p -> p != null).collect(Collectors.toList());
        parameterValue.addItems(parameters);

        // For FLOAT only the range row is kept, and for SINGLE_SELECTION only the combo box is
        // kept. Other types are handled further down.
        if(pointType == PointType.FLOAT){
            parameterValue.setVisible(false);
        }else if (pointType == PointType.SINGLE_SELECTION) {
            rangeLayout.setVisible(false);
        }

        content.setSpacing(true);
        content.setMargin(true);
        setWidth("100%");

        rangeLayout.setWidth("100%");

        pseudoname.setValue(referenceValue.getPseudoname());
        pseudoname.setWidth("100%");

        // The stored parameter is selected only if it matches one of the items added above.
        parameterValue.setValue(referenceValue.getParameterValue());

        // These values are set after the listeners are attached, so each change also passes
        // through the shared listener.
        Double loLevel = referenceValue.getLoLevel();
        this.loLevel.setValue(convertFloatToString(loLevel));
        this.hiLevel.setValue(convertFloatToString(referenceValue.getHiLevel()));
        this.loWarnLevel.setValue(convertFloatToString(referenceValue.getLoWarnLevel()));
        this.hiWarnLevel.setValue(convertFloatToString(referenceValue.getHiWarnLevel()));
        used.setValue(referenceValue.getUsed());

        referenceDescription.setValue(referenceValue.getReferenceDescription());

        // если тип не поддерживается спецификацией,
        // то убираем интервал и параметры
        if (
                pointType != PointType.FLOAT && pointType != PointType.SINGLE_SELECTION
        ) {
            parametersLb.setVisible(false);
            rangeLayout.setVisible(false);
            parameterValue.setVisible(false);
            content.addComponent(
                          new Label(I18nSupport.i18n_str("unabletousetypeinspecification"))
            );
        }

    }

    /**
     * A missing value is shown as "0.0". Any other value gets four decimals, for example 2.5
     * becomes "2.5000". String.format uses the default locale, so the separator may be a comma,
     * which convertStringToFloat accepts.
     */
    public String convertFloatToString(Double loLevel) {
        if (loLevel == null) {
            return "0.0";
        }
        return String.format("%.4f", loLevel);
    }

    public void save() {
        referenceValue.setUsed(used.getValue());

        referenceValue.setPseudoname(pseudoname.getValue());
        // The parameter and all four levels are written for both supported types, even though one
        // of the two groups is hidden. For any other type, only the used flag and the pseudonym
        // change.
        if (pointType == PointType.FLOAT || pointType == PointType.SINGLE_SELECTION) {
            referenceValue.setParameterValue((ParameterStringParameters) parameterValue.getValue());

            referenceValue.setLoLevel(convertStringToFloat(loLevel));
            referenceValue.setHiLevel(convertStringToFloat(hiLevel));
            referenceValue.setLoWarnLevel(convertStringToFloat(loWarnLevel));
            referenceValue.setHiWarnLevel(convertStringToFloat(hiWarnLevel));
        }

        DefaultService.getDivisionManagementService().save(referenceValue);
    }

    /**
     * The text is trimmed and commas are turned into dots before parsing, so " 2,5 " becomes 2.5.
     * An empty or non-numeric entry shows a warning, resets the field to "0.0" and yields 0.0, so
     * save() still goes ahead.
     */
    private Double convertStringToFloat(TextField loLevel) {
        String value = loLevel.getValue().trim();
        try {
            value = value.replace(',', '.');
            return Double.valueOf(value);
        } catch (Exception e) {
            Notification.show(
                    String.format(I18nSupport.i18n_str("unabletoconvertstr"),loLevel),
                    Notification.Type.WARNING_MESSAGE);
            loLevel.setValue("0.0");
            return 0.0;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A null used flag counts as false. An unused value hides the whole panel when it is
        // disabled. A used value always hides the check box, whatever enabled is.
        Boolean used = referenceValue.getUsed();
        if (used == null) {
            used = false;
        }
        if (!used) {
            setVisible(enabled);
        } else {
            this.used.setVisible(false);
        }
        parameterValue.setReadOnly(!enabled);
        pseudoname.setReadOnly(!enabled);
        loLevel.setReadOnly(!enabled);
        hiLevel.setReadOnly(!enabled);
        loWarnLevel.setReadOnly(!enabled);
        hiWarnLevel.setReadOnly(!enabled);
        // The warning levels are hidden entirely when editing is off, while the action levels stay
        // visible as read-only fields.
        loWarnLevel.setVisible(enabled);
        hiWarnLevel.setVisible(enabled);
        referenceDescription.setReadOnly(!enabled);

        // An empty description is hidden when disabled. A non-empty one keeps its current
        // visibility.
        if (referenceDescription.getValue() == null || referenceDescription.isEmpty()) {
            referenceDescription.setVisible(enabled);
        }
    }
}
