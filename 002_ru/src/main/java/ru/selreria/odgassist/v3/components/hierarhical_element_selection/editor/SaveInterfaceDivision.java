package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import ru.selreria.odgassist.model.Division;

public interface SaveInterfaceDivision
{
	/**
	 * Метод сохранения отредактированного элемента организационной структуры
	 * @param division элемент
	 */
	void save(Division division);
}
