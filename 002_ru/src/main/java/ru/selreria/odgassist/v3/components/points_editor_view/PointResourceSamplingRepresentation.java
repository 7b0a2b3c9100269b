/*
 * Represents a point whose resource operations default to sampling. The point must have a resource
 * group. Only the group's installations that are enabled, not removed and not past their actuality
 * date can be chosen. The caption and the series number come from the point's resource group and
 * from the result's process, not from the values passed in.
 */
package ru.selreria.odgassist.v3.components.points_editor_view;

import com.vaadin.ui.Label;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.AbstractPointResultEditor;

public class PointResourceSamplingRepresentation extends PointResourceRepresentation {

    public PointResourceSamplingRepresentation(AbstractPointResultEditor abstractPointResultEditor, Point point, DesktopSweepPointV2 desktopSweepPointV2) {
        super(abstractPointResultEditor, point, desktopSweepPointV2);
    }

    @Override
    public Boolean checkPoint(Point point) {
        // Without a resource group the point cannot be used, so an explanatory label is added and
        // false is returned.
        if (point.getResourceGroup() == null) {
            addComponent(new Label("Элемент не настроен, обратитесь к администратору"));
            return false;
        }
        return true;
    }

    @Override
    public void setDefaultOperationType() {
        // вид операции по умолчанию - отбор
        ResourceOperationType resourceOperationType = ResourceOperationType.SAMPLING;
        createOperation(resourceOperationType);
    }

    @Override
    @NotNull
    public List<ResourceInstallation> getResourceInstallations() {
        List<ResourceInstallation> resourceInstallations = DefaultService.getResourceManagementService().getResourceInstallations(point.getResourceGroup());

        List<ResourceInstallation> resourceInstallationsFiltered = resourceInstallations.stream()
                .filter(a->(a.getActualityDate() != null && a.getActualityDate().after(new Date()) || a.getActualityDate() == null))
                .filter(a -> a.getRemovalDate() == null)
                .filter(ResourceInstallation::getEnabled)
                .collect(Collectors.toList());
        return resourceInstallationsFiltered;
    }

    @Override
    public void setSerial(ResourceOperation resourceOperation, String serialNumber, String resourceInstallationDate) {
        // The serial number and installation date arguments are ignored, and the series number is
        // always the process code text.
        resourceOperation.setSeriesNumber(getResult().getProcess().getCodeText());
    }


    @Override
    public void setCaption(String caption) {
        // The caption argument is ignored in favor of the resource group's text, which requires
        // the group to be set.
        super.setCaption(point.getResourceGroup().toString());
    }

}
