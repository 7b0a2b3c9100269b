/*
 * Lets an administrator build a list of points for a division resource and turn it into a tag
 * string. On attach a point selector is put at the top of the root layout. Each picked point is
 * appended to selectedPoints, and the grid is rebuilt from that list after every change. The
 * remove button deletes the grid's selected row from the list. The generate button wraps the list
 * in a ResourceAnchor built from the division properties and writes its tag into resultTextField.
 */
package ru.od.odg_assist.resource_type_process_ui.administrator

import ru.selreria.odgassist.model.Point
import ru.selreria.odgassist.model.resource.DivisionResourceProperties
import com.vaadin.ui.Notification
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.PointPickEventListener
import ru.selreria.wordreportgenerator.domain.ResourceAnchor

class ResourceAnchorCreator (val divisionResourceProperties: DivisionResourceProperties) : _ResourceAnchorCreator() {
    val selectedPoints = ArrayList<Point>()

    override fun attach() {
        super.attach()
        val newPickPoint = GroupedPointSelectorLine()

        rootLayout.addComponent(newPickPoint, 0)

        newPickPoint.selectorType = GroupedPointSelectorLine.SelectorType.POINT
        newPickPoint.addPointPickListener(object:PointPickEventListener {
            override fun pointPick(point: Point) {
                // Points are not checked for duplicates, so picking one twice adds it twice;
                // removing it later drops only the first equal entry.
                selectedPoints.add(point)
                redrawGrid()
            }
        })

        removeFromList.addClickListener {
            removeFromSelectedPoints()
        }

        generateTagForJSON.addClickListener {
            generateJsonTag()
        }

        redrawGrid()

    }

    private fun generateJsonTag(){
        val resourceAnchor = ResourceAnchor(divisionResourceProperties)
        resourceAnchor.possibleValuesOfPointToShow.addAll(selectedPoints)

        resultTextField.value = resourceAnchor.generateTag()

    }

    private fun removeFromSelectedPoints() {
        // With no row selected the user is told to choose a point and the list stays unchanged.
        if (allPointsGrid.selectedRow == null) {
            Notification.show("Выберите точку из списка")
            return
        }

        val point = allPointsGrid.selectedRow

        selectedPoints.remove(point)
        redrawGrid()
    }

    private fun redrawGrid() {
        // A new container is built over the list on every call, so the grid shows the list as it
        // is at that moment.
        val container = HibernateBeanItemContainer(Point::class.java, selectedPoints)
        allPointsGrid.containerDataSource = container
    }

}
