/*
 * Drives two views through a ResourceUi session opened as admin before each test and closed after
 * it. In the code generator view, a DATA_MATRIX code is created and then joined to a freshly saved
 * lot. In the track view, the code text of a saved process is scanned in as an IN movement to a
 * new storage position. Each test acts only through buttons, fields and windows found by caption
 * or position, then reads the service back and takes the record with the largest id as the one it
 * just made.
 */
package ru.selreria.odgassist.v3.view.codes_and_track;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.model.trace.TraceDirection;
import ru.selreria.odgassist.model.trace.TraceInformation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessInstanceRepository;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.view.resource_view.ResourceUi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Marking codes made and linked from `создание.маркировки`, movements
 * recorded from `tracktrace`.
 */
public class CodesAndTrackTest extends ApplicationTestBase {

    @Autowired
    private ProcessInstanceRepository processInstanceRepository;

    private ResourceUi ui;
    private MasterUser admin;

    @Before
    public void openUi() {
        // Kept so that the generatedBy and user fields of the new records can be compared with the
        // session's user.
        admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        ui = ResourceUi.open(admin);
    }

    @After
    public void closeUi() {
        // Releases the session lock and clears the current UI and session, so the next test can
        // open its own.
        ui.close();
    }

    @Test
    public void codeIsCreatedAndLinkedToALot() {
        DivGroup group = new DivGroup();
        // The random suffix keeps the group name distinct across runs.
        group.setName("codes " + UUID.randomUUID());
        DefaultService.getDivisionGroupManagementService().save(group);
        ResourceType type = new ResourceType();
        type.setName("Ethanol");
        type.setDivGroup(group);
        DefaultService.getResourceManagementService().save(type);
        final ResourceInstallation lot = new ResourceInstallation();
        lot.setResourceType(type);
        lot.setInstallationDate(new Date());
        lot.setCurrentValue(1000.0);
        DefaultService.getResourceManagementService().save(lot);

        CodeGeneratorComponent view = new CodeGeneratorComponent();
        ui.setContent(view);
        // The click opens the creation dialog as a window, which lastWindow then returns.
        ResourceUi.button(view, "Создать").click();
        Window window = ui.lastWindow();
        ResourceUi.all(window, ComboBox.class).get(0).setValue(CodeType.DATA_MATRIX);
        ResourceUi.all(window, TextField.class).get(0).setValue("Ethanol lot");
        ResourceUi.button(window, "Создать").click();
        // Not clicked: button throws an AssertionError when no button has this caption, so this
        // only checks that printing is offered.
        ResourceUi.button(window, "Печать");

        // The new code is taken to be the one with the largest id; get throws if no code exists at
        // all.
        GeneratedCode code = DefaultService.getProcessManagementService().findAllGeneratedCodes().stream()
                .max(Comparator.comparing(GeneratedCode::getId)).get();
        assertEquals(CodeType.DATA_MATRIX, code.getBarcodeFormat());
        assertEquals("Ethanol lot", code.getLineOne());
        assertEquals(admin, code.getGeneratedBy());

        Grid grid = ResourceUi.all(view, Grid.class).get(0);
        // Selects the grid row whose item is the new code, matched by id rather than by the
        // instance read from the service.
        grid.select(grid.getContainerDataSource().getItemIds().stream()
                .filter(c -> ((GeneratedCode) c).getId().equals(code.getId())).findFirst().get());
        ResourceUi.button(view, "Привязать").click();
        Window join = ui.lastWindow();
        // The lot is named to the join window by its code text.
        ResourceUi.all(join, TextField.class).get(0).setValue(lot.getCodeText());
        ResourceUi.button(join, "Привязать").click();

        // Looks the code up again by its id as a string, to see the link as stored.
        GeneratedCode linked = DefaultService.getProcessManagementService().findByString(String.valueOf(code.getId()));
        assertEquals(lot.getId(), linked.getResourceInstallation().getId());
    }

    @Test
    public void movementOfAScannedProcessCodeIsRecorded() {
        // Saved straight through the repository, since only its id and code text are needed.
        ProcessInstance process = processInstanceRepository.save(new ProcessInstance());
        ResourceStoragePosition position = new ResourceStoragePosition();
        position.setPositionName("Dock " + UUID.randomUUID());
        DefaultService.getResourceManagementService().save(position);

        TrackView view = new TrackView();
        ui.setContent(view);
        // The first combo box of the view sets the movement direction.
        ResourceUi.all(view, ComboBox.class).get(0).setValue(TraceDirection.IN);
        ResourceUi.all(view, TextField.class).get(0).setValue(process.getCodeText());
        // Opens the confirmation window in which the storage position is chosen.
        ResourceUi.button(view, "Связать").click();
        Window window = ui.lastWindow();
        ResourceUi.all(window, ComboBox.class).get(0).setValue(position);
        ResourceUi.button(window, "Подтвердить").click();

        List<TraceInformation> traces = new ArrayList<>(DefaultService.getProcessManagementService().findAllTraceInformation());
        // As above, the newest trace is the one with the largest id.
        TraceInformation trace = traces.stream().max(Comparator.comparing(TraceInformation::getId)).get();
        assertEquals(TraceDirection.IN, trace.getTraceDirection());
        assertEquals(process.getId(), trace.getTrackedProcessInstance().getId());
        assertEquals(position, trace.getStoragePosition());
        assertEquals(admin, trace.getUser());
        // A process code was scanned, so the trace links no division task.
        assertNull(trace.getTrackedDivisionTask());
    }
}
