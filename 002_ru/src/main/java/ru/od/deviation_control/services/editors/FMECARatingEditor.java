/*
 * A Vaadin panel for editing an FMECA risk rating: three combo boxes pick severity, occurrence and
 * detection grades, and their product is shown with a derived risk status. editFMECARaiting loads
 * or adopts a rating, selects the matching enum constants and binds the remaining fields to it.
 * Setting each combo fires changeValue, which multiplies the three scores and then calls
 * updateStatusByScore. save copies the combo scores back into the shared rating, persists it,
 * notifies the optional change callback and closes a window. setViewOnlyMode locks the form
 * afterwards.
 */
package ru.od.deviation_control.services.editors;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ResourceBundle;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.deviation_control.services.repositories.FMECARaitingRepository;
import ru.optimaldrive.odg.deviation.domain.FMECARating;

public class FMECARatingEditor extends Panel {

    private final Logger logger = LoggerFactory.getLogger(FMECARatingEditor.class);
    /**
     * Bundle shared by every instance; each caption key looked up below must exist in it, or
     * construction throws MissingResourceException.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private final FMECARaitingRepository fmecaRaitingRepository;

    /**
     * Status categories written into totalStatus; toString gives title, " - ", description, and
     * that text is the field's value.
     */
    enum RISK {

        MINOR("Незначительный риск", "(Низкий риск)"),
        ACCEPTABLE("Приемлемый риск", "(Средний риск)"),
        SIGNIFICANT("Значительный риск", "(Высокий риск)"),
        UNACCEPTABLE("Недопустимый риск",  "(Высокий риск)");

        public final String title;
        public final String description;

        RISK(String title, String description) {
            this.title = title;
            this.description = description;
        }

        @Override
        public String toString() {
            return ( String.format("%s", title)+ " - "+ description );
        }
    }

    /**
     * Severity grades; scores run 1 to 10 in declaration order, which getValueFromDouble relies on
     * to turn a stored score back into a constant by index.
     */
    enum S implements Valueble {

        MIN(1D, "Минимальная","Возникновение фактора не оказывает никакого влияния на результативность процесса"),
        VERY_MEANINGLESS(2D, "Очень незначительная","Возникновение фактора практически не оказывает влияния на результативность\nпроцесса"),
        MEANINGLESS(3D,"Незначительная", "\nВозникновение фактора в определенно\u0438\u0306 мере увеличивает расходы ресурсов\nна выполнение процесса, но не влияет на его выход"),
        VERY_LOW(4D, "Очень низкая", "Возникновение фактора оказывает незначительное влияние на результативность процесса"),
        LOW(5D, "Низкая", "Возникновение фактора не оказывает заметного влияния на результативность\nпроцесса"),
        AVERAGE(6D, "Средняя", "Возникновение фактора существенно увеличивает расходы ресурсов на исполнение процесса или как-то ухудшает характеристики выхода процесса"),
        MORE_THAN_AVERAGE(7D, "Выше среднего", "Возникновение фактора оказывает существенное влияние на результативность\nпроцесса"),
        MEANINGFULL(8D, "Значительная", "Возникновение фактора заметно ухудшает характеристики выхода процесса"),
        HIGH(9D, "Высокая", "Возникновение фактора оказывает сильное влияние на результативность процесса"),
        CRITICAL(10D, "Критическая", "Возникновение фактора делает нормальное функционирование процесса и создание выхода невозможным");

        public final double score;
        public final String title;
        public final String description;

        S(double score, String title, String description) {
            this.score = score;
            this.title = title;
            this.description = description;
        }

        /**
         * Boxed score read through Valueble so getComboValue can handle S, O and D alike.
         */
        public Double get() {
            return score;
        }

        @Override
        public String toString() {
            return (String.format("%s", this.title)+ " - "+ description);
        }
    }

    /**
     * Occurrence grades, also scored 1 to 10 in declaration order so index equals score minus one.
     */
    enum O implements Valueble {

        MINIMAL(1D,"Ничтожно малая", "Появление фактора практически невозможно"),
        VERY_MEANINGLESS(2D,"Очень незначительная", "Появление фактора маловероятно"),
        MEANINGLESS(3D,"Незначительная", "Появление фактора является случа\u0438\u0306ностью"),
        VERY_LOW(4D,"Очень низкая", "Появление фактора возможно приблизительно раз в год"),
        LOW(5D,"Низкая", "Низкая вероятность, опасность может возникать приблизительно 3 раза в год"),
        AVERAGE(6D,"Средняя", "Средняя вероятность, опасность может возникать приблизительно раз в месяц"),
        MORE_THAN_AVERAGE(7D,"Выше среднего", "Высокая вероятность, опасность может возникать приблизительно раз в неделю"),
        MEANINGFULL(8D,"Значительная", "Фактор появится в большинстве случаев"),
        HIGH(9D,"Высокая", "Появление фактора практически неизбежно"),
        CRITICAL(10D,"Критическая", "Составляющая нормально\u0438\u0306 практики, проблема возникает постоянно");

        public final double score;
        public final String title;
        public final String description;


        O(double score, String title, String description) {
            this.score = score;
            this.title = title;
            this.description = description;
        }

        public Double get() {
            return score;
        }

        @Override
        public String toString() {
            return (String.format("%s", this.title)+ " - "+ description);
        }
    }

    /**
     * Detection grades, scored 1 to 10 in declaration order like S and O.
     */
    enum D implements Valueble {

        ALWAYS(1D, "Практически всегда", "Возникновение опасности может быть обнаружено практически всегда"),
        POSSIBLE(2D, "Весьма вероятна", "Возникновение опасности может быть обнаружено в большинстве случаев"),
        HIGHLY_POSSIBLE(3D, "Достаточно вероятна", "Возникновение опасности может быть обнаружено при внимательности ответственных лиц"),
        MORE_THAN_AVERAGE(4D, "Выше среднего", "Умеренно высокие шансы обнаружить опасность"),
        AVERAGE(5D, "Средняя", "Умеренные шансы обнаружить опасность"),
        LOW_THAN_AVERAGE(6D, "Ниже среднего", "Ограниченные шансы обнаружить опасность"),
        LOW_PROBABLE(7D, "Маловероятна", "Обнаружить возникновение опасности затруднительно"),
        LOW(8D, "Низкая", "Обнаружить возникновение опасности весьма затруднительно"),
        VERY_LOW(9D, "Очень низкая", "Обнаружить возникновение опасности сложно"),
        UNBELEAVABLE(10D, "Практически невозможно", "Обнаружить возникновение опасности практически невозможно");

        public final double score;
        public final String title;
        public final String description;


        D(double score, String title, String description) {
            this.score = score;
            this.title = title;
            this.description = description;
        }

        public Double get() {
            return score;
        }

        @Override
        public String toString() {
            return (String.format("%s", this.title)+ " - "+ description);
        }
    }

    /**
     * The three rating combos hold enum constants, not numbers; their scores are read back through
     * Valueble.
     */
    private final ComboBox dangerousScore1 = new ComboBox(messages.getString("str_dangerousScore"));
    private final TextArea dangerousDescription = new TextArea(messages.getString("str_dangerousDescription"));
    private final ComboBox probabilityScore1 = new ComboBox(messages.getString("str_probabilityScore"));
    private final TextArea probabilityDescription = new TextArea(messages.getString("str_probabilityDescription"));
    private final ComboBox undetectabilityScore1 = new ComboBox(messages.getString("str_undetectabilityScore"));
    private final TextArea undetectabilityDescription = new TextArea(messages.getString("str_undetectabilityDescription"));

    /**
     * Holds the product of the three scores as text, such as "192.0"; disabled so it only changes
     * through changeValue.
     */
    private final TextField totalScore = new TextField(messages.getString("str_totalScoreNew"));
    private final TextArea capaDescription = new TextArea(messages.getString("str_capaDescription"));
    private final TextField totalStatus = new TextField("Статус");

    private final Grid approvers = new Grid("Согласовавшие");
    private final Button saveButton = new Button("Сохранить");

    private final Label ratingNew = new Label("Новая оценка");
    private final ComboBox probabilityScoreNew1 = new ComboBox("Новая вероятность");
    private final TextField totalScoreNew = new TextField(messages.getString("str_totalScoreNew"));

    /**
     * The rating being edited, shared by editFMECARaiting, save and the bound fields; null until
     * editFMECARaiting runs.
     */
    private FMECARating fmecaRaiting;
    /**
     * Optional callback told after a save; save skips it while null.
     */
    private FMECAChangeInterface changeInterface;
    private boolean viewOnlyMode;
    /**
     * Holds every editor control, so the width, validator and read-only loops over it reach each
     * control it contains.
     */
    private final FormLayout formLayout;


    /**
     * Common accessor for S, O and D so one cast in getComboValue reads any combo's score.
     */
    interface Valueble {
        Double get();
    }

    public FMECARatingEditor(FMECARaitingRepository fmecaRaitingRepository) {

        setSizeFull();
        formLayout = new FormLayout();
        formLayout.setCaption("Оценка риска");

        formLayout.setSizeFull();
        formLayout.addComponents(dangerousDescription, probabilityDescription, undetectabilityDescription);
        // Severity combo is added first so it appears above the other two, which are added after
        // their setup.
        formLayout.addComponent(dangerousScore1); setUpForCombobox(dangerousScore1);
        dangerousScore1.addItems(S.values());
        dangerousScore1.setNullSelectionAllowed(false);
        dangerousScore1.setId("dangerousScore");


        setUpForCombobox(probabilityScore1);
        probabilityScore1.addItems(O.values());
        probabilityScore1.setNullSelectionAllowed(false);
        probabilityScore1.addItems();
        probabilityScore1.setId("probabilityScore");


        setUpForCombobox(undetectabilityScore1);
        undetectabilityScore1.setNullSelectionAllowed(false);
        undetectabilityScore1.addItems(D.values());
        undetectabilityScore1.setId("undetectabilityScore");


        formLayout.addComponent(probabilityScore1);
        formLayout.addComponent(undetectabilityScore1);

        totalScore.setId("totalScore");
        formLayout.addComponent(totalScore);
        totalStatus.setId("totalStatus");
        formLayout.addComponent(totalStatus);

        // This combo also fires changeValue, though the total is computed only from the three
        // original combos.
        setUpForCombobox(probabilityScoreNew1); probabilityScoreNew1.addItems(O.values());
        formLayout.addComponent(saveButton);
        // Applies only to components already in the layout at this point.
        formLayout.forEach(component -> component.setWidth("100%"));
        formLayout.setSpacing(true);

        this.fmecaRaitingRepository = fmecaRaitingRepository;

        // Root Layout
        final VerticalLayout content = new VerticalLayout(formLayout);
        {
            content.setSizeUndefined();
            content.setWidth("100%");
            setContent(content);
        }

        // Each selection change recomputes total and status; changeValue returns early until all
        // three combos have a value.
        dangerousScore1.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> changeValue());
        probabilityScore1.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> changeValue());
        probabilityScoreNew1.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> changeValue());
        undetectabilityScore1.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> changeValue());
        probabilityScoreNew1.setNullSelectionAllowed(false);

        // Derived outputs are disabled so the user can't type over the computed values.
        totalScore.setEnabled(false);
        totalScoreNew.setEnabled(false);
        totalStatus.setEnabled(false);
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> save());

        // Caps every description area in the form: maxLength 250 stops typing, and the validator
        // accepts 0 to 249 characters with null allowed, matching the strict "< 250" check in
        // save.
        formLayout.forEach(component -> {
            if(component instanceof TextArea) {
                TextArea textArea = (TextArea) component;
                textArea.setMaxLength(250);
                textArea.addValidator(new StringLengthValidator("Длинна должна быть меньше 250 символов",0,249,true));
            }

        });

    }

    /**
     * Writes combo scores into the current rating, saves it and notifies the callback, but only
     * when all four descriptions are under 250 characters; otherwise it returns without any
     * message.
     */
    private void save() {

        // A 250-character text passes the area's maxLength but fails here, so nothing is saved.
        if ((( capaDescription.getValue()).length()<250)&&(( dangerousDescription.getValue()).length()<250)
                &&(( probabilityDescription.getValue()).length()<250)&&(( undetectabilityDescription.getValue()).length()<250)) {

            // The descriptions are bound unbuffered and already live in the rating; only the combo
            // scores need copying here.
            if (fmecaRaiting != null) {
                fmecaRaiting.setDangerousScore(getComboValue(dangerousScore1));


                fmecaRaiting.setProbabilityScore(getComboValue(probabilityScore1));
                fmecaRaiting.setProbabilityScoreNew(getComboValue(probabilityScoreNew1));
                fmecaRaiting.setUndetectabilityScore(getComboValue(undetectabilityScore1));
                // Fails with a NullPointerException if any of the four combos has no selection,
                // because getComboValue unboxes nothing.
                fmecaRaitingRepository.save(fmecaRaiting);
            }
            // Runs even when no rating was loaded, passing null to the callback.
            if (changeInterface != null) {
                changeInterface.change(fmecaRaiting);
            }

            // Close the editor
            getUI().getWindows().stream().findFirst().ifPresent(e -> e.close());

        } else return;
    }

    /**
     * Casts the selected constant to Valueble; a combo with no selection makes the cast yield null
     * and the get call throw.
     */
    private Double getComboValue(ComboBox dangerousScore) {
        return ((Valueble) dangerousScore.getValue()).get();
    }

    /**
     * Returns the text form of the product, empty until all three combos are set.
     */
    public String getTotalScore() {
        return totalScore.getValue();
    }


    /**
     * Recomputes total and status from the three grades; e.g. severity 8, occurrence 6, detection
     * 4 gives 192.0, and the status becomes ACCEPTABLE.
     */
    private void changeValue() {
        // Non-short-circuit & still evaluates all three checks; the result is the same as with &&
        // because getValue has no side effect here.
        boolean fillAllFields = (dangerousScore1.getValue() != null) & (probabilityScore1.getValue() != null) & (undetectabilityScore1.getValue() != null);
        if (!fillAllFields) {
            return;
        }
        // Each factor is 1 to 10, so the product ranges from 1 to 1000 and is always a whole
        // number.
        double value = Double.parseDouble(getComboValue(dangerousScore1).toString())*
                Double.parseDouble(getComboValue(probabilityScore1).toString())*
                Double.parseDouble(getComboValue(undetectabilityScore1).toString());
        // Must be written before updateStatusByScore, which parses the score back out of this
        // field.
        totalScore.setValue(String.valueOf(value));
        updateStatusByScore();
    }

    /**
     * Picks a RISK from the total and the severity grade; branches are tried in order, so the
     * first match wins.
     */
    private void updateStatusByScore() {
        float score = Float.parseFloat(totalScore.getValue());
        Double dangerousScore = getComboValue(dangerousScore1);
        // Always true for a selected severity, since every S score lies in 1 to 10.
        boolean dangerScoreInRange = Range.between(1D, 10D).contains(getComboValue(dangerousScore1));
        // Range.between is inclusive at both ends, so severity 5 matches here before the next
        // branch: severity 5 with total 150 gives MINOR.
        if (Range.between(1F, 150F).contains(score) && Range.between(1D, 5D).contains(dangerousScore)) {
            totalStatus.setValue(RISK.MINOR.toString());
        } else if (Range.between(1F, 150F).contains(score) && Range.between(5D, 10D).contains(dangerousScore)) {
            totalStatus.setValue(RISK.ACCEPTABLE.toString());
        } else if (Range.between(151F, 300F).contains(score) && dangerScoreInRange) {
            totalStatus.setValue(RISK.ACCEPTABLE.toString());
        } else if (Range.between(301F, 600F).contains(score) && dangerScoreInRange) {
            totalStatus.setValue(RISK.SIGNIFICANT.toString());
        } else {
            // Reached for totals above 600, e.g. 10 x 8 x 9 = 720.
            totalStatus.setValue(RISK.UNACCEPTABLE.toString());
        }
    }

    /**
     * Loads the rating into the form; a rating without an id is used as given, while one with an
     * id is re-read from the repository, so unsaved changes on the passed object are not shown.
     */
    public void editFMECARaiting(FMECARating fm) {
        if (fm.getId() == null) {
            fmecaRaiting = fm;
        } else {
            // Assumes the repository finds the id; a null result makes the next lines throw.
            fmecaRaiting = fmecaRaitingRepository.findOne(fm.getId());
 }
        // Each setValue fires changeValue; once the last combo is set the total and status reflect
        // the loaded scores.
        probabilityScore1.setValue(getValueFromDouble(fmecaRaiting.getProbabilityScore(), O.values()));
        probabilityScoreNew1.setValue(getValueFromDouble(fmecaRaiting.getProbabilityScoreNew(), O.values()));
        dangerousScore1.setValue(getValueFromDouble(fmecaRaiting.getDangerousScore(), S.values()));
        undetectabilityScore1.setValue(getValueFromDouble(fmecaRaiting.getUndetectabilityScore(), D.values()));
        // Binds the remaining form fields to the rating by member name after the combos are set,
        // so edits to bound fields are written straight into the rating object. The total is
        // derived from the scores, so its field is unbound and left as changeValue writes it: plain
        // text, writable, disabled.
        BeanFieldGroup.bindFieldsUnbuffered(fmecaRaiting, this).unbind(totalScore);
        totalScore.setConverter((Converter<String, ?>) null);
        totalScore.setReadOnly(false);
        totalScore.setEnabled(false);
        // Checks the passed rating, not the reloaded one, and empties any description area whose
        // value there is null.
        checkDescriptionsAre(fm);
    }

    /**
     * Maps a stored score to its enum constant by index: 0.0, the default of an unset score,
     * selects the first constant, and e.g. 7.0 selects index 6.
     */
    private Object getValueFromDouble(double probabilityScore, Object[] values) {
        if (probabilityScore == 0.0) {
            return values[0];
        } else {
            // A score outside 1 to 10 gives an index outside the array and throws
            // ArrayIndexOutOfBoundsException.
            return values[(int) (probabilityScore - 1)];
        }
    }

    private void checkDescriptionsAre(FMECARating fm) {
        if (fm.getCapaDescription() == null) {
            capaDescription.clear();
        }
        if (fm.getDangerousDescription() == null) {
            dangerousDescription.clear();
        }
        if (fm.getProbabilityDescription() == null) {
            probabilityDescription.clear();
        }
        if (fm.getUndetectabilityDescription() == null) {
            undetectabilityDescription.clear();
        }
    }

    /**
     * May be set at any time before save; the latest callback replaces any earlier one.
     */
    public void setChangeInterface(FMECAChangeInterface changeInterface) {
        this.changeInterface = changeInterface;
    }

    /**
     * Callback receiving the rating after a successful save.
     */
    public interface FMECAChangeInterface {
        void change(FMECARating fmecaRating);
    }

    /**
     * Disables typing so only listed grades can be chosen, and sets the shared prompt and style.
     */
    public void setUpForCombobox(ComboBox upForCombobox) {
        upForCombobox.setTextInputAllowed(false);
        upForCombobox.setInputPrompt("Выберите степень");
        upForCombobox.addStyleName("horizontal");
    }

    /**
     * Disables saving and marks both the panel's direct content and every form control read-only;
     * the flag is stored but not read anywhere else here.
     */
    public void setViewOnlyMode(boolean viewOnlyMode) {
        this.viewOnlyMode = viewOnlyMode;
        this.saveButton.setEnabled(!viewOnlyMode);
        // The panel's only child is the root VerticalLayout, so this covers the layout and the
        // next line covers the controls inside the form.
        forEach(c -> c.setReadOnly(viewOnlyMode));
        formLayout.forEach(c -> c.setReadOnly(viewOnlyMode));
    }

}
