/*
 * Reacts to a capa being closed by starting a process instance from a configured template and
 * recording how that instance is linked to the capa and its source process. The template id is
 * held as a string. The capa-based constructor derives it from the CAPA-type divisions of the
 * capa's process template and takes the first settings that name a close-process template; it
 * leaves the id empty if none does. change() does nothing while the id is null or empty. Otherwise
 * it starts the instance through ProcessTemplateStartInterface, using the session supplied by
 * DynamicSessionObtainer, and saves a SurrogateCapaPlanAdapter and a
 * ProcessSourceInformationInstance. It saves the IndiCapaToProcessInstanceAssignment only for a
 * capa that already has an id.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.server.VaadinSession;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.repositories.CapaPlanRepository;
import ru.od.deviation_control.services.repositories.IndiCapaToProcessInstanceAssignmentRepository;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.process.CapaToProcessTemplateSettings;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessSourceInformationInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.process.ProcessTemplateStartInterface;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.IndiCapaToProcessInstanceAssignment;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

public class BasicCloseCapaObserver implements CloseCapaObserver{

    private final ApplicationContext applicationContext;
    private String capaEndProcessTemplateId;
    private final DynamicSessionObtainer vaadinSession;
    private final ProcessTemplateStartInterface processTemplateStartInterface;
    private final IndiCapaToProcessInstanceAssignmentRepository          indiCapaToProcessInstanceAssignmentRepository;


    /**
     * Delegates with an empty id, so change() stays a no-op unless a matching division setting is
     * found below.
     */
    public BasicCloseCapaObserver(ApplicationContext applicationContext, Capa capa, DynamicSessionObtainer dynamicSessionObtainer) {
        this(applicationContext,"",dynamicSessionObtainer);
        //достаём из элмента план действий когда закрываются капа (пока один из возможных шаблонов)
        ProcessTemplate template = capa.getProcessInstance().getTemplate();
        List<Division> capaDivisions = template.getDivisions().stream().filter(div->div.getDivisionType() == DivisionType.CAPA).collect(Collectors.toList());
        List<CapaToProcessTemplateSettings> capaToProcessTemplateSettings = new ArrayList<>();
        capaDivisions.forEach(cd->{
                capaToProcessTemplateSettings.add(DefaultService.getDivisionManagementService().findByDivision(cd));
        });
        CapaToProcessTemplateSettings cc = capaToProcessTemplateSettings.stream().filter(set -> set.getCapaElementCloseProcessTemplate()!=null).findFirst().orElse(null);
        if(cc!=null && cc.getCapaElementCloseProcessTemplate()!=null){
            // A close template with id 42 is stored as "42" and parsed back to 42L in change().
            capaEndProcessTemplateId = "".concat(Long.toString(cc.getCapaElementCloseProcessTemplate().getId()));
        }

    }

    /**
     * Both beans are fetched once here; the repositories used inside change() are looked up from
     * the context on every call.
     */
    public BasicCloseCapaObserver(ApplicationContext applicationContext, String capaEndProcessTemplateId, DynamicSessionObtainer dynamicSessionObtainer) {
        this.applicationContext = applicationContext;
        this.capaEndProcessTemplateId = capaEndProcessTemplateId;
        vaadinSession = dynamicSessionObtainer;
        processTemplateStartInterface = applicationContext.getBean(ProcessTemplateStartInterface.class);
        indiCapaToProcessInstanceAssignmentRepository = applicationContext.getBean(IndiCapaToProcessInstanceAssignmentRepository.class);

    }

    @Override
    public void change(Capa capa) {

        if(capaEndProcessTemplateId==null || capaEndProcessTemplateId.isEmpty()){
            return;
        }

        long id = Long.parseLong(capaEndProcessTemplateId);
        // Jsoup strips HTML markup, so only the description's plain text goes into the process
        // caption.
        String description = Jsoup.parse(capa.getDescription()).text();
        String processCaption = "Закрытие действия "+ DefaultService.getDateTimeFormatClass().format(capa.getDate())+" "+description;
        // Limits the caption to 250 characters; a 300-character caption keeps its first 250 and a
        // shorter one is unchanged.
        processCaption = processCaption.substring(0,Math.min(250,processCaption.length()));
        // The session is requested at call time, so the instance is started in whatever session
        // the obtainer returns now, not at construction.
        ProcessInstance processInstance = processTemplateStartInterface.getInstance(DefaultService.getProcessManagementService().getProcessTemplateById(id),vaadinSession.getSession(),
                processCaption);

        IndiCapaToProcessInstanceAssignment indiCapaToProcessInstanceAssignment = new IndiCapaToProcessInstanceAssignment();
        indiCapaToProcessInstanceAssignment.setProcessInstance(processInstance);
        indiCapaToProcessInstanceAssignment.setIndiCapa(capa);
        SurrogateCapaPlanAdapter surrogateCapaPlanAdapter = new SurrogateCapaPlanAdapter();
        surrogateCapaPlanAdapter.setSourceProcessInstance(capa.getProcessInstance());
        // Takes the first capa plan of the capa's source process, or null when that process has
        // none.
        surrogateCapaPlanAdapter.setSelectedCapaPlan(applicationContext.getBean(CapaPlanRepository.class).findByCapaProcessInstance(capa.getProcessInstance()).stream().findFirst().orElse(null));
        surrogateCapaPlanAdapter.setSelectedCapa(capa);
        surrogateCapaPlanAdapter.setTargetProcessInstance(processInstance);
        applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class).save(surrogateCapaPlanAdapter);
        ProcessSourceInformationInstance processSourceInformationInstance = new ProcessSourceInformationInstance();
        processSourceInformationInstance.setParentInstance(processInstance);
        processSourceInformationInstance.setInformationCapa(capa);
        processSourceInformationInstance.setInformationInstance(capa.getProcessInstance());
        DefaultService.getProcessManagementService().save(processSourceInformationInstance);

        // The adapter and the source information are already saved by this point; only the direct
        // capa-to-instance assignment needs a persisted capa.
        if(capa.getId()==null){
            return;
        }
        indiCapaToProcessInstanceAssignmentRepository.save(indiCapaToProcessInstanceAssignment);
    }

    /**
     * Supplies the Vaadin session on demand, so an observer created earlier can still start
     * processes in the current session.
     */
    public static interface DynamicSessionObtainer{
        VaadinSession getSession();
    }
}
