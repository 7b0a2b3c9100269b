package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.process.ProcessTemplateReportProperties;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;

@SuppressWarnings("unchecked")
public class ProcessTemplateReportPropertiesEditor extends FormLayout
{
	private final CheckBox showMeta;
	private final CheckBox showUncomplete;
	private final CheckBox showSignatures;

	private final ProcessManagementService processManagementService;

	//Для хранения выбранной строки
	private Division selectedRow;

	private final ProcessTemplate processTemplate;
	private ProcessTemplateReportProperties processTemplateReportProperties;
	private final List<Division> divisionsList = new ArrayList<>();

	private final Grid gridMain = new Grid();
	private final Grid gridDivisionsFromProcessTemp = new Grid();
	private final Button upBtn = new Button();
	private final Button downBtn = new Button();
	private final Button deleteBtn = new Button("Удалить");
	private final Button addBtn = new Button("Добавить");

	private static final Logger logger = LoggerFactory.getLogger(ProcessTemplateReportPropertiesEditor.class);

	public ProcessTemplateReportPropertiesEditor(ProcessTemplate processTemplate)
	{
		this.processTemplate = processTemplate;
		processManagementService = DefaultService.getProcessManagementService();
		// Falls back to new properties bound to the template when none are stored.
		processTemplateReportProperties = processManagementService.findProcessTemplateReportPropertiesByProcessTemplate(processTemplate);

		//Если свойств ещё нет - создаём новые
		if (processTemplateReportProperties == null)
			processTemplateReportProperties = new ProcessTemplateReportProperties(processTemplate);
		if (processTemplateReportProperties.getDivisionsToShowByDefault().size() > 0)
		{
			divisionsList.addAll(processTemplateReportProperties.getDivisionsToShowByDefault());
		}
		//зануляем и кладеи в БД
		processTemplateReportProperties.setDivisionsToShowByDefault(new ArrayList<>());
		processManagementService.save(processTemplateReportProperties);


		gridDivisionsFromProcessTemp.setVisible(false);

		// Сеттим контейнер
		setContainer();

		addListenersForGrid();

		// Зададим кнопкам стрелок иконки
		upBtn.setIcon((Resource) VaadinIcons.ARROW_UP);
		upBtn.setId("upBtn");
		downBtn.setIcon((Resource) VaadinIcons.ARROW_DOWN);
		downBtn.setId("downBtn");

		// Компонуем кнопки в одну строку
		HorizontalLayout buttonsLayout = new HorizontalLayout();
		buttonsLayout.addComponents(upBtn, downBtn,addBtn,deleteBtn);

		gridSettings(gridMain);
		gridSettings(gridDivisionsFromProcessTemp);
		setButtonsListeners();
		setSizeFull();

		// Создаем чекбоксвы
		showMeta = new CheckBox("Отображать метаданные");
		showMeta.setValue(processTemplateReportProperties.getShowMetadata());
		showMeta.setId("showMeta");
		showUncomplete= new CheckBox("Отображать не выполнявшиеся");
		showUncomplete.setValue(processTemplateReportProperties.getShowUnget());
		showUncomplete.setId("showUncomplete");
		showSignatures= new CheckBox("Отображать подписи");
		showSignatures.setValue(processTemplateReportProperties.getShowSignatures());
		showSignatures.setId("showSignatures");
		
		// Добавляем компоненты в форму
		addComponents(gridMain, showMeta,showUncomplete,showSignatures,buttonsLayout,gridDivisionsFromProcessTemp);
	}

	private void addListenersForGrid()
	{
		// Получаем выбранную строку, чтобы можно было менять указатель на строки
		gridMain.addSelectionListener((SelectionEvent.SelectionListener & Serializable) selectionEvent
				-> selectedRow = ((Division) gridMain.getSelectedRow()));

		// Picking a row in the lower grid moves that division into the report list, skipping
		// duplicates, then rebuilds both grids so it leaves the lower one.
		gridDivisionsFromProcessTemp.addSelectionListener((SelectionEvent.SelectionListener & Serializable) selectionEvent ->
		{
			Division division = (Division) gridDivisionsFromProcessTemp.getSelectedRow();
			// При сбросе выделения строки нет
			if (division != null && !divisionsList.contains(division))
			{
				divisionsList.add(division);//приявязываем стадии для отчетов
			}

			//Сеттим в таблицу
			setContainer();

			//Сформируем и зальем новые стадии в таблицу
			addDiffAndSetContainer();
		});
	}

	/**
	 * Параметры таблицы
	 *
	 * @param grid таблица
	 */
	private void gridSettings(Grid grid)
	{
		// Параметры таблицы
		setGridParameters(grid);

		// Растягиваем таблицу по ширине и высоте
		grid.setSizeFull();

		// Задаём высоту таблицы
		grid.setHeightByRows(10);

		// Устанавливаем расширение высоты в соответствии с контентом
		grid.setHeightMode(HeightMode.ROW);
	}

	/**
	 * Задаёт внешний вид таблицы
	 *
	 * @param grid таблица
	 */
	private void setGridParameters(Grid grid)
	{
		grid.setColumns("name");

		// Задаём названия столбцов кириллицей
		grid.getColumn("name").setHeaderCaption("Название");
	}

	/**
	 * Сеттинг контейнера в таблицу
	 */
	private void setContainer()
	{
		// A fresh container is built from divisionsList each time, so the grid reflects the list's
		// current order and content.
		gridMain.setContainerDataSource(getContainer());
	}

	/**
	 * Берёт лист с данными из атрибута класса и кладёт его в beanItemContainer
	 *
	 * @return beanItemContainer
	 */
	private BeanItemContainer getContainer()
	{
		return new BeanItemContainer<>(Division.class, divisionsList);
	}

	/**
	 * Задаёт реакции на нажатие кнопок
	 */
	private void setButtonsListeners()
	{
		// Действия по нажатию кнопки стрелки вверх
		upBtn.addClickListener((Button.ClickListener & Serializable) clickEvent ->
		{
			// Moving up stops at index 0; moving down stops at the last index, size minus one.
			swapElement(0, -1);
		});

		// Действия по нажатию кнопки стрелки вниз
		downBtn.addClickListener((Button.ClickListener & Serializable) clickEvent ->
		{
			swapElement(divisionsList.size() - 1, 1);
		});


		deleteBtn.addClickListener((Button.ClickListener & Serializable) clickEvent ->
		{
			// Deleting with no row selected does nothing and shows no message.
			if (selectedRow != null)
			{
				Division division = selectedRow;
				if (divisionsList.contains(division))
				{
					divisionsList.remove(division);
				}
				setContainer();//Сеттим в таблицу

				//Сформируем и зальем новые стадии в таблицу
				addDiffAndSetContainer();
			}
		});


		addBtn.addClickListener((Button.ClickListener & Serializable) clickEvent ->
		{
			gridDivisionsFromProcessTemp.setVisible(true);
			//Сформируем и зальем новые стадии в таблицу
			addDiffAndSetContainer();
		});
	}

	private void addDiffAndSetContainer()
	{
		// The lower grid offers the template's divisions not yet in divisionsList, in template
		// order.
		List<Division> divisionFromProcessTemplate = new ArrayList<>(processTemplate.getDivisions());//Все стадии шаблона
		List<Division> diffDivisionFromProcessTemplate = new ArrayList<>();

		divisionFromProcessTemplate.forEach(division ->
		{
			if (!divisionsList.contains(division))
				diffDivisionFromProcessTemplate.add(division);
		});

		//Сеттим в таблицу
		BeanItemContainer beanItemContainer1 = new BeanItemContainer<>(Division.class, diffDivisionFromProcessTemplate);
		gridDivisionsFromProcessTemp.setContainerDataSource(beanItemContainer1);
	}

	/**
	 * Меняет объекты местами
	 *
	 * @param limit отсчёт или положение предела
	 * @param place смещение вверх или вниз
	 */
	private void swapElement(int limit, int place)
	{
		// Если строка выбрана
		if (selectedRow != null)
		{
			// Получаем начальную позицию выбранной строки
			int startPosition = divisionsList.indexOf(selectedRow);

			// Если строка уже на краю списка
			if (startPosition == limit)
			{
				Notification.show("Данный элемент находится вверху или внизу списка",
						Notification.TYPE_WARNING_MESSAGE);

				return;
			}
			logger.debug("Начальная позиция - {}", startPosition);
			logger.debug("Перед начальной позицией - {}", startPosition + place);

			// Свапаем элементы
			Collections.swap(divisionsList, startPosition, startPosition + place);
			// Передаём изменения в таблицу

			setContainer();
		} else
		{
			Notification.show("Выберите элемент из таблицы", Notification.TYPE_WARNING_MESSAGE);
		}
	}

	/**
	 * Сохранение в БД правил
	 */
	public void saveProperties()
	{
		// Берём данные из чекбоксов
		processTemplateReportProperties.setShowMetadata(showMeta.getValue());

		// Добавим в поле список стадий
		processTemplateReportProperties.setDivisionsToShowByDefault(divisionsList);

		processTemplateReportProperties.setShowUnget(showUncomplete.getValue());
		processTemplateReportProperties.setShowSignatures(showSignatures.getValue());

		// Сохраняем в базу данных
		processManagementService.save(processTemplateReportProperties);
	}
}
