/*
 * Declares reading report containers and saving containers, their versions and anchor-to-parameter
 * links; DefaultService caches a SpringJasperReportManagementService for it.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.report_vj.AnchorToJasperReportParameter;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.report_vj.JasperReportVersion;

public interface JasperReportManagementService {

    List<JasperReportContainer> findReportContainers();

    /**
     * Takes a DivGroup, unlike findReportContainers, which takes nothing.
     */
    List<JasperReportContainer> getReportContainers(DivGroup divGroup);

    void save(AnchorToJasperReportParameter anchorToJasperReportParameter);

    void save(JasperReportContainer jasperReportContainer);

    void save(JasperReportVersion jasperReportVersion);
}
