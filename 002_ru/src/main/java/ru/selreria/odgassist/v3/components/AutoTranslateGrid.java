/*
 * Applies per-field GridNameProperty settings to the grid whenever its data source is a
 * BeanItemContainer. Fields declared directly on the bean type that carry the annotation and match
 * a grid column are hidden or re-captioned as the annotation says, then ordered by its order
 * value. Any other container type is only passed to the superclass.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.data.Container;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Grid;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.annotations.GridNameProperty;

/**
 * Extended Vaadin grid component with auto translated columns
 */
public class AutoTranslateGrid extends Grid {


    @Override
    public void setContainerDataSource(Container.Indexed container) {
        super.setContainerDataSource(container);
        if (container instanceof BeanItemContainer) {
            BeanItemContainer beanItemContainer = (BeanItemContainer) container;
            Class beanType = beanItemContainer.getBeanType();
            List<ColumnOrderClass> sortList = new ArrayList<>();
            // getDeclaredFields covers only the bean class itself, not its superclasses.
            for (Field field : beanType.getDeclaredFields()) {
                for (Annotation declaredAnnotation : field.getDeclaredAnnotations()) {
                    if (declaredAnnotation instanceof GridNameProperty) {
                        GridNameProperty annotation = (GridNameProperty) declaredAnnotation;
                        String caption = annotation.caption();
                        Column column = getColumn(field.getName());
                        // Annotated fields with no column of that name are skipped and take no
                        // part in the ordering.
                        if (column != null) {
                            if (!annotation.show()) {
                                column.setHidden(true);
                            }
                            // An empty caption keeps the header the grid already has.
                            if (!caption.isEmpty()){
                                column.setHeaderCaption(caption);
                            }
                            sortList.add(new ColumnOrderClass(annotation.order(), field.getName()));
                        }
                    }
                }
            }
            // Sorted ascending by order; equal orders keep the sequence reflection returned, since
            // sorting an ordered stream is stable.
            String[] array = sortList.stream().sorted().map(o -> o.field).toArray(String[]::new);
            setColumnOrder(array);
        }
    }

    private static class ColumnOrderClass implements Comparable<ColumnOrderClass> {
        private final Integer position;
        private final String field;

        private ColumnOrderClass(Integer position, String field) {
            this.position = position;
            this.field = field;
        }

        @Override
        public int compareTo(ColumnOrderClass o) {
            // Positive when this entry's order is larger: orders 3 and 1 give 2, so the field with
            // order 1 comes first.
            return position - o.position;
        }
    }
}
