/*
 * Spring controller that returns an HTML page listing a resource installation's parameters. The
 * installation is loaded through the injected repository, and its stored installation properties
 * are used. When that list is empty, the sorted task results of its creation process are used
 * instead. Each entry becomes a PointResultView table row. The page header embeds the code image
 * URL from ResourceInstallationCodeServlet.getPath, and all inserted text except dates passes
 * through escape.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceInstallationRepository;
import ru.selreria.odgassist.v3.util_domains.PointResultView;

@RestController
public class ResourceInstallationServlet {

    private final ResourceInstallationRepository resourceInstallationRepository;

    @Autowired
    public ResourceInstallationServlet(ResourceInstallationRepository resourceInstallationRepository) {
        this.resourceInstallationRepository = resourceInstallationRepository;
    }

    @RequestMapping(
            value = "resource_parameters_table",
            method = RequestMethod.GET
    )

    @ResponseBody
    public String resourceParameters(
            @RequestParam(value = "res_inst_id", defaultValue = "") String resourceInstallationId
    ) {
        // The empty default means a missing res_inst_id makes parseLong throw
        // NumberFormatException.
        long resourceId = Long.parseLong(resourceInstallationId);
        ResourceInstallation resourceInstallation = resourceInstallationRepository.findOne(resourceId);
        List<DesktopSweepPointV2> installationProperties = resourceInstallation.getInstallationProperties();
        // The process fallback is used only when no properties are stored. Each task's results are
        // appended in task order, so sorting applies within each task and not across tasks.
        if (installationProperties.isEmpty()) {
            ProcessInstance startedCreationProcessInstance = resourceInstallation.getStartedCreationProcessInstance();
            if (startedCreationProcessInstance != null) {
                startedCreationProcessInstance.getTasks().forEach(divisionTask -> {
                    List<DesktopSweepPointV2> taskResults = divisionTask.getTaskResults();
                    // Results are ordered by division name, then by position within the division,
                    // then by fix date.
                    taskResults.sort((a, b) -> {

                        try {
                            int divisionSort = a.getParentPoint().getDivision().getName().compareTo(b.getParentPoint().getDivision().getName());

                            if (divisionSort != 0) return divisionSort;
                            int pointSort = a.getParentPoint().getOrderInDivision() - b.getParentPoint().getOrderInDivision();
                            if (pointSort != 0) return pointSort;

                            return a.getFixDate().compareTo(b.getFixDate());
                        } catch (NullPointerException e) {
                            return 0;
                        }

                    });

                    installationProperties.addAll(taskResults);
                });
            }
        }
        List<PointResultView> pointResultViewList = installationProperties.stream().map(property -> {
            return new PointResultView(property);
        }).collect(Collectors.toList());

        StringBuilder builder = new StringBuilder();
        // The heading shows the installation text and its storage position name, followed by the
        // code image. The table columns are parameter name, value, date and who filled it in.
        builder.append(String.format("<html><head><meta charset=\"utf-8\"></head><body><h2>%s</h2><h3>%s</h3>" +
                "<img src=\"%s\"/></br>" +
                "<table cellspacing=\"0\" border = \"1px\" cellpadding=\"2px\"><tr><td>Название параметра</td><td>Значение</td><td>Дата</td><td>Заполнил</td></tr>", escape(resourceInstallation.toString()), escape(resourceInstallation.getResourceStoragePosition().getPositionName()), escape(ResourceInstallationCodeServlet.getPath(resourceInstallation))));
        pointResultViewList.forEach(a ->
                builder.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>", escape(a.getName()), escape(a.getValue()), DefaultService.getDateFormatClass().format(a.getDate()), escape(a.getUser())))
        );

        builder.append("</table></body></html>");

        return builder.toString();
    }

    /**
     * String.valueOf turns null into the text "null", so htmlEscape always receives a string.
     */
    private static String escape(Object value) {
        return HtmlUtils.htmlEscape(String.valueOf(value));
    }

}
