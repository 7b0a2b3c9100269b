/*
 * Shows a grid of per-user test statuses for the study programmes created by the signed-in user.
 * The grid is filtered by a passed/not-passed radio choice, an optional department role and an
 * optional mixture. attach reads the user from the session, prepareLayouts builds the components,
 * and init fills the combo boxes and wires their listeners. Every filter change calls
 * executeFilter, which rebuilds the grid container from getStatuses and attaches the column
 * converters once. The pass field carries the radio choice into the combo box listeners, and the
 * export button hands the current container to the audit trail's conversion window.
 */
package ru.selreria.odgassist.v3.components.study;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import ru.od.I18nSupport;
import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.model.learning.StudyProgramm;
import ru.selreria.odgassist.model.learning.StudyProgrammUserStatus;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.view.AuditTrailComponent;

public class AcademicPerformanceView extends VerticalLayout {
    private final OptionGroup single = new OptionGroup();
    private final Grid studyProgramsGrid = new Grid(I18nSupport.i18n_str("обучение.статистика"));
    private final ComboBox masterUserRolesComboBox = new ComboBox("Отделы");
    private final ComboBox mixtureComboBox = new ComboBox("Препарат");
    private MasterUserRole selectedMasterUserRole;
    private Mixture selectedMixture;
    private MasterUser masterUser;
    /**
     * Holds the latest radio choice. The combo box listeners pass it on, so changing the
     * department or mixture keeps the chosen pass/fail state. It starts false, which matches the
     * option selected during init.
     */
    private Boolean pass = false;
    private Button excelExportButton = new Button("Экспорт в Excel");
    private Button notifyMasters = new Button("Уведомить руководителей");

    private void prepareLayouts() {
        addComponent(single);

        HorizontalLayout filterLayout = new HorizontalLayout();
        filterLayout.setSpacing(true);
        filterLayout.setWidth("100%");
        masterUserRolesComboBox.setTextInputAllowed(false);
        mixtureComboBox.setTextInputAllowed(false);
        filterLayout.addComponents(masterUserRolesComboBox, mixtureComboBox, notifyMasters);
        filterLayout.setComponentAlignment(notifyMasters, Alignment.BOTTOM_RIGHT);

        // The confirm window's handler shows a notification. A new window is added to the UI on
        // each click.
        notifyMasters.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены, что хотите отправить уведомления?",
                    (Button.ClickListener & Serializable) r -> Notification.show("Уведомления отправлены")
            );
            getUI().addWindow(confirmWindow);
        });

        masterUserRolesComboBox.setWidth("100%");
        mixtureComboBox.setWidth("100%");
        addComponent(filterLayout);
        addComponent(studyProgramsGrid);
        studyProgramsGrid.setWidth(100, Unit.PERCENTAGE);
        // setColumns keeps only these six bean properties of StudyProgrammUserStatus, and
        // setColumnOrder then moves masterUser to second place.
        studyProgramsGrid.setColumns("studyProgramm", "currentPassed", "lastExamDate", "lastGrade", "nextExamDate", "masterUser");
        studyProgramsGrid.setColumnOrder("studyProgramm", "masterUser","currentPassed", "lastExamDate", "lastGrade", "nextExamDate");
        studyProgramsGrid.getColumn("currentPassed").setHeaderCaption("Пройдено");
        studyProgramsGrid.getColumn("lastExamDate").setHeaderCaption("Последний экзамен");
        studyProgramsGrid.getColumn("masterUser").setHeaderCaption("Пользователь");
        studyProgramsGrid.getColumn("lastGrade").setHeaderCaption("Текущая оценка");
        studyProgramsGrid.getColumn("nextExamDate").setHeaderCaption("Дата следующего");
        studyProgramsGrid.getColumn("studyProgramm").setHeaderCaption("Название курса");
        excelExportButton.setWidth("100%");
        addComponent(excelExportButton);
        setSpacing(true);
    }

    private void init() {
        initMasterUserRoleComboBox();
        initMixtureComboBox();
        initOptionGroup();
        initExportButton();
    }

    private void initExportButton() {
        excelExportButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Container.Indexed containerDataSource = studyProgramsGrid.getContainerDataSource();
            // An empty container gets a notice instead of an export. Otherwise, any exception from
            // the conversion window is reported as an export error rather than thrown.
            if (containerDataSource.getItemIds().size() == 0) {
                Notification.show("Нет элементов для экспорта");
            } else {
                try {
                    AuditTrailComponent.generateConvertWindow(containerDataSource, this, StudyProgrammUserStatus.class);
                    Notification.show("Экспортировано успешно");
                } catch (Exception ex) {
                    Notification.show("Ошибка экспорта");
                }
            }
        });
    }

    private void initMixtureComboBox() {
        // Only mixtures not hidden from search are offered. Choosing one, or clearing it to null,
        // reruns the filter with the current pass choice.
        mixtureComboBox.addItems(DefaultService.getDivisionManagementService().findMixturesByHiddenFromSearch(false));
        mixtureComboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            selectedMixture = (Mixture) valueChangeEvent.getProperty().getValue();
            executeFilter(pass);
        });
    }

    private void initMasterUserRoleComboBox() {
        // Only roles of type DEPARTMENT are offered, so the department filter cannot pick any
        // other kind of role.
        masterUserRolesComboBox.addItems(DefaultService.getMasterUserManagementService().getMasterUserRoles()
                .stream().filter(masterUserRole -> masterUserRole.getRoleType() == RoleType.DEPARTMENT).
                collect(Collectors.toList()));
        masterUserRolesComboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            selectedMasterUserRole = (MasterUserRole) valueChangeEvent.getProperty().getValue();
            executeFilter(pass);
        });
    }

    private void initOptionGroup(){
        String success = "Тест пройден";
        String failed = "Тест не пройден";
        single.addItems(success, failed);
        single.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // A value other than the two captions leaves pass unchanged, but the filter is still
            // rerun.
            if (valueChangeEvent.getProperty().getValue().equals(success)) {
                pass = true;
            } else if (valueChangeEvent.getProperty().getValue().equals(failed)) {
                pass = false;
            }
            executeFilter(pass);
        });
        // Selecting the not-passed option fires the listener above, which sets pass to false and
        // loads the grid for the first time.
        single.select(single.getItemCaption("Тест не пройден"));
    }

    /**
     * Builds a new container on each call, passing the current combo box values along with b. If
     * building fails, it falls back to not-passed statuses with no mixture or role filter.
     */
    private void executeFilter(boolean b) {
        try {
            studyProgramsGrid.setContainerDataSource(
                    new BeanItemContainer(StudyProgrammUserStatus.class, getStatuses(b,
                            (Mixture)mixtureComboBox.getValue(),
                            (MasterUserRole)masterUserRolesComboBox.getValue()))
            );
        }catch (Exception ex) {
            studyProgramsGrid.setContainerDataSource(
                    new BeanItemContainer(StudyProgrammUserStatus.class, getStatuses(false,
                            null,
                            null))
            );
        }

        // Converters are attached only when absent, because this method runs on every filter
        // change. A failure to set one is ignored.
        Grid.Column hiddenFromSearch = studyProgramsGrid.getColumn("currentPassed");
        if (hiddenFromSearch.getConverter() == null) {
            try {
                hiddenFromSearch.setConverter(new BooleanToFontConverter());
            } catch (Exception exception) {

            }
        }
        Grid.Column studyProgramm = studyProgramsGrid.getColumn("studyProgramm");
        if (studyProgramm.getConverter() == null) {
            try {
                studyProgramm.setConverter(new StudyProgramConverter());
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public void attach() {
        super.attach();
        // The user is read before the layouts and listeners are built, because the first filter
        // run during init needs it to select programmes by creator.
        masterUser = MainView.getMasterUser(getSession());
        prepareLayouts();
        init();
    }

    @NotNull
    private List<StudyProgramm> getStudyProgramsByCreator(MasterUser creator) {
        // Programmes without a creator are dropped first, so equals runs only on non-null
        // creators. A null creator argument therefore matches nothing.
        return DefaultService.getStudyService().findAll().stream()
                .filter(studyProgramm -> studyProgramm.getCreator() != null)
                .filter(studyProgramm -> studyProgramm.getCreator().equals(creator))
                .collect(Collectors.toList());
    }

    /**
     * Narrows the user's programmes by mixture when one is given. It then keeps each programme's
     * statuses whose currentPassed equals b and, when a role is given, only those whose master
     * user has that role. For example, with programmes A (mixture X) and B (mixture Y), choosing
     * mixture X with b true yields only A's passed statuses. With no mixture chosen, the passed
     * statuses of both are concatenated in programme order.
     */
    private List<StudyProgrammUserStatus> getStatuses(Boolean b, Mixture mixture, MasterUserRole masterUserRole) {
        List<StudyProgramm> studyProgrammsByCreator = getStudyProgramsByCreator(masterUser);
        if (mixture != null){
            studyProgrammsByCreator = studyProgrammsByCreator.stream()
                    .filter(studyProgramm -> studyProgramm.getMixture() != null)
                    .filter(studyProgramm -> studyProgramm.getMixture().equals(mixture))
                    .collect(Collectors.toList());
        }
        List<StudyProgrammUserStatus> statuses = new ArrayList<>();
        for (StudyProgramm studyProgramm : studyProgrammsByCreator) {
            List<StudyProgrammUserStatus> collect = studyProgramm.getStudyProgrammUserStatuses().stream()
                    .filter(v -> v.getCurrentPassed().equals(b)).collect(Collectors.toList());
            if (masterUserRole != null){
                collect = collect.stream()
                        .filter(studyProgrammUserStatus -> studyProgrammUserStatus.getMasterUser().getRole() != null)
                        .filter(studyProgrammUserStatus -> studyProgrammUserStatus.getMasterUser().getRole().equals(masterUserRole))
                        .collect(Collectors.toList());
            }
            statuses.addAll(collect);
        }
        return statuses;
    }
}
