/*
 * Builds the on-screen element for a division task by choosing a DivisionTaskElement
 * implementation from the task's division type, taking the repositories and services each one
 * needs from the Spring ApplicationContext. The static getDivisionTaskComponent is the only entry
 * point: each branch builds the element and wraps it, together with the task and the optional
 * infoblock, in a DivisionTaskWrapper. Five of the nine handled types also have their wrapper
 * stretched to full size. A type with no branch returns null, so callers must check the result.
 */
package ru.selreria.odgassist.v3.components.division_task_view;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.services_Interface.IsikawaService;
import ru.od.deviation_control.services.v2_clean_components.v2_view.IsikawaDiagramView;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.MixtureRepository;
import ru.od.print_control.repository.PrintCountRepository;
import ru.od.print_control.repository.WorkGroupRepository;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskToDocumentWrapperRepository;
import ru.selreria.odgassist.v3.components.division_task_view.five_why.FiveWhyDivisionTask;
import ru.selreria.odgassist.v3.components.division_task_view.print_contol_components.DocumentSetUp;
import ru.selreria.odgassist.v3.components.division_task_view.print_contol_components.DocumentVersionSetUp;
import ru.selreria.odgassist.v3.components.division_task_view.shared_document.SharedDocumentWrapper;
import ru.selreria.odgassist.v3.components.study.StudyControlWrapper;
import ru.selreria.odgassist.v3.view.documentation.implementation.PrintControlDocumentsRegister;

public class DivisionTaskFactory {
    private MasterUser masterUser;

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    /**
     * The infoblock may be null and is handed to the wrapper unchanged. divisionTask and its
     * division must be non-null, because the type is read from them before any branch runs.
     */
    public static DivisionTaskWrapper getDivisionTaskComponent(ApplicationContext applicationContext, DivisionTask divisionTask, @Nullable DivisionTask infoblock) {
        DivisionType type = divisionTask.getDivision().getDivisionType();

        if (type == DivisionType.FIVE_WHY) {
            DivisionTaskWrapper components = new DivisionTaskWrapper(new FiveWhyDivisionTask(divisionTask), divisionTask, infoblock);
            components.setSizeFull();
            return components;
        } else if (type == DivisionType.ISIKAWA) {
            // Unlike the five-why branch, this wrapper is not set to full size.
            return new DivisionTaskWrapper(new IsikawaDiagramView(DefaultService.getProcessManagementService(),
                    applicationContext.getBean(IsikawaService.class), ""), divisionTask, infoblock);
        } else if (type == DivisionType.DOCUMENT_REGISTER) {
            PrintControlDocumentsRegister divisionTaskElement = new PrintControlDocumentsRegister(
                    applicationContext.getBean(DocWrapperRepository.class),
                    applicationContext.getBean(DivisionTaskToDocumentWrapperRepository.class));
            // The document register's prefilter comes from the division name. A lowercased name
            // that starts with "только " has that word removed and the rest used as the filter.
            // Any other name falls back to the groupToShowInDocumentRegister property. A null name
            // sets no prefilter at all.
            if (divisionTask.getDivision().getName() != null) {
                String s = divisionTask.getDivision().getName().toLowerCase();
                String[] elements = s.replace("только ", "").trim().split(" ");
                if(s.startsWith("только ")){
                    // Example: the name "Только Приказы Отдела" is lowercased to "только приказы
                    // отдела". Removing the word and trimming gives "приказы отдела". Splitting on
                    // spaces and joining with single spaces returns that same text as the
                    // prefilter.
                    divisionTaskElement.setPrefilter(Arrays.stream(elements).collect(Collectors.joining(" ")));
                }else {
                    final Object propertyValue = divisionTask.getDivision().propertyValue(DivisionType.Constants.groupToShowInDocumentRegister);
                    // The property is cast to String, so a value of another type stored under this
                    // key throws ClassCastException. A null or empty value leaves the register
                    // unfiltered.
                    if(propertyValue != null && !((String) propertyValue).isEmpty()) {
                        divisionTaskElement.setPrefilter((String) propertyValue);
                    }
                }
            }
            return new DivisionTaskWrapper(divisionTaskElement, divisionTask, infoblock);
        } else if (type == DivisionType.SHARED_DOC) {
            DivisionTaskWrapper components = new DivisionTaskWrapper(applicationContext.getBean(SharedDocumentWrapper.class), divisionTask, infoblock);
            components.setSizeFull();
            return components;
        }else if (type == DivisionType.WORD365_LINK) {
            DivisionTaskWrapper components = new DivisionTaskWrapper(new LinkWord365(divisionTask, applicationContext), divisionTask, infoblock);
            components.setSizeFull();
            return components;
        }else if (type == DivisionType.DOCUMENT_SETUP) {
            DivisionTaskElement divisionTaskElement = new DocumentSetUp(applicationContext.getBean(WorkGroupRepository.class),
                    applicationContext.getBean(DocRepository.class), applicationContext.getBean(DocWrapperRepository.class), applicationContext.getBean(DivisionTaskToDocumentWrapperRepository.class));
            DivisionTaskWrapper components = new DivisionTaskWrapper(divisionTaskElement, divisionTask, infoblock);
            components.setSizeFull();
            return components;
        }else if(type == DivisionType.DOCUMENT_VERSION_SETUP){
            DocumentVersionSetUp divisionTaskElement = new DocumentVersionSetUp(applicationContext.getBean(MixtureRepository.class), applicationContext.getBean(WorkGroupRepository.class),
                    applicationContext.getBean(DocRepository.class), applicationContext.getBean(DocWrapperRepository.class),
                    applicationContext.getBean(DivisionTaskToDocumentWrapperRepository.class), applicationContext.getBean(PrintCountRepository.class));
            // Only an explicit Boolean.FALSE hides the upload component. A missing property, a
            // null value or TRUE keeps it visible.
            if(Boolean.FALSE.equals(divisionTask.getDivision().propertyValue(DivisionType.Constants.showFilePath))){
                divisionTaskElement.hideUploadComponent();
            }
            DivisionTaskWrapper components = new DivisionTaskWrapper(divisionTaskElement, divisionTask, infoblock);
            components.setSizeFull();
            return components;
        }else if(type == DivisionType.REGISTER_VIEW){
            // The element receives the whole context because it looks up its DataSource only when
            // getComponent is called. Its wrapper is not stretched to full size.
            DivisionTaskElement registerDivisionTask = new RegisterDivisionTaskElement(applicationContext);
            DivisionTaskWrapper components = new DivisionTaskWrapper(registerDivisionTask, divisionTask, infoblock);
            return components;
        }else if(type == DivisionType.EDUCATION){
            // The study control gets its repositories at construction, and its wrapper keeps its
            // default size.
            StudyControlWrapper studyControl = new StudyControlWrapper(applicationContext.getBean(DivisionTaskToDocumentWrapperRepository.class),
                    applicationContext.getBean(DocRepository.class));
            DivisionTaskWrapper components = new DivisionTaskWrapper(studyControl, divisionTask, infoblock);
            return components;
        }
        // Reached for any DivisionType not matched above.
        return null;
    }
}
