/*
 * Groups the existing items of a Vaadin Tree under three header nodes: process initiation,
 * registers and analytics. run needs its order: headers are added first, then each existing item
 * is moved under a header by its type. Last, the registers and initiation headers are removed if
 * nothing was placed under them. The analytics header is never removed, since mainView.analysis is
 * always put under it.
 */
package ru.selreria.odgassist.v3

import com.vaadin.server.FontAwesome
import com.vaadin.ui.Tree
import ru.selreria.odgassist.model.register.Register
import ru.selreria.odgassist.model.ui.ProcessStarterSettings
import ru.selreria.odgassist.model.ui.StarterType
import ru.selreria.odgassist.model.ui.TableElementSettings

class TreeRearranger(val tree: Tree, val mainView: MainView) {
    private  val init = TreeContainer("Инициация процесса")
    private  val registers = TreeContainer("Реестры")
    private  val analytics = TreeContainer("Аналитика")

    fun run(){
        addParents()
        fillParents()
        clearEmptys()
    }

    private fun clearEmptys() {
        // Only these two headers are checked, because analytics always gets at least
        // mainView.analysis.
        if(tree.getChildren(registers) == null){
            tree.removeItem(registers)
        }
        if(tree.getChildren(init) == null){
            tree.removeItem(init)
        }
    }

    private fun fillParents() {

        // The loop also visits the three headers just added, but they match none of the type
        // checks and stay at the root.
        for (itemId in tree.itemIds) {
            if(itemId is ProcessStarterSettings){
                if(itemId.starterType == StarterType.PROCESS_STARTER){
                    tree.setParent(itemId, init)
                }else if(itemId.starterType == StarterType.SHARED_LINK
                        || itemId.starterType == StarterType.PDF_GENERATION) {
                    tree.setParent(itemId, analytics)
                }else{
                    tree.setParent(itemId, registers)
                }
            }else if (itemId is Register){
                tree.setParent(itemId, registers)
            }else if (itemId is TableElementSettings){
                tree.setParent(itemId, registers)
            }
        }
        tree.setParent(mainView.analysis, analytics)
    }

    private fun addParents() {
        tree.addItem(init)
        tree.setItemIcon(init, FontAwesome.PLAY)

        tree.addItem(registers)
        tree.setItemIcon(registers, FontAwesome.TABLE)

        tree.addItem(analytics)
        tree.setItemIcon(analytics, FontAwesome.PIE_CHART)
    }
}
