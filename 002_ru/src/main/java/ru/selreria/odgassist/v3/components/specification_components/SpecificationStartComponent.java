/*
 * Shows a panel holding a single-selection grid of specification versions, one row for the current
 * version of each specification. The grid is rebuilt inside attach(), so every attach reloads the
 * data from the division management service. The loaded versions are wrapped in a bean container.
 * The grid and container are then passed to GridFilter, whose fillingGrid() call runs before the
 * grid is set as the panel content.
 */
package ru.selreria.odgassist.v3.components.specification_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Panel;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

public class SpecificationStartComponent extends Panel {

    /**
     * A single grid instance is kept for the panel's whole life, and each attach reconfigures it
     * rather than creating a new one.
     */
    private final Grid grid = new Grid("Версии спецификаций");

    private void init() {
        prepareGrid();
    }

    private void prepareGrid() {
        // fill grid
        BeanItemContainer<SpecificationVersion> container = createSpecificationVersionBeanItemContainer();
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.setContainerDataSource(container);
        GridFilter filter = new GridFilter(grid, container);
        filter.fillingGrid();
        setContent(grid);
        // A new click listener is added on every attach, so these listeners accumulate.
        grid.addItemClickListener(
                (ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
                    // The clicked row's item id is the SpecificationVersion bean itself, because
                    // the container holds the beans directly.
                    SpecificationVersion specificationVersion = (SpecificationVersion) itemClickEvent.getItemId();
                }
        );
    }


    @NotNull
    private BeanItemContainer<SpecificationVersion> createSpecificationVersionBeanItemContainer() {
        List<SpecificationVersion> specificationVersions = findSpecificationVersions();
        BeanItemContainer<SpecificationVersion> container
                = new BeanItemContainer<>(SpecificationVersion.class, specificationVersions);
        return container;
    }

    @NotNull
    private List<SpecificationVersion> findSpecificationVersions() {
        // Specifications that are null, or that have no current version, are skipped. An empty
        // result leaves the grid with no rows.
        List<SpecificationVersion> specificationVersions = DefaultService.getDivisionManagementService().findSpecifications()
                .stream()
                .filter(Objects::nonNull)
                .filter(specification -> specification.getCurrentSpecification() != null)
                .map(Specification::getCurrentSpecification)
                .collect(Collectors.toList());
        return specificationVersions;
    }

    @Override
    public void attach() {
        super.attach();
        // Calling super.attach() first attaches the panel before its content is built.
        init();
    }
}
