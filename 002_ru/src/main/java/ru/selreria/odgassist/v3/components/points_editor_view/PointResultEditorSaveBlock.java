/*
 * Lays out a horizontal strip beside a point result editor: a save button, popups with who made
 * the result and with the point's description, and a drop-down menu of actions. The constructor
 * asks the editor which actions it allows and adds a menu item for each, and every item only calls
 * back into the editor. refreshButtons must be called after the editor's value changes, since it
 * rebuilds the maker popup and resets the visibility of the corrections item and the hardware
 * item. setEnabled toggles only the save button and the change, remove and information items.
 */
package ru.selreria.odgassist.v3.components.points_editor_view;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.AbstractPointResultEditor;

/**
 * Блок управления результатом точки: кнопка сохранения, меню действий
 * и сведения об исполнителе для {@link PointResultEditor}
 */
public class PointResultEditorSaveBlock extends HorizontalLayout {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(PointResultEditorSaveBlock.class);
    /**
     * The editor this block drives; each button and menu command calls back into it.
     */
    private final PointResultEditor pointResultEditor;
    private final Button saveElement;
    private final MenuBar.MenuItem correctionMenuItem;
    /**
     * Optional menu items stay null when their condition fails in the constructor, so every use of
     * them checks for null first.
     */
    private MenuBar.MenuItem equipment;
    private MenuBar.MenuItem change;
    private MenuBar.MenuItem remove;
    private MenuBar.MenuItem information;
    /**
     * SimpleDateFormat is not thread safe and this instance is shared by all blocks, so every use
     * synchronizes on it.
     */
    private static final SimpleDateFormat localDate = new SimpleDateFormat("dd.MM.yy HH:mm");
    /**
     * Maker popup; it is removed and replaced on each refresh, so only one exists at a time.
     */
    private PopupView popupView;
    private final MenuBar menuBar;
    private final Button saveButton;

    /**
     * Конструктор создания блока сохранения
     *
     * @param pointResultEditor редактор точки с которым связан блок сохранения и управления
     */
    public PointResultEditorSaveBlock(PointResultEditor pointResultEditor) {
        this.pointResultEditor = pointResultEditor;
        menuBar = new MenuBar();
        menuBar.setId("point_result_menu_bar_id");
        saveButton = new Button();
        saveButton.setIcon(FontAwesome.SAVE);
        // The save button calls save() directly; whether saving is allowed is governed through
        // setSaveEnable and setSaveVisible.
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> pointResultEditor.save());
        addComponents(saveButton);
        this.saveElement = saveButton;
        DesktopSweepPointV2 value = pointResultEditor.getValue();
        // Runs before correctionMenuItem and equipment are assigned, so in this first call neither
        // item's visibility is set; the popup ends up at position 0, before the save button.
        refreshUserViewBlock(value);
        setSpacing(true);

        /*
         * Точка без формулы: значение вводится вручную
         */
        boolean noFormula = true;
        // noFormula stays true unless the formula is non-null and non-empty; an empty formula
        // counts as no formula.
        if (pointResultEditor.getPoint().getGroovyFormula() != null) {
            if (!pointResultEditor.getPoint().getGroovyFormula().isEmpty()) {
                noFormula = false;
            }
        } else {
            noFormula = true;
        }
        MenuBar.MenuItem menu = menuBar.addItem(I18nSupport.i18n_str("меню"), FontAwesome.ARROW_CIRCLE_O_DOWN, null);
        // The change item is offered only for editable points without a formula.
        if (pointResultEditor.canBeEdited() && noFormula) {
            change = menu.addItem(I18nSupport.i18n_str("изменить"), FontAwesome.EDIT, (MenuBar.Command & Serializable) menuItem -> {
                // An unsaved result cannot be edited: the user is told to save first, and only a
                // saved result switches to edit mode and re-enables the save button.
                if (pointResultEditor.isTransient()) {
                    Notification.show(I18nSupport.i18n_str("havetosave") + I18nSupport.i18n_str("сохранить"));
                } else {
                    pointResultEditor.edit();
                    setSaveEnable(true);
                }
            });
        }
        if (pointResultEditor.canBeRemoved()) {
            remove = menu.addItem(I18nSupport.i18n_str("удалить"), FontAwesome.REMOVE, (MenuBar.Command & Serializable) menuItem -> pointResultEditor.remove());
        }
        if (pointResultEditor.canBeExecuted()) {
            // Calculate is offered only when the point is also editable, while show-calculation is
            // offered for any executable point.
            if (pointResultEditor.canBeEdited()) {
                menu.addItem(I18nSupport.i18n_str("рассчитать"), FontAwesome.ARROW_CIRCLE_O_RIGHT, (MenuBar.Command & Serializable) menuItem -> {
                    // For editors built on AbstractPointResultEditor, every element of their
                    // filling view is saved before execute runs, so the calculation sees stored
                    // values.
                    if (pointResultEditor instanceof AbstractPointResultEditor) {
                        AbstractPointResultEditor abstractPointResultEditor = (AbstractPointResultEditor) pointResultEditor;
                        abstractPointResultEditor.fillingView.saveAllElements();
                    }
                    pointResultEditor.execute();
                });
            }
            menu.addItem(I18nSupport.i18n_str("показать.расчет"), FontAwesome.CALCULATOR, (MenuBar.Command & Serializable) menuItem -> {
                // Any exception while showing the formula details becomes a notification instead
                // of leaving the menu handler.
                try {
                    pointResultEditor.showFormulaDetails();
                } catch (Exception e) {
                    Notification.show("Ошибка расчета, обратитесь к администратору системы");
                }
            });
        }
        if (pointResultEditor.hasInformation()) {
            information = menu.addItem(I18nSupport.i18n_str("str_info_window_caption"), FontAwesome.INFO, (MenuBar.Command & Serializable) menuItem -> pointResultEditor.showInformation());
        }
        // Offered only for FLOAT points entered by hand; its visibility is later reset by
        // refreshUserViewBlock from isTransient.
        if (pointResultEditor.getPoint().getPointType() == PointType.FLOAT && noFormula) {
            equipment = menu.addItem(I18nSupport.i18n_str("из.оборудования"), FontAwesome.GEARS,
                    (MenuBar.Command & Serializable) menuItem -> {
                    });
        }
        // Created for every point but shown only when the editor reports corrections;
        // refreshButtons re-checks this.
        correctionMenuItem = menu.addItem(I18nSupport.i18n_str("исправления"), FontAwesome.PENCIL,
                (MenuBar.Command & Serializable) menuItem ->
                        pointResultEditor.showCorrections()
        );
        if (pointResultEditor.hasCorrections()) {
            correctionMenuItem.setVisible(true);
        } else {
            correctionMenuItem.setVisible(false);
        }
        String description = pointResultEditor.getPoint().getDescription();
        // The description popup is added only for a non-empty description, so the number of
        // components varies and shifts the maker popup's position.
        if (description != null && !description.isEmpty()) {
            PopupView popupInfoView = new PopupView("info",
                    new Label(description)
            );
            addComponent(popupInfoView);
            setComponentAlignment(popupInfoView, Alignment.MIDDLE_CENTER);
        }

        addComponent(menuBar);
        // Instruction text points keep the block but hide the whole action menu.
        if (pointResultEditor.getPoint() != null && pointResultEditor.getPoint().getPointType() == PointType.INSTRUCTION_TEXT) {
            menuBar.setVisible(false);
        }
    }

    /**
     * Метод по обновлению отображаемой информации о пользователе
     *
     * @param value - результат работы по точке, который отображается в редакторе
     */
    private void refreshUserViewBlock(DesktopSweepPointV2 value) {
        String userInfo = "нет";
        if (value != null) {
            // при вызове из конструктора пункт меню исправлений еще не создан
            if (value.getId() != 0L && correctionMenuItem != null) {
                correctionMenuItem.setVisible(true);
            }
            FieldUser maker = value.getMaker();
            // Without a maker no popup is built, and any earlier maker popup is left in place.
            if (maker != null) {
                userInfo = maker.toString();
                String stringDate;
                synchronized (localDate) {
                    stringDate = localDate.format(value.getFixDate());
                }
                Label taskCreationDate = new Label(String.format(I18nSupport.i18n_str("дата.выполнения.s"), stringDate));
                VerticalLayout content = new VerticalLayout(
                        new Label(String.format(I18nSupport.i18n_str("пользователь.s"), maker.toString())),
                        taskCreationDate);
                if (value.getEditReason() != null && !value.getEditReason().isEmpty()) {
                    String editReason = String.format(I18nSupport.i18n_str("изменено.причина.s"), value.getEditReason());
                    Label editReasonLabel = new Label(editReason);
                    content.addComponent(editReasonLabel);
                }
                content.setMargin(true);
                content.setSpacing(true);
                // The hardware item is hidden once the result is saved and shown while it is
                // unsaved.
                if (!pointResultEditor.isTransient()) {
                    if (equipment != null) {
                        equipment.setVisible(false);
                    }
                } else {
                    if (equipment != null) {
                        equipment.setVisible(true);
                    }
                }
                if (popupView != null) {
                    removeComponent(popupView);
                }
                popupView = new PopupView(maker.getName(), content);
                // Inserts before the last two components. Example: save button, description popup
                // and menu bar (3 after removing the old popup) give position 1, after the save
                // button; save button and menu bar alone give 0, and the value is clamped when
                // fewer remain.
                int position = getComponentCount() - 2;
                if (position < 0) {
                    position = 0;
                }
                addComponent(popupView, position);
                setComponentAlignment(popupView, Alignment.MIDDLE_CENTER);
                if (pointResultEditor.getPoint() != null && pointResultEditor.getPoint().getPointType() == PointType.INSTRUCTION_TEXT) {
                    popupView.setVisible(false);
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (saveElement != null) {
            saveElement.setEnabled(enabled);
        }
        safeEnable(information, enabled);
        safeEnable(remove, enabled);
        safeEnable(change, enabled);
    }

    /**
     * Метод по установке доступности меню для пункта, если пункт меню установлен
     *
     * @param information пункт меню
     * @param enabled     логическое условие устанавливаемое в пункт меню
     */
    private void safeEnable(MenuBar.MenuItem information, boolean enabled) {
        if (information != null) {
            information.setEnabled(enabled);
        }
    }

    /**
     * Устанавливает доступность кнопки сохранения
     *
     * @param saveEnable - условие для кнопки
     */
    public void setSaveEnable(boolean saveEnable) {

        // Throws no null error in practice because saveElement is assigned in the constructor.
        this.saveElement.setEnabled(saveEnable);
    }


    /**
     * Same button as the constructor's save button; the interface's setSaveVisible can pass
     * through here.
     */
    public void setSaveVisible(boolean visible) {
        this.saveElement.setVisible(visible);
    }

    /**
     * Call after the editor's value changes: it rechecks corrections, then rebuilds the maker
     * popup and the hardware item's visibility.
     */
    public void refreshButtons() {
        if (pointResultEditor.hasCorrections()) {
            correctionMenuItem.setVisible(true);
        } else {
            correctionMenuItem.setVisible(false);
        }
        DesktopSweepPointV2 value = pointResultEditor.getValue();
        refreshUserViewBlock(value);
    }

    /**
     * Leaves only the popups visible; later refreshes do not bring the menu or save button back.
     */
    public void showOnlyName() {
        this.menuBar.setVisible(false);
        this.saveButton.setVisible(false);
    }
}
