/*
 * Shows every automate register in a grid beside an editor panel that fills the rest of the
 * screen. Clicking a row stores that register as the current selection and opens it in the editor.
 * "Добавить" opens the editor on a new, empty register. "Удалить" deletes the stored selection,
 * reloads the grid from the service and blocks the editor. The grid is rebuilt from
 * service.findAllAutomateRegisters() each time updateRegisterGrid runs, and the editor receives
 * this view through setCallBackView.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.register.AutomateRegister;
import ru.selreria.odgassist.service.RegisterService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

@UIScope
@SpringComponent
public class AutomateRegisterView extends HorizontalLayout implements View {
    private VerticalLayout root = new VerticalLayout();
    private Grid registerGrid = new Grid("Список регистров");
    private Button addRegistr = new Button("Добавить");
    private Button delRegistr = new Button("Удалить");
    private final RegisterService service;
    private AutomateRegisterEditor editor;

    // ** Selection
    private AutomateRegister register;

    @Autowired
    public AutomateRegisterView(RegisterService service) {
        this.service = service;
        editor = new AutomateRegisterEditor(service);

        addComponents(root, editor);
        setSizeFull();

        // Компоновка grid.
        root.setHeight("100%");
        editor.setSizeFull();
        root.addComponents(registerGrid, addRegistr);

        // Подготовка Grid.
        BeanItemContainer<AutomateRegister> container = new HibernateBeanItemContainer<AutomateRegister>(AutomateRegister.class, service.findAllAutomateRegisters());
        registerGrid.setContainerDataSource(container);

        // Слушатели
        addRegistr.addClickListener((Button.ClickListener & Serializable) clickEvent -> addRegister());
        registerGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> clickOnRegistersGrid(itemClickEvent));
        editor.setCallBackView(this);

        addRegistr.setWidth("100%");

        registerGrid.setSizeFull();


        root.setMargin(true);
        root.setSpacing(true);

        root.addComponent(delRegistr);
        initTable();
        delRegistr.addClickListener((Button.ClickListener & Serializable) variant-> delRegister());
        delRegistr.setWidth("100%");
        // Ratio 1 gives the grid all spare height while the two buttons keep their natural height.
        root.setExpandRatio(registerGrid,1);
    }


    /**
     * With no selection, nothing is deleted, but the grid is still reloaded and the editor still
     * blocked.
     */
    private void delRegister(){
        if(register!=null){
            service.delete(register);
        }
        updateRegisterGrid();
        editor.blockView();
    }
    private void clickOnRegistersGrid(ItemClickEvent itemClickEvent) {
        register = (AutomateRegister) itemClickEvent.getItemId();
        editor.edit(register);
    }


    /**
     * Shows only the caption column. setColumns first narrows the grid to id and caption, and the
     * loop then gives each kept column its translated header and hides any other. Finally id is
     * removed, so [id, caption] becomes [caption].
     */
    public void initTable()
    {
        updateRegisterGrid();

        // Словарь для перевода заголовков таблицы.
        Map<String, String> translate = new HashMap<String, String>();

        // Перевод заголовков таблицы.
        registerGrid.getColumn("caption").setHeaderCaption("Имя");
        registerGrid.setColumns("id" ,"caption");
        

        translate.put("caption", "Имя");
        translate.put("id", "ИД");

        // Фильтрация видимости и перевод заголовков таблицы.
        registerGrid.getColumns().stream().forEach(column -> {
            String colHeader = column.getPropertyId().toString();

            if (translate.keySet().contains(colHeader)) {
                column.setHeaderCaption(translate.get(colHeader));
            } else {
                column.setHidden(true);
            }
        });
        registerGrid.removeColumn("id");

        registerGrid.setColumnOrder("caption");

    }

    /**
     * Each call builds a fresh container from a new service query, so the grid reflects deletions
     * and saves made since the last load.
     */
    public void updateRegisterGrid(){
        registerGrid.setContainerDataSource(new HibernateBeanItemContainer<>(AutomateRegister.class,service.findAllAutomateRegisters()));
    }
    /**
     * Открывает редактор для нового регистра.
     */
    private void addRegister() {
        editor.edit(new AutomateRegister());
    }


    /**
     * Nothing happens on navigation; the bean is UI-scoped and all setup is done in the
     * constructor.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    }

}
