/*
 * A Grid that keeps its disabled state as read-only, so setEnabled only flips read-only. Replacing
 * the container and selecting a row each lift read-only for their own call, so code can still
 * change a grid the user cannot edit.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components;

import com.vaadin.data.Container;
import com.vaadin.ui.Grid;

public class GoodViewGrid extends Grid {
    public GoodViewGrid() {
    }

    public GoodViewGrid(Container.Indexed dataSource) {
        super(dataSource);
    }

    public GoodViewGrid(String caption) {
        super(caption);
    }

    public GoodViewGrid(String caption, Container.Indexed dataSource) {
        super(caption, dataSource);
    }

    @Override
    public void setContainerDataSource(Container.Indexed container) {
        boolean enabled = !isReadOnly();
        if(!enabled){
            setEnabled(true);
        }
        super.setContainerDataSource(container);
        setEnabled(enabled);
    }


    @Override
    public boolean select(Object itemId) throws IllegalArgumentException, IllegalStateException {
        // The finally block restores read-only even when super.select throws, and the result of
        // super.select is returned as it is.
        boolean enabled = !isReadOnly();
        try {
            if (!enabled) {
                setEnabled(true);
            }
            return super.select(itemId);
        }finally {
            setEnabled(enabled);
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        setReadOnly(!enabled);
    }
}
