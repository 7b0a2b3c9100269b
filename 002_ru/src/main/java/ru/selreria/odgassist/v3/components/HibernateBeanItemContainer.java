package ru.selreria.odgassist.v3.components;

import com.vaadin.data.util.BeanItemContainer;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Bean container that drops collection-typed properties of the bean.
 *
 * @param <T> the item bean class
 */
public class HibernateBeanItemContainer<T> extends BeanItemContainer<T> {

    /**
     * Construct a new {@code HibernateBeanItemContainer} for beans of the
     * given type.
     *
     * @param type the type of the contained Beans.
     * @throws IllegalArgumentException if the type is null.
     */
    public HibernateBeanItemContainer(Class<? super T> type) throws IllegalArgumentException {
        super(type);
        cleanContainer();
    }

    /**
     * Construct a new {@code BeanItemContainer} that contains the
     * specified collection of items.
     * <p>
     * The type of the container is inferred from the parameter.
     * </p>
     * <p>
     * The collection must not be empty or null.
     * </p>
     *
     * @param collection the content of the container
     * @throws IllegalArgumentException if the collection is empty or null.
     */
    @Deprecated
    public HibernateBeanItemContainer(Collection<? extends T> collection) throws IllegalArgumentException {
        super(collection);
        cleanContainer();
    }

    /**
     * Construct a new {@code BeanItemContainer} that contains the
     * specified collection of items.
     *
     * @param type       the type of the contained Beans.
     * @param collection the content of the container
     * @throws IllegalArgumentException if the type is null.
     */
    public HibernateBeanItemContainer(Class<? super T> type, Collection<? extends T> collection) throws IllegalArgumentException {
        super(type, collection);
        cleanContainer();
    }

    /**
     * Checks only the fields declared in the bean class itself; collection fields inherited from a
     * superclass stay as properties.
     */
    private void cleanContainer() {
        for (Field field : getBeanType().getDeclaredFields()) {
            String fieldName = field.getName();
            Class<?> type = field.getType();
            if (Collection.class.isAssignableFrom(type)) {
                removeContainerProperty(fieldName);
            }
        }
    }

    /**
     * Removing an absent property returns true instead of calling the parent, so cleanContainer
     * can try every collection field without checking it first.
     */
    @Override
    public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
        return !getContainerPropertyIds().contains(propertyId) || super.removeContainerProperty(propertyId);
    }
}
