/*
 * Edits the logical-properties record of one division with a point picker, a comparison-type
 * combo, a checkbox and a twin-column select. The constructor loads the record, or creates and
 * saves a new one, and then calls setUpByPoint to fit the controls to the stored point. After
 * that, each point pick and each control change writes to the record and saves it at once. The
 * shared init flag mutes the value listeners while the code sets control values itself, so those
 * programmatic changes cause no saves.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Set;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionLogicalProperties;
import ru.selreria.odgassist.model.DivisionLogicalType;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class DecisionPropertiesBlock extends Panel {

	/**
	 * Visible only for single or multiple selection points; its chosen items are stored through
	 * setPspValue.
	 */
	private final TwinColSelect parameters;
	/**
	 * Visible only for FLAG points; it holds the stored boolean.
	 */
	private final CheckBox checkBox;
	private final ComboBox comparisonType;

	// while true, value change listeners do not write back to the logical properties
	private boolean init = true;

	private DivisionLogicalProperties logical;

	public DecisionPropertiesBlock(Division division) {

		GroupedPointSelectorLine groupedPointPickUpTree = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.POINT);
		// A user pick rebuilds the controls and drops the previously selected parameters.
		groupedPointPickUpTree.addPointPickListener(point -> setUpByPoint(point));

		VerticalLayout content = new VerticalLayout(groupedPointPickUpTree);

		parameters = new TwinColSelect();
		checkBox = new CheckBox("Значение");

		content.setSpacing(true);
		content.setMargin(true);
		setContent(content);

		logical = DefaultService.getDivisionManagementService().findDivisionLogicalPropertiesByDivision(division);
		// The first time a division is opened, an empty record is created and saved so that later
		// saves update that record.
		if (logical == null) {
			logical = new DivisionLogicalProperties();
			logical.setDivision(division);
			DefaultService.getDivisionManagementService().save(logical);
		}

		comparisonType = new ComboBox("Тип сравнения");
		content.addComponent(comparisonType);

		// setUpByPoint below fills the items and sets this value again.
		comparisonType.setValue(logical.getDivisionLogicalType());
		comparisonType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
			// Ignored while init is true, that is, during construction or during setUpByPoint.
			if (init) {
				return;
			}
			logical.setDivisionLogicalType((DivisionLogicalType) valueChangeEvent.getProperty().getValue());
			DefaultService.getDivisionManagementService().save(logical);
		});

		checkBox.setVisible(false);
		checkBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
			if (init) {
				return;
			}
			logical.setBooleanValue((Boolean) valueChangeEvent.getProperty().getValue());
			DefaultService.getDivisionManagementService().save(logical);
		});
		content.addComponent(checkBox);

		parameters.setVisible(false);
		parameters.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
			if (init) {
				return;
			}
			logical.setPspValue((Set) valueChangeEvent.getProperty().getValue());
			DefaultService.getDivisionManagementService().save(logical);
		});
		content.addComponent(parameters);

		// init is still true here, so the listeners stay silent and the stored parameter selection
		// is kept; clearing init afterwards turns on saving.
		setUpByPoint(logical.getPoint());
		init = false;
	}

	/**
	 * Records the point and clears the comparison items. For a null point it stops there, so the
	 * checkbox and parameters keep their visibility, which is hidden on the first call.
	 */
	private void setUpByPoint(Point point) {
		logical.setPoint(point);

		comparisonType.removeAllItems();
		if (point == null) {
			return;
		}

		// A user pick (init false) clears the selection left from the previous point; during
		// construction the stored selection is kept.
		if (!init) {
			logical.getPspValue().clear();
		}

		init = true;
		comparisonType.addItems(DivisionLogicalType.EQUAL, DivisionLogicalType.NOT_EQUALS);

		PointType pointType = point.getPointType();
		// A null stored boolean shows as unchecked.
		if (PointType.FLAG == pointType) {
			checkBox.setVisible(true);
			checkBox.setValue(Boolean.TRUE.equals(logical.getBooleanValue()));
			parameters.setVisible(false);
			comparisonType.addItems(DivisionLogicalType.EQUAL, DivisionLogicalType.NOT_EQUALS);
		}

		comparisonType.addItems(DivisionLogicalType.EQUAL, DivisionLogicalType.NOT_EQUALS);

		// Selection points add the contains comparisons and list the point's parameters, with the
		// stored values preselected.
		if (PointType.MULTIPLE_SELECTION == pointType || PointType.SINGLE_SELECTION == pointType) {
			comparisonType.addItems(DivisionLogicalType.CONTAINS_ONE, DivisionLogicalType.NOT_CONTAINS_ONE);

			parameters.setVisible(true);
			parameters.removeAllItems();
			parameters.addItems(point.getParameters());
			parameters.setValue(logical.getPspValue());
			checkBox.setVisible(false);
		}
		// The type is restored after the items are rebuilt, still with init true, so no listener
		// save happens.
		comparisonType.setValue(logical.getDivisionLogicalType());
		init = false;

		// The record is saved even when nothing changed, for example during construction.
		DefaultService.getDivisionManagementService().save(logical);
	}
}
