/*
 * Builds the editor view for a point whose result lives in a Word 365 document tied to the task's
 * process. The inner representation is put together in its constructor. It holds a link to the
 * newest document record for the process and a button that asks the OneDrive REST client to reset
 * the current master user's password, then shows the returned name and password in a modal window.
 * Below them come a help link and, when the newest record has related records, a history grid
 * whose rows open their read-only links on double click. If no record or share link is found,
 * notifyAboutProblems turns the open link into a disabled message carrying the template, process
 * and task ids.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.data.Item;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Link;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Word365Hotseat;
import ru.od.print_control.repository.Word365HotseatRepository;
import ru.selreria.odgassist.controller.RestOneDriveAPI;
import ru.selreria.odgassist.controller.RestOneDriveAPIInterface;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

/**
 * Supplies an Office365Representation as the visual part of the inherited editor; prexecute is
 * left empty.
 */
public class Office365Integration extends AbstractPointResultEditor {
    private final Logger logger = LoggerFactory.getLogger(Office365Integration.class);

    public Office365Integration(Point point, DivisionTask divisionTask,
                                DataSourceExecutorInterface dataSourceExecutor,
                                LayoutOrientation layoutOrientation) {
        super(point, divisionTask, dataSourceExecutor, layoutOrientation);
    }

    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 result) {
        return new Office365Representation(point, result);
    }


    /**
     * Inner, non-static class, so its constructor can read divisionTask from the enclosing editor
     * and call notifyAboutProblems. The whole UI is built once in the constructor and is not
     * rebuilt when setResult is called.
     */
    class Office365Representation extends VerticalLayout implements PointValueVisualRepresentation {

        private final Point point;
        /**
         * Not final because setResult replaces it, while point stays fixed for the life of the
         * view.
         */
        private DesktopSweepPointV2 result;

        Office365Representation(Point point, DesktopSweepPointV2 result) {
            this.point = point;
            // One client instance is captured here and reused by every click of the password
            // button.
            RestOneDriveAPIInterface rest = RestOneDriveAPI.getInstance();

            // Added first with no caption or target; its caption and resource are filled in
            // further down, once the hotseat record has been looked up.
            Link openDocumentInWord = new Link();
            addComponent(openDocumentInWord);

            Button btn = new Button("Для получения имени пользователя и сброса пароля для редактирования, нажмите на кнопку");
            btn.setId("get_password_btn_id");
            addComponent(btn);

            Link helpLing = new Link();
            addComponent(helpLing);

            // The intersection cast makes the lambda Serializable, which Vaadin needs for
            // listeners kept in the session.
            btn.addClickListener((Button.ClickListener & Serializable) event -> {
                // The master user is read from the session at click time, not at construction, so
                // each click resets the password of whoever is logged in at that moment.
                MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
                String dataForWord365;
                try {
                    // The reply is expected to hold the user name and the password separated by
                    // "<br/>". If there is no separator, index 1 throws
                    // ArrayIndexOutOfBoundsException, which is handled like an IOException.
                    dataForWord365 = rest.resetUserPasswordAndGetData(masterUser.getId() + "");
                    // The fields are created only after the REST call returns, so a failed call
                    // shows no window at all.
                    TextField name = new TextField("Имя пользователя пространства odgAssist в Microsoft");
                    name.setId("name_field_id");
                    name.setWidth("100%");
                    // Example: a reply of "alice <br/> s3cret" gives "alice" here and "s3cret" for
                    // the password field, since each part is trimmed; any text after a second
                    // separator is dropped.
                    name.setValue(dataForWord365.split("<br/>")[0].trim());
                    TextField pass = new TextField("Пароль пользователя пространства odgAssist в Microsoft");
                    pass.setId("pass_field_id");
                    pass.setWidth("100%");
                    pass.setValue(dataForWord365.split("<br/>")[1].trim());
                    VerticalLayout verticalLayout1 = new VerticalLayout(name, pass);
                    Panel content = new Panel(verticalLayout1);
                    content.setSizeFull();

                    verticalLayout1.setWidth("100%");
                    verticalLayout1.setSpacing(true);
                    verticalLayout1.setMargin(true);
                    // Modal window sized to 30% of the browser in both directions; the panel fills
                    // it, so content that does not fit scrolls inside the panel.
                    Window window = new Window("Имя и пароль", content);
                    window.setModal(true);
                    window.setWidth("30%");
                    window.setHeight("30%");
                    getUI().addWindow(window);
                } catch (IOException | ArrayIndexOutOfBoundsException e) {
                    String msg = "Ошибка выдачи нового логина и пароля для OFFICE 365";
                    logger.error(msg, e);
                    Notification.show(msg + ", пожалуйста, обратитесь в техническую поддержку");
                }
            });
            this.setSpacing(true);
            this.result = result;

            // Both links open in a new browser tab.
            openDocumentInWord.setTargetName("_blank");
            helpLing.setTargetName("_blank");
            helpLing.setCaption("Возникла проблема с Word? Нажмите сюда для получения инструкций");
            helpLing.setResource(new ExternalResource("https://docs.example/help/word365-instructions"));
            // Chooses the process whose Word 365 records are looked up: the task's own process, or
            // the parent task's process when the task has none.
            ProcessInstance processInstanceForHotseat;
            if (divisionTask.getProcess() == null) {
                processInstanceForHotseat = divisionTask.getParentDivisionTask().getProcess();
            } else {
                processInstanceForHotseat = divisionTask.getProcess();
            }
            // последняя (с наибольшим id) запись Word365 для процесса
            Word365Hotseat file = DefaultService.getApplicationContext()
                    .getBean(Word365HotseatRepository.class)
                    .findByProcessInstance(processInstanceForHotseat)
                    .stream()
                    .max(Comparator.comparing(Word365Hotseat::getId))
                    .orElse(null);
            // Two cases end in the warning caption: no record for the process, or a newest record
            // without a share link. Older records are not tried instead; with records of ids 3, 7
            // and 5, only record 7 is checked.
            if (file != null) {
                if (file.getShareLink() != null) {
                    openDocumentInWord.setCaption("Открыть документ в Word365");
                    openDocumentInWord.setResource(new ExternalResource(file.getShareLink()));
                } else {
                    notifyAboutProblems(openDocumentInWord);
                }
            } else {
                notifyAboutProblems(openDocumentInWord);
            }
            // The history comes from the newest record's own list of related records, sorted
            // oldest first by creation date. Without a record the warning caption is applied
            // again, which leaves the link as it already was.
            if (file != null) {
                List<Word365Hotseat> files = file.getWord365HotseatList()
                        .stream()
                        .sorted(Comparator.comparing(Word365Hotseat::getCreateDate))
                        .collect(Collectors.toList());
                // An empty history adds no grid, so the layout then ends with the help link.
                if (!files.isEmpty()) {
                    Grid history = new Grid("История");
                    history.setId("document_history_id");
                    history.setWidth("100%");
                    addComponent(history);
                    // A fixed height of 120 pixels keeps the grid compact; longer histories scroll
                    // inside it.
                    history.setHeight((float) 120, Sizeable.Unit.PIXELS);
                    history.setHeaderVisible(false);
                    HibernateBeanItemContainer<Word365Hotseat> container =
                            new HibernateBeanItemContainer<>(Word365Hotseat.class, files);
                    // Wraps the bean container so a formatted date column can be added without
                    // changing the entity.
                    GeneratedPropertyContainer hc = new GeneratedPropertyContainer(container);
                    hc.addGeneratedProperty("date", new PropertyValueGenerator<String>() {
                        @Override
                        public String getValue(Item item, Object itemId, Object propertyId) {
                            // The item id is the entity itself, so the creation date is read
                            // straight from it and formatted with the application's shared
                            // date-time format.
                            Word365Hotseat wh = (Word365Hotseat) itemId;
                            return DefaultService.getDateTimeFormatClass().format(wh.getCreateDate());
                        }

                        @Override
                        public Class<String> getType() {
                            return String.class;
                        }
                    });
                    // Shows two columns: the generated date and the entity's readOnlyShareLink
                    // property.
                    history.setColumns(
                            "date", "readOnlyShareLink");

                    history.setContainerDataSource(hc);
                    // A double click opens the row's read-only link in a new tab. Rows without a
                    // link do nothing, and single clicks are ignored.
                    history.addItemClickListener(
                            (ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
                                if (itemClickEvent.isDoubleClick()) {
                                    Word365Hotseat word365Hotseat = (Word365Hotseat) itemClickEvent.getItemId();
                                    String readOnlyShareLink = word365Hotseat.readOnlyShareLink;
                                    if (readOnlyShareLink != null) {
                                        getUI().getPage().open(readOnlyShareLink, "_blank");
                                    }
                                }
                            }
                    );
                }
            } else {
                notifyAboutProblems(openDocumentInWord);
            }
        }

        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public DesktopSweepPointV2 getResult() {
            return result;
        }

        /**
         * Replaces the stored result only; the links, button and history built in the constructor
         * stay unchanged.
         */
        @Override
        public void setResult(DesktopSweepPointV2 result) {
            this.result = result;
        }
    }

    /**
     * Turns the link into a disabled message carrying the template, process and task ids of the
     * enclosing editor's task. Any exception while building the caption is swallowed before
     * setEnabled runs, and the link then keeps its previous caption and stays enabled.
     */
    private void notifyAboutProblems(Link openDocumentInWord) {
        try {
            // Example: template 4, process 12 and task 31 give a caption containing "ID Шаблона
            // процесса 4 ID процесса 12 ID задачи 31" followed by the request to tell the
            // administrator.
            openDocumentInWord.setCaption(String.format("Возникла проблема при интеграции с word 365.ID Шаблона процесса %d" +
                            " ID процесса %d" +
                            " ID задачи %d" +
                            "Сообщите администратору эти данные для решения проблемы.  "
                    , divisionTask.getProcess().getTemplate().getId(),
                    divisionTask.getProcess().getId(), divisionTask.getId()));
            openDocumentInWord.setEnabled(false);
        } catch (Exception ignored) {

        }
    }

    /**
     * Nothing needs preparing before execution for this point type.
     */
    @Override
    public void prexecute() {

    }
}
