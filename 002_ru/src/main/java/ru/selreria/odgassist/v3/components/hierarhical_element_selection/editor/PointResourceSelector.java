package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;

/**
 * Вспомогательная компонента, позвляющая выбрать ресурс у вида точки маршрута
 */
@SuppressWarnings("unchecked")
public class PointResourceSelector extends VerticalLayout
{
	private Point point;

	/**
	 * Внутренний контейнер
	 */
	private final HorizontalLayout horizontalLayout = new HorizontalLayout();
	/**
	 * Отображение названия типа ресурса
	 */
	private final TextField resourceTypeName = new TextField("Название типа ресурса");
	/**
	 * Поле для установления замещающей цены на ресурс
	 */
	private final TextField presetAmount = new TextField("Вмененное значение для списания");
	/**
	 * Кнопка вызова окна выбора ресурса
	 */
	private final Button selectResourceType = new Button("Выбрать ресурс");
	/**
	 * Кнопка очистки ресурса
	 */
	private final Button clearResourceType = new Button("Очистить ресурс");

	private TextField pointNameTextField;

	private boolean initialized;

	/**
	 * Свяжем компоненту с точкой через конструктор
	 *
	 * @param point точка
	 */
	public PointResourceSelector(Point point)
	{
		this.point = point;
	}

	/**
	 * Builds the layout and wires listeners on the first attach only; later attaches of the same
	 * instance reuse them.
	 */
	@Override
	public void attach()
	{
		super.attach();

		if (initialized)
			return;
		initialized = true;

		addComponent(horizontalLayout);

		horizontalLayout.addComponent(resourceTypeName);
		resourceTypeName.setEnabled(false);
		horizontalLayout.addComponent(selectResourceType);
		horizontalLayout.addComponent(clearResourceType);
		horizontalLayout.setSpacing(true);
		horizontalLayout.setComponentAlignment(selectResourceType, Alignment.BOTTOM_CENTER);
		horizontalLayout.setComponentAlignment(clearResourceType, Alignment.BOTTOM_CENTER);
		addComponent(presetAmount);
		//По умолчанию выставляем значение по которому решаем показывать или нет ячейку замены стоимости
		if (point.getResourceType() != null)
		{
			// With no resource type the field stays visible; equipment resources hide the preset
			// amount.
			presetAmount.setVisible(point.getResourceType().getResourceSupertype() != ResourceSupertype.EQUIPMENT);
		}

		//Ограничения на поле
		presetAmount.addValidator(new RegexpValidator("^(?=.*\\d)\\d*(?:\\.\\d{0,15})?$", "Формат должен быть числом."));
		// Together with the regexp this requires 1 to 255 characters of digits with an optional
		// dot and up to 15 decimals, e.g. "12.5" passes, ".5" passes, "." fails.
		presetAmount.addValidator(new StringLengthValidator("Строка не должна быть пустой и быть длиннее 256 символов.", 1, 255, false));

		// Действия по нажатию на кнопку "Выбрать ресурс"
		selectResourceType.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

			//Открываем окно
			Window window = new Window("Выберите тип ресурса и закройте окно");
			// The board is captured by the close listener below; its resourceType field is read
			// only after the window closes.
			MainResourceBoard mainResourceBoard = new MainResourceBoard(DefaultService.getApplicationContext(), true);

			mainResourceBoard.setSizeFull();
			window.setContent(mainResourceBoard);
			window.setModal(true);
			window.setSizeFull();
			window.center();


			// Closing the window always asks for confirmation, even when nothing was chosen; "no"
			// leaves the point unchanged.
			window.addCloseListener((Window.CloseListener & Serializable) closeEvent ->
			{

				//Показываем диалог подтверждения
				showConfirmWindow((Button.ClickListener & Serializable) ok ->
				{
					//Обрабатываем закрывающее окно
					ResourceType resourceType = mainResourceBoard.resourceType;
					// A type with a null or empty name is ignored and the current selection stays.
					if (resourceType != null && resourceType.getName() != null && !resourceType.getName().isEmpty())
					{
						String value = resourceType.toString();
						resourceTypeName.setValue(value);
						//Повесим на точку выбранный тип ресурса
						point.setResourceType(resourceType);
						// The point name is overwritten with the resource text and mirrored into
						// the card's name field when one was supplied.
						point.setName(value);
						if (pointNameTextField != null)
							pointNameTextField.setValue(value);
						//Если выбранный ресурс является оборудованием - скрываем ячейку presetAmount
						presetAmount.setVisible(resourceType.getResourceSupertype() != ResourceSupertype.EQUIPMENT);
					}
				}, (Button.ClickListener & Serializable) no ->
				{
				});
			});

			UI.getCurrent().addWindow(window);

		});

		//Нажатие кнопки сброса типа ресурса
		clearResourceType.addClickListener((Button.ClickListener & Serializable) clickEvent ->
		{

			showConfirmWindow((Button.ClickListener & Serializable) ok ->
			{
				// Избавимся от связанного ресурса
				resourceTypeName.setValue("");
				// The preset amount shown in the field is kept; only the link to the resource type
				// is dropped.
				point.setResourceType(null);
				//Теперь можно ввести вменённую стоимость
				presetAmount.setVisible(true);
			}, (Button.ClickListener & Serializable) no ->
			{
			});
		});

		if (point.getResourceType() != null)
		{
			resourceTypeName.setValue(point.getResourceType().toString());
		}

		//Выставим значение в поле
		presetAmount.setValue(point.getPresetAmount().toString());

		//Перехватываем событие ввода текста в поле
		presetAmount.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->
		{
			// Strips all whitespace and turns a comma into a dot, so "1 234,5" becomes "1234.5".
			// Setting the cleaned value fires this listener again, which then sees an unchanged
			// string.
			String trim = valueChangeEvent.getProperty().getValue()
					.toString()
					.replaceAll("\\s+", "")
					.replace(",", ".")
					.trim();
			presetAmount.setValue(trim);
			if (presetAmount.isValid() && !trim.isEmpty())
			{
				// Only valid, non-empty input reaches the point; invalid text stays in the field
				// without changing the stored amount.
				point.setPresetAmount(Double.valueOf(trim));
			}

		});
	}

	/**
	 * Each call opens a new confirmation window; the given listeners run on the matching button.
	 */
	private void showConfirmWindow(Button.ClickListener ok, Button.ClickListener no)
	{
		//Окно подтверждения действий
		VerticalLayout additionalLayout = new VerticalLayout();
		additionalLayout.addComponent(new Label("Изменение привязанного типа ресурсам" +
				" может затронуть уже запущенные процессы.", ContentMode.HTML));

		ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены?", additionalLayout, ok, no);
		UI.getCurrent().addWindow(confirmWindow);
	}

	/**
	 * Метод по получению ссылки на компоненту textfield из карточки точки
	 * Необходим для синхронизации имени точки маршрута с типом ресурса
	 *
	 * @param pointNameTextField поле имени точки
	 */
	public void setPointNameTextField(TextField pointNameTextField)
	{
		this.pointNameTextField = pointNameTextField;
	}

	public Boolean isValid()
	{
		return presetAmount.isValid();
	}

	public List<Component> getInvalidComponents()
	{
		// Holds at most one entry, the preset amount field, when its value fails validation.
		List<Component> list = new ArrayList<>();
		if (! presetAmount.isValid())
		{
			list.add(presetAmount);
		}
		return list;
	}
}
