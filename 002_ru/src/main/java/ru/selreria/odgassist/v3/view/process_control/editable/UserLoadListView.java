/*
 * A Vaadin screen where the current master user picks controllable users in a multi-select grid
 * and then views a load panel for each picked user. It also shows a reassignment view taken from
 * the Spring context. All layout work happens in attach(). The master user comes from the session
 * unless a setter supplied it, while setApplicationContext must be called before attach. Clicking
 * the button rebuilds the second accordion tab from the grid selection. Every tab switch saves an
 * audit record whose text uses the selected component's toString. Grid rows are FieldUserLoad
 * wrappers whose task count is queried from services whenever it is read.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.SettingsStoringGrid;
import ru.selreria.odgassist.v3.view.process_control.ReassignView;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

public class UserLoadListView extends VerticalLayout implements View {

    public static final String VIEW_NAME = "ULLV";
    private MasterUser masterUser;
    private ApplicationContext applicationContext;

    private final Accordion accordion = new Accordion();
    private final Grid grid = new SettingsStoringGrid("Доступные пользователи");
    private final Button showButton = new Button("Отобразить");
    /**
     * Holds the wrappers picked at the last button click and is refilled on each click.
     */
    private final List<FieldUserLoad> selectedFieldUsers = new ArrayList<>();
    /**
     * toString is overridden because the audit listener formats the selected tab component with
     * %s, so this text ends up in the audit record.
     */
    private final VerticalLayout usersLoads = new VerticalLayout() {
        @Override
        public String toString() {
            return "Загрузка пользователей";
        }
    };

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
        // Ничего тут не нужно
    }

    /**
     * The order matters here: the master user must be resolved before prepareGrid, because the
     * list of controllable users is fetched for it.
     */
    @Override
    public void attach() {
        super.attach();
        setSizeFull();
        setSpacing(true);
        setMargin(true);
        prepareUserLoadsLayout();

        // The session lookup happens only when setMasterUser was not called beforehand.
        if (masterUser == null) {
            setUpMasterUser();
        }

        prepareGrid();
        prepareShowButton();

        prepareAccordion();
    }

    private void prepareUserLoadsLayout() {
        usersLoads.setSpacing(true);
    }

    /**
     * Обработчик нажатия кнопки {@link #showButton}
     * Собирает информацию из грида о том, какие пользователи в нем выбраны, и при помощи
     * {@link #addLoadViewForFieldUser(FieldUserLoad)} добавляет им список задач
     */
    private void prepareShowButton() {
        showButton.setId("userLoadShowButton");
        showButton.setWidth("100%");
        showButton.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            // Both the list and the container are emptied first, so repeated clicks replace the
            // shown panels instead of appending duplicates.
            selectedFieldUsers.clear();
            usersLoads.removeAllComponents();
            // In MULTI mode getSelectedRows returns the item ids, which are the FieldUserLoad
            // beans themselves because the container is a BeanItemContainer of that type.
            for (Object o : grid.getSelectedRows()) {
                selectedFieldUsers.add((FieldUserLoad) o);
            }
            selectedFieldUsers.forEach(this::addLoadViewForFieldUser);
            // Index 1 is the user loads tab, as the second tab added in prepareAccordion, so the
            // view jumps to the panels just built.
            accordion.setSelectedTab(1);
        });
    }

    /**
     * Создает и добавляет в общий контейнер {@link #usersLoads} вид с задачами для конкретного {@link FieldUserLoad}
     * @param fieldUser экземпляр {@link FieldUserLoad} с информацией о конкретном пользователе
     */
    private void addLoadViewForFieldUser(FieldUserLoad fieldUser) {
        UserLoadView userLoadView = new UserLoadView();
        // The child view gets the same Spring context, so the context must already be set when the
        // button is clicked.
        userLoadView.setApplicationContext(applicationContext);
        userLoadView.setFieldUser(fieldUser.getFieldUser());
        usersLoads.addComponent(userLoadView);
    }

    /**
     * Получает из сессии {@link MasterUser} текущего пользователя
     */
    private void setUpMasterUser() {
        masterUser = MainView.getMasterUser(getSession());
    }

    private void prepareGrid() {
        // Each controllable user is wrapped once; task counts are not computed here but later,
        // when the grid reads the column.
        List<FieldUserLoad> users = DefaultService.getFieldUserManagementService().getControllableUsers(masterUser).stream()
                .map(FieldUserLoad::new)
                .collect(Collectors.toList());
        grid.setId("userLoadGridId");
        // The property ids match the getters of FieldUserLoad, so the "openedTasksCount" column
        // calls getOpenedTasksCount with its service queries for every row.
        grid.setColumns("fieldUser", "openedTasksCount");
        grid.getColumn("fieldUser").setHeaderCaption("Пользователь");
        grid.getColumn("openedTasksCount").setHeaderCaption("Задач");
        grid.setContainerDataSource(new BeanItemContainer<>(FieldUserLoad.class, users));
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setSizeFull();
    }

    private void prepareAccordion() {
        accordion.setSizeFull();
        addComponent(accordion);

        //Создаём первую вкладку в вертикальном лэйауте
        VerticalLayout firstTabVerticalLayout = createFirstTabLayout();
        prepareFirstTab(firstTabVerticalLayout);

        //Создаём вторую вкладку
        accordion.addTab(usersLoads, "Загрузка пользователей");

        //Делаем третью вкладку
        ReassignView reassignView = applicationContext.getBean("reassignViewProto", ReassignView.class);
        reassignView.setSizeFull();
        accordion.addTab(reassignView, "Задачи и действия всех подчиненных");

        // The tab name in the text is the toString of the selected component, which is why the tab
        // layouts override toString. masterUser must be non-null here.
        accordion.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) selectedTabChangeEvent -> {
            AuditTrail changeSelectedTab = new AuditTrail();
            changeSelectedTab.setMasterUser(masterUser.toString());
            changeSelectedTab.setOperationType(AuditTrailOperationType.MENU_CLICK);
            changeSelectedTab.setOperation(String.format("Переход на вкладку %s в меню Мои подчиненные",
                    selectedTabChangeEvent.getTabSheet().getSelectedTab()));
            DefaultService.getAuditTrailService().save(changeSelectedTab);
        });
    }

    private VerticalLayout createFirstTabLayout() {
        // toString returns the tab caption so that audit records name this tab in readable form.
        VerticalLayout firstTabVerticalLayout = new VerticalLayout() {
            @Override
            public String toString() {
                return "Выберите по каким пользователям отобразить";
            }
        };
        firstTabVerticalLayout.setSpacing(true);
        firstTabVerticalLayout.setMargin(true);
        firstTabVerticalLayout.addComponent(showButton);
        firstTabVerticalLayout.addComponent(grid);
        firstTabVerticalLayout.setHeight("100%");
        // An expand ratio of 1 gives the grid all height left after the button.
        firstTabVerticalLayout.setExpandRatio(grid, 1f);
        return firstTabVerticalLayout;
    }

    private void prepareFirstTab(VerticalLayout firstTabVerticalLayout) {
        accordion.addTab(firstTabVerticalLayout, "Выберите по каким пользователям отобразить");
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Вспомогательный класс для хранения сущности для отображения пользователей в гриде
     */
    public static class FieldUserLoad {
        /**
         * Пользователь
         */
        private final FieldUser fieldUser;
        /**
         * Количество открытых задач для него
         */
        private Long openedTasksCount;

        public FieldUserLoad(FieldUser fieldUser)
        {
            this.fieldUser = fieldUser;
        }

        public FieldUser getFieldUser() {
            return fieldUser;
        }

        /**
         * The result is recomputed on each call and also stored in the field. It is the number of
         * opened division tasks plus a count of CAPA records for this user's deviation account.
         * Those records must be changed or first-saved and not in list, must have a running
         * process instance, and must be in the APPROVED state. Example: 3 division tasks and 2
         * matching CAPAs give 5.
         */
        public Long getOpenedTasksCount() {
            MasterUser mm = DefaultService.getMasterUserManagementService().findByFieldUser(fieldUser);
            UserForDev deviationUser = DefaultService.getApplicationContext().getBean(UserService.class).findByMasterUser(mm);
            long capasCount = DefaultService.getApplicationContext().getBean(CapaService.class).findByResponsibleUserForDev(deviationUser).stream()
                    .filter(s -> (s.isChanged() || s.isFirstSave()) && s.isNotInList())
                    .filter(capa -> capa.getProcessInstance() != null)
                    .filter(capa -> capa.getProcessInstance().getState() == ProcessState.RUN)
                    .filter(capa -> capa.getCapaState() == CapaState.APPROVED)
                    .count();
            openedTasksCount = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(fieldUser).size() + capasCount;
            return openedTasksCount;
        }

        /**
         * Equality depends only on the wrapped user, so two wrappers built for the same FieldUser
         * count as one item.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FieldUserLoad that = (FieldUserLoad) o;
            return Objects.equals(fieldUser, that.fieldUser);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fieldUser);
        }
    }
}
