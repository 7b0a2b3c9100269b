/*
 * Lets a user pick one Jasper report container for a division through a combo box, keeping the
 * division's set of report containers to at most one entry. The constructor fills the box with the
 * containers returned by the report management service and preselects the division's first
 * container, or nothing. Changing the selection updates the division given to the constructor at
 * once. save(Division) applies the same rule to the division it receives, reading the box's
 * current value. In both places the set is cleared and refilled only when the chosen container is
 * not already in it.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.SaveInterfaceDivision;

public class BlockReportSetup extends VerticalLayout implements SaveInterfaceDivision {
    private static final Logger logger = LoggerFactory.getLogger(BlockReportSetup.class);
    private final ComboBox report = new ComboBox();
    /**
     * The division the change listener writes to; save works on whichever division it is passed.
     */
    private final Division division;

    public BlockReportSetup(Division division) {
        this.division = division;
        // Immediate mode sends each selection change to the server right away, so the listener
        // runs without waiting for another request.
        report.setImmediate(true);
        addComponent(report);
        final List<JasperReportContainer> reportContainers = DefaultService.getJasperReportManagementService().findReportContainers();
        logger.debug("Number of report containers {} ", reportContainers.size());
        for (JasperReportContainer reportContainer : reportContainers) {
            logger.debug("---Report conatiner {} ", reportContainer.getName());
        }
        // The items are the container objects themselves, so the combo box's value is a
        // JasperReportContainer, which the casts below rely on.
        report.addItems(reportContainers);

        // Takes the first element in the set's iteration order, or null for an empty set, which
        // leaves nothing selected; this runs before the listener is added, so the preselection
        // does not fire it.
        report.setValue(division.getReportContainers().stream().findFirst().orElse(null));
        report.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            logger.debug("Container changed. Current value is {} ", division.getReportContainers().stream()
                    .map(container -> container.getName())
                    .collect(Collectors.joining(",")));
            final JasperReportContainer value = (JasperReportContainer) valueChangeEvent.getProperty().getValue();
            logger.debug("Container value is {} ", value);
            // Example: the set holds A and the user picks B, so the set is cleared and then holds
            // only B; picking A while A is already in the set leaves it untouched.
            if (!division.getReportContainers().contains(value)) {
                division.getReportContainers().clear();
                if (value != null) {
                    division.getReportContainers().add(value);
                }
                logger.debug("Current container value is {} ", value);
            } else {
                logger.debug("Do not change container value {} ", value);
            }

        });
        // The fixed id lets this combo box be located by that id in the rendered page.
        report.setId("report_selection_combo_box");
    }

    @Override
    public void save(Division division) {
        logger.debug("Container changed. Current value is {} ", division.getReportContainers().stream()
                .map(container -> container.getName())
                .collect(Collectors.joining(",")));
        final JasperReportContainer value = (JasperReportContainer) report.getValue();
        logger.debug("Container value is {} ", value);
        // Membership is checked with contains, so a value equal to the current entry changes
        // nothing.
        if (!division.getReportContainers().contains(value)) {
            division.getReportContainers().clear();
            // If nothing is selected the value is null and the set is left empty after clearing.
            if (value != null) {
                division.getReportContainers().add(value);
            }
            logger.debug("Current container value is {} ", value);
        } else {
            logger.debug("Do not change container value {} ", value);
        }
    }
}
