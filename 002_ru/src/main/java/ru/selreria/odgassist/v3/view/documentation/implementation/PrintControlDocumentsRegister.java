package ru.selreria.odgassist.v3.view.documentation.implementation;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.data.util.filter.UnsupportedFilterException;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import od.util.DocumentPathInTree;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.I18nSupport;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskToDocumentWrapperRepository;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskElement;
import ru.selreria.odgassist.v3.view.documentation.PrintControlDocumentsRegisterDesign;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

/**
 * Реестр документов, хранящихся в PrintControl
 */
@SpringComponent
@UIScope
public class PrintControlDocumentsRegister extends PrintControlDocumentsRegisterDesign implements DivisionTaskElement {

    //Репозиторий для получения документов
    private final DocWrapperRepository documentBeanRepository;
    //Репозиторий для сохранения выбранных документов
    private final DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository;
    //Выбранный документ
    private DocumentWrapper documentWrapper;
    //Связь между выбранным документом и задачей
    private DivisionTaskToDocumentWrapperJoint divisionTaskToDocumentWrapperJoint;
    /**
     * Task the selection is saved against; while null, grid clicks save nothing.
     */
    private DivisionTask divisionTask;
    //Флаг - разрешено ли взаимодействие с грид элементом
    private boolean enabled = true;
    //Текущая дата
    private final Date currentDate = new Date();
    //Строка предфильтрации
    private String prefilter;

    //Подключение зависимостей через конструктор
    @Autowired
    public PrintControlDocumentsRegister(DocWrapperRepository documentBeanRepository, DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository) {
        this.documentBeanRepository = documentBeanRepository;
        this.divisionTaskToDocumentWrapperRepository = divisionTaskToDocumentWrapperRepository;
    }

    //Предфильтрация. Сделана для быстрого поиска документов по группе документов
    public void setPrefilter(String prefilter) {
        this.prefilter = prefilter;
    }

    //Заполнение таблицы при загрузке
    @Override
    public void attach() {
        super.attach();

        prepareMainGridColumns();

        createMainGridSelectionListener();

        // Enabled shows the full filterable register; disabled shows a single read-only row with
        // the stored document.
        if (enabled) {
            drawGrid();
        } else {
            setValue();
        }

    }

    //Заполнение таблицы (только текущий документ)
    private void setValue() {
        List<DocumentWrapper> documentWrappers = new ArrayList<>();
        if (documentWrapper != null) {
            documentWrappers.add(documentWrapper);
            // The current document is resolved before the row is built so the version column and
            // full path are filled.
            setDocumentFromArray(currentDate, documentWrapper);
        }

        HibernateBeanItemContainer<DocumentWrapper> container = new HibernateBeanItemContainer<>(DocumentWrapper.class, documentWrappers);
        mainGrid.setContainerDataSource(getContainer(container));
        mainGrid.setHeaderVisible(false);
        // Fixed height of one row, since only the stored document or nothing is shown.
        mainGrid.setHeight(60, Sizeable.Unit.PIXELS);
    }

    //Обработчик нажатия о строке в таблице
    private void createMainGridSelectionListener() {
        // No listener in read-only mode, so selection never reaches the repository.
        if (enabled) {
            mainGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) this::processEvent);
        }
    }

    //Обработка события нажатия (сохранение выбранного документа)
    private void processEvent(SelectionEvent selectionEvent) {
        if (divisionTask != null) {
            // The joint is created once and reused, so repeated clicks update the same record
            // instead of adding new ones.
            if (divisionTaskToDocumentWrapperJoint == null) {
                divisionTaskToDocumentWrapperJoint = new DivisionTaskToDocumentWrapperJoint();
                divisionTaskToDocumentWrapperJoint.setDivisionTask(divisionTask);
                divisionTaskToDocumentWrapperJoint.setProcessInstance(divisionTask.getProcess());
            }
            Set<Object> selectionEventSelected = selectionEvent.getSelected();
            // Only the first selected item is kept; a cleared selection stores null, which later
            // fails isValid.
            DocumentWrapper selected = (DocumentWrapper) selectionEventSelected.stream().findFirst().orElse(null);
            divisionTaskToDocumentWrapperJoint.setDocumentWrapper(selected);
            divisionTaskToDocumentWrapperRepository.save(divisionTaskToDocumentWrapperJoint);
        }
    }

    //Настройка смысла столбцов в таблице (состав и наименование столбцов)
    private void prepareMainGridColumns() {
        // Column ids must match DocumentWrapper properties or the generated "fullPath" added in
        // getContainer.
        mainGrid.setColumns("workGroup", "rootDocName", "document", "fullPath");
        mainGrid.getColumn("workGroup").setHeaderCaption("Группа");
        mainGrid.getColumn("rootDocName").setHeaderCaption("Имя документа");
        mainGrid.getColumn("document").setHeaderCaption("Версия документа");
        mainGrid.getColumn("fullPath").setHeaderCaption("Полный путь");
    }

    //Заполнение таблицы, загрузка и все что с этим связано)
    private void drawGrid() {
        //Получение из репозитория документов и фильтрация их в соответствии с правилами (не удалены + предфильтрация на группу, если она задана)
        List<DocumentWrapper> documentBeans = documentBeanRepository.findAll().stream().
                filter(this::shouldBeShown).collect(Collectors.toList());

        List<DocumentWrapper> documentBeanList;
        // Matching is a case-insensitive substring of the group name, e.g. prefilter "eng" matches
        // group "Engineering"; documents without a group are dropped.
        if (prefilter != null && !prefilter.isEmpty()) {
            documentBeanList = documentBeans.stream().
                    filter(e -> e.getWorkGroup() != null && e.getWorkGroup().getGroupName() != null).
                    filter(e -> e.getWorkGroup().getGroupName().toLowerCase().contains(prefilter.toLowerCase())).
                    collect(Collectors.toList());
            if (documentBeanList.isEmpty()) {
                Notification.show(String.format("Группа %s не содержит документов или отсутствует", prefilter), Notification.Type.WARNING_MESSAGE);
            }
        } else {
            documentBeanList = documentBeans;
        }

        //Оставляем только актуальные версии документов
        for (DocumentWrapper wrapper : documentBeanList) {
            setDocumentFromArray(currentDate, wrapper);
        }

        //Заполнение грида
        HibernateBeanItemContainer<DocumentWrapper> container = new HibernateBeanItemContainer<>(DocumentWrapper.class, documentBeanList);
        mainGrid.setContainerDataSource(getContainer(container));

        // A second header row is left over from an earlier filter row; it is removed before
        // GridFilter adds a new one, so redraws don't stack filter rows.
        boolean mainGridIsEmpty = mainGrid.getHeaderRowCount() > 1;
        if (mainGridIsEmpty) {
            mainGrid.removeHeaderRow(1);
        }

        GridFilter gridFilter = new GridFilter(mainGrid, container);
        gridFilter.fillingGrid();

        try {
            // Restores the stored choice; failures, such as the document being filtered out, are
            // ignored so drawing still finishes.
            if (documentWrapper != null) {
                DivisionTask task = divisionTask;
                divisionTask = null;
                try {
                    mainGrid.select(documentWrapper);
                } finally {
                    divisionTask = task;
                }
            }
        } catch (Exception e) {
        }
    }

    //Правила фильтрации по обязательным к отображению элементам (см. drawGrid)
    private boolean shouldBeShown(DocumentWrapper documentBean) {
        return !documentBean.getDeleted();
    }

    //Отбор актуальной версии документа по дате
    private void setDocumentFromArray(Date date, DocumentWrapper documentWrapper) {
        // A document already set is kept; only an empty one is filled from its versions.
        if (documentWrapper.getDocument() == null) {
            if (documentWrapper.getDocumentTestArray() != null && !documentWrapper.getDocumentTestArray().isEmpty()) {
                documentWrapper.setDocument(documentWrapper.getDocumentTestArray()
                        .stream()
                        .filter(e -> e.getStartOrderDate().before(date) && e.getOutOfOrderDate().after(date))
                        .findFirst()
                        .orElse(null));
            }
        }
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
        if (divisionTask != null) {
            // Loads the stored choice now, before attach draws the grid, so it can be preselected.
            selectNotNullTask(divisionTask);
        }
    }

    //Загрузка ранее выбранного документа: сначала по задаче, затем по процессу
    private void selectNotNullTask(DivisionTask divisionTask) {
        List<DivisionTaskToDocumentWrapperJoint> task = divisionTaskToDocumentWrapperRepository.findByDivisionTask(divisionTask);
        if (task.isEmpty()) {
            // With no record for this task, the process's record only supplies the document; the
            // joint stays null so the first click creates a new record for this task.
            task = divisionTaskToDocumentWrapperRepository.findByProcessInstance(divisionTask.getProcess());
        } else {
            divisionTaskToDocumentWrapperJoint = task.get(0);
        }
        if (!task.isEmpty()) {
            documentWrapper = task.stream().findFirst().get().getDocumentWrapper();
        }
    }

    /**
     * Установка полного пути для documentBean (см. DocumentPathInTree)
     *
     * @param container из которого берутся объекты
     * @return GeneratedPropertyContainer с полным путем
     */
    public static GeneratedPropertyContainer getContainer(HibernateBeanItemContainer container) {
        // Wraps the container to add a computed "fullPath" column that has no backing property.
        GeneratedPropertyContainer ds = new GeneratedPropertyContainer(container);
        ds.addGeneratedProperty("fullPath", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                DocumentWrapper documentWrapper = (DocumentWrapper) itemId;
                try {
                    // Without a group or a resolved document the path shows "-"; a null deeper in
                    // the path is also turned into "-".
                    if (documentWrapper.getWorkGroup() != null && documentWrapper.getDocument() != null) {
                        return DocumentPathInTree.showPath(documentWrapper.getDocument());
                    } else {
                        return "-";
                    }
                } catch (NullPointerException exception) {
                    return "-";
                }
            }

            @Override
            public Container.Filter modifyFilter(Container.Filter filter) throws UnsupportedFilterException {
                return super.modifyFilter(filter);
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        return ds;
    }

    /*
     Методы интерфейса DivisionTaskElement
     */

    /**
     * Установка задачи
     *
     * @param divisionTask для последующего сохранения
     * @return этот компонент
     */
    @Override
    public Component getComponent(DivisionTask divisionTask) {
        this.setDivisionTask(divisionTask);
        return this;
    }

    /**
     * Проверка, что в реестре выбран документ
     *
     * @param runnable не используется
     * @return true, если документ выбран
     */
    @Override
    public boolean isValid(Runnable runnable) {
        boolean result;
        // Passes only after a document has been chosen and saved via the joint; a document shown
        // from the process record alone does not count.
        if (divisionTaskToDocumentWrapperJoint == null || divisionTaskToDocumentWrapperJoint.getDocumentWrapper() == null) {
            Notification.show("Не выбран элемент в реестре. Выберите его из списка");
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Можно ли изменить состав
     *
     * @param divisionTask текущая задача
     * @return true, если задачу можно выполнить и она не завершена
     */
    @Override
    public boolean isEnabled(DivisionTask divisionTask) {
        // Editable only while the task can be run and is not yet complete.
        return divisionTask.getCanBeRun() && !divisionTask.isComplete();
    }

    /**
     * Разрешение взаимодействия с гридом; при false отображается только выбранный документ
     *
     * @param enabled флаг разрешения
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isTransient() {
        // Not transient: this element takes part in the task's stored data.
        return false;
    }

    //Ну тут у нас реестр сам сохраняет нужные значения в нужном месте
    @Override
    public void saveChanges() {

    }

    @Override
    public boolean showSaveLine() {
        return false;
    }

    /**
     * Укажет вкладке область, для которой этот грид
     *
     * @return название реестра
     */
    @Override
    public String toString() {
        return I18nSupport.i18n_str("реестр.документов");
    }

}
