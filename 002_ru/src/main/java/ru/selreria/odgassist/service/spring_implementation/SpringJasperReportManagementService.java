/*
 * Lists and stores jasper report containers, versions and their parameter anchors through helpers
 * inherited from JpaServiceSupport, with one helper call per method.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.List;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.report_vj.AnchorToJasperReportParameter;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.report_vj.JasperReportVersion;
import ru.selreria.odgassist.service.JasperReportManagementService;

public class SpringJasperReportManagementService extends JpaServiceSupport implements JasperReportManagementService {

    public SpringJasperReportManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public List<JasperReportContainer> findReportContainers() {
        return all(JasperReportContainer.class);
    }

    @Override
    public List<JasperReportContainer> getReportContainers(DivGroup divGroup) {
        // Filters on the container's parentGroup, bound as parameter 1; the condition names the
        // entity e, as every where call in these services does.
        return where(JasperReportContainer.class, "where e.parentGroup = ?1", divGroup);
    }

    @Override
    public void save(AnchorToJasperReportParameter anchorToJasperReportParameter) {
        // The three save overloads differ only in the entity they hand to store.
        store(anchorToJasperReportParameter);
    }

    @Override
    public void save(JasperReportContainer jasperReportContainer) {
        store(jasperReportContainer);
    }

    @Override
    public void save(JasperReportVersion jasperReportVersion) {
        store(jasperReportVersion);
    }
}
