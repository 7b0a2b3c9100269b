/*
 * Vaadin view that lists CAPA records in a grid and opens a form to add, view or edit them. The
 * constructor builds the whole layout and loads the grid once. attach then reads the signed-in
 * user from the session and reloads the grid, so the records shown depend on that user. Each grid
 * click sets selectedCapa; the view, edit and download actions check it before acting, and every
 * form they open gets a change handler that reloads the grid. setHistoryViewMode reuses the view
 * to show one record's history with the toolbar hidden.
 */
package ru.od.deviation_control.services.v2_clean_components;

import com.vaadin.annotations.Theme;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;

import ru.od.deviation_control.services.downloader.GridDownloadButton;
import ru.od.deviation_control.services.downloader.PdfDownloadButton;
import ru.od.deviation_control.services.for_tab_view.GridDownloadButtonPreparator;
import ru.od.deviation_control.services.forms.CapaReportForm;
import ru.od.deviation_control.services.grids.CommonGrid;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Prototype scope gives each lookup of this bean its own view, with its own grid, selection and
 * user.
 */
@UIScope
@Scope("prototype")
@SpringComponent
@Theme("mytheme")
public class CapaListView extends HorizontalSplitPanel implements View {

    private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private final static Logger logger = LoggerFactory.getLogger(CapaListView.class);

    private final CapaService capaService;
    private final ApplicationContext applicationContext;
    /**
     * The last clicked grid row; reloading the grid does not clear it.
     */
    Capa selectedCapa;

    // кнопка добавления новой CAPA
    Button addCapa = new Button("CAPA", FontAwesome.PLUS);
    GridDownloadButton gridDownloadButton;
    GridDownloadButtonPreparator gridDownloadButtonPreparator;

    private PdfDownloadButton pdfDownloadButton;
    /**
     * Absolute path to CAPA.pdf, built in init before pdfDownloader passes it to the download
     * button.
     */
    private String filePath = "";

    // компоненты вью
    private VerticalLayout layout;
    private Window window;

    // грид с CAPA
    private CommonGrid capaGrid = new CommonGrid();
    // текст для фильтра
    private TextField filter = new TextField();
    // разметка для панели инструментов
    private HorizontalLayout toolbar;
    // пользователь из сессии
    private UserForDev userForDev;

    @Autowired
    public CapaListView(ApplicationContext applicationContext, CapaService capaService) {

        this.applicationContext = applicationContext;
        this.capaService = capaService;
        // init runs inside the constructor, before the view is attached. userForDev is still null
        // then, so the first grid fill lists all CAPAs without copies.
        init();
    }

    public void init() {
        // настройка элементов вью: лэйаут, меню
        setUpLayotsForDeviationsView();
        // абсолютный путь к файлу CAPA
        String filePaths = new File("").getAbsolutePath();
        filePath = filePaths + "/CAPA.pdf";
        // файл для загрузки по нажатию на кнопку
        pdfDownloader();
        // выбор строки в гриде
        setUpButtonClickListeners();
    }

private void setUpButtonClickListeners() {
        // Every click, single or double, updates the selection, and a double click then opens the
        // edit form for that row. The intersection cast makes the lambda Serializable so it can be
        // serialized with the UI.
        capaGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> {selectedCapa =(Capa)e.getItemId();
                if (e.isDoubleClick()) {
                        editCapa();
        }});
    }

        // диалог для редактирования CAPA
private void editCapa() {
        // проверяем выделение
        if (checkSelectedCapa()) return;

        // открываем диалог редактирования выделенной CAPA
        CapaReportForm capaReportForm =
                applicationContext.getBean("capaReportFormProto", CapaReportForm.class);
        // The selected record is loaded into a new prototype form, and the handler set next
        // reloads the grid when the form reports a change.
        capaReportForm.editCapa(selectedCapa);
        capaReportForm.setChangeHandler(() -> {

        // обновляем данные в гриде от сервиса
        updateListForCapa();
        });
        }

// проверка выделения грида
private boolean checkSelectedCapa() {

        // Returns true when nothing is selected so callers can return early; the notice text is
        // read from MessagesBundle.
        if (selectedCapa == null) {

        Notification.show(messages.getString("str_select_capa_from_grid"));
        return true;
        }
        return false;
        }

private void addCapa() {

        // Only users listed in the CAPA roles of their group's deviation bucket may add a CAPA.
        // This needs the session user, its group and the bucket to be set.
        if (userForDev.getUserGroup().getDeviationBucket().getRolesForCapa().contains(userForDev)) {

                addCapaToTab();
                } else {Notification.show("У вас нет прав добавления САРА",
                Notification.Type.HUMANIZED_MESSAGE);}
        }

void addCapaToTab() {

        // добавление новой CAPA из вкладки CAPA
        CapaReportForm capaReportForm =  applicationContext.getBean("capaReportFormProto", CapaReportForm.class);
        // Once the new CAPA is saved through the form, this handler reloads the grid so the record
        // appears.
        capaReportForm.setChangeHandler(() -> {

        // обновляем грид после добавления новой CAPA
        updateListForCapa();
        });
        capaReportForm.editCapa(new Capa());
        }

// настройка представления
private void setUpLayotsForDeviationsView() {

        // разметка-вью
        layout = new VerticalLayout();

        // настраиваем меню: добавление, просмотр, редактирование, скачивание
        MenuBar barmenu = new MenuBar();
        // One top-level item holds all the CAPA actions, and each command is cast to Serializable
        // like the grid listener.
        MenuBar.MenuItem mainElement = barmenu.addItem("Действия с CAPA", null, null);

        mainElement.addItem("Добавить", FontAwesome.PLUS,
                (MenuBar.Command & Serializable) menuItem -> {

                addCapa();});

        mainElement.addItem("Просмотр", FontAwesome.CLIPBOARD,
                (MenuBar.Command & Serializable) i -> {
                viewCapa();
                });

        mainElement.addItem("Редактировать", FontAwesome.EDIT,
                (MenuBar.Command & Serializable) menuItem ->
                editCapa());

        // загрузить файл CAPA
        mainElement.addItem("Скачать", FontAwesome.DOWNLOAD,
                (MenuBar.Command & Serializable) menuItem ->  {
                // проверяем выделение
                if (selectedCapa == null) {
                // The download action checks the selection itself rather than through
                // checkSelectedCapa, and shows the notice as a humanized message.
                Notification.show(messages.getString("str_select_capa_from_grid"),
                Notification.Type.HUMANIZED_MESSAGE);
                return;
                }

                // запускаем скачивание файла через скрытую кнопку
                pdfDownloadButton.hiddenDownloadCapa(this);});

        toolbar = new HorizontalLayout(barmenu);

        // формируем кнопку скачивания таблицы
        gridDownloadButtonPreparator = new GridDownloadButtonPreparator(gridDownloadButton, capaGrid);
        // The preparator builds the table download button for capaGrid. Index 1 in the next line
        // places that button right after the menu bar.
        gridDownloadButtonPreparator.setUpGridDownloadButton();


        toolbar.addComponent(gridDownloadButtonPreparator.getGridDownloadButton(),1);

        // настройка внешнего вида компонентов, добавляем компоненты на лэйаут
        capaGrid.setSizeFull();

        layout.addComponents(toolbar,  capaGrid);
        layout.setMargin(new MarginInfo(false, false, false, true));
        capaGrid.setSizeFull();

        // грид занимает всё свободное пространство лэйаута
        layout.setExpandRatio(capaGrid,1.0f);
        layout.setSizeFull();
        setSizeFull();
        // With the panel's default percentage unit, 100 puts the divider at the far edge, so the
        // layout fills the panel.
        setSplitPosition(100);

        // обновляем данные в гриде
        updateListForCapa();

        // On a split panel, addComponent fills the first empty side, so the layout becomes the
        // first component.
        addComponent(layout);
    }

    // выбрали строку в гриде - просмотр карточки CAPA
private void viewCapa() {

        // проверяем выделение
        if (checkSelectedCapa()) return;

        // открываем диалог просмотра выделенной CAPA
        CapaReportForm capaReportForm =
        applicationContext.getBean("capaReportFormProto", CapaReportForm.class);
        // View-only mode is set before the record is loaded, so the form opens read-only.
        capaReportForm.setViewOnlyMode();
        capaReportForm.editCapa(selectedCapa);
        capaReportForm.setChangeHandler(() -> {

        // обновляем данные в гриде
        updateListForCapa();
        });
        }

// файл для загрузки
private void pdfDownloader() {
        // создаем кнопку-ссылку с иконкой
        pdfDownloadButton = new PdfDownloadButton("Скачать CAPA", filePath, "CAPA");
        pdfDownloadButton.setIcon(FontAwesome.DOWNLOAD);
        }

// обновляем данные в гриде с CAPA
public void updateListForCapa () {

        // A user allowed to view all CAPAs, or no user at all, sees every CAPA without copies; any
        // other user sees only the CAPAs they are responsible for.
        if (userForDev != null) {

        if (userForDev.isViewAllCapas()) {
        capaGrid.setContainerDataSource(new BeanItemContainer<>(Capa.class,
        capaService.findAllCapaNoCopies()));
        } else {
        capaGrid.setContainerDataSource(new BeanItemContainer<>(Capa.class,
        capaService.findByResponsibleUserForDev(userForDev)));
        }
        } else {

        capaGrid.setContainerDataSource(new BeanItemContainer<>(Capa.class,
        capaService.findAllCapaNoCopies()));
        }
        }

/**
 * History mode hides the toolbar, which makes attach skip its reload, and fills the grid with the
 * record's history sorted by ascending id.
 */
public void setHistoryViewMode (Capa capa) {
    toolbar.setVisible(false);
    capaGrid.setCapaODGParametrs();
    capaGrid.setSizeFull();
    BeanItemContainer<Capa> container = new BeanItemContainer<>(Capa.class, capa.getCapasHistory()
            .stream()
            .sorted(Comparator.comparing(Capa::getId))
            .collect(Collectors.toList()));
    capaGrid.setContainerDataSource(container);
}


/**
 * Navigation does nothing here; the grid is loaded in the constructor and again in attach.
 */
@Override
public void enter(ViewChangeListener.ViewChangeEvent event) {

        }

@Override
public void attach() {
        super.attach();
        // The session attribute is read on every attach, so a view created before the user signed
        // in still gets the user; the grid download button receives the same user.
        userForDev = (UserForDev)getUI().getSession().getAttribute("dev_user");
        gridDownloadButtonPreparator.getGridDownloadButton().setUser(userForDev);
        // в режиме истории грид заполнен историей CAPA
        if (toolbar.isVisible()) {
            updateListForCapa();
        }
        }
        }
