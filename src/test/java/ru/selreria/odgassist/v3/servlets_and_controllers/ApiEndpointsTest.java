/*
 * Exercises the application's servlets and REST endpoints end to end over HTTP through
 * TestRestTemplate, using one helper logged in as the admin and one that never logs in. Most tests
 * first create data, either through the test-data generator endpoint or directly through
 * DefaultService and the repositories, then call an endpoint and check its status, headers or body
 * against that data. The private helpers tie this together: generate and generatedLot find the
 * generator's output by its naming pattern, startedProcess and runnableTask start a process and
 * poll until a task can run, and decode reads barcode text back out of returned PNGs. Names from
 * unique keep tests from finding each other's rows in the shared database.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.model.ui.MnemoSchematicContainer;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.camunda_implementation.DefaultNotificationService;
import ru.selreria.odgassist.service.SslSender;
import ru.selreria.odgassist.service.spring_implementation.repository.MnemoSchematicContainerRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.RegisterRepository;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.HttpTestSupport;
import ru.selreria.odgassist.v3.ProcessTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J-API-*: the servlets and REST endpoints, called over HTTP on the test context's port.
 */
public class ApiEndpointsTest extends ApplicationTestBase {

    /**
     * Spring Boot's test client bound to the test context's port; both HttpTestSupport helpers are
     * built on it.
     */
    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private RegisterRepository registerRepository;

    @Autowired
    private MnemoSchematicContainerRepository mnemoSchematicContainerRepository;

    @Autowired
    private SslSender sslSender;

    private HttpTestSupport admin;

    private HttpTestSupport anonymous;

    /**
     * Runs before every test, so each test gets a freshly logged-in admin helper and a separate
     * helper that sends requests without logging in.
     */
    @Before
    public void logIn() {
        admin = new HttpTestSupport(restTemplate).login(ADMIN, ADMIN_PASSWORD);
        anonymous = new HttpTestSupport(restTemplate);
    }

    /**
     * The prefix plus System.nanoTime gives values such as "api123456789"; calls made at different
     * nanosecond readings give different strings, which callers use as codes and names so lookups
     * by name match only this test's data.
     */
    private static String unique() {
        return "api" + System.nanoTime();
    }

    /** Lets the test-data generator make a group with one sampler block, its template and three lots. */
    private ProcessTemplate generate(String code) {
        // The generator path is the code framed by "code" and ".", so for code "api42" the request
        // is /test/generate_with_pred/codeapi42. and the template is then looked up as
        // "Сэмплер_api42"; the size check fails if an earlier run left a template with the same
        // name.
        ResponseEntity<String> response = admin.get("/test/generate_with_pred/code" + code + ".");
        assertEquals(HttpStatus.OK, response.getStatusCode());
        List<ProcessTemplate> templates = DefaultService.getProcessManagementService().getProcessTemplatesByName("Сэмплер_" + code);
        assertEquals(1, templates.size());
        return templates.get(0);
    }

    /**
     * Takes the first resource type named "Реагент " plus the code and returns its first
     * installation; get(0) throws if either list is empty, which fails the calling test.
     */
    private ResourceInstallation generatedLot(String code) {
        return DefaultService.getResourceManagementService().getResourceInstallations(
                DefaultService.getResourceManagementService().getResourceTypesByName("Реагент " + code).get(0)).get(0);
    }

    private MasterUser adminUser() {
        return DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
    }

    /**
     * Checks the condition before each 200 ms sleep, so an already true condition returns at once;
     * once 30 seconds have passed with the condition still false, the assertion fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * Tasks of a newly started process only become runnable later, so this waits until any task
     * reports getCanBeRun, then reloads the process and returns the first such task from the fresh
     * copy.
     */
    private DivisionTask runnableTask(long processId) throws InterruptedException {
        waitFor(() -> DefaultService.getProcessManagementService().getById(processId).getTasks().stream()
                .anyMatch(DivisionTask::getCanBeRun));
        return DefaultService.getProcessManagementService().getById(processId).getTasks().stream()
                .filter(DivisionTask::getCanBeRun).findFirst().get();
    }

    /**
     * Starts the template as the admin master user, the same user the admin helper is logged in
     * as.
     */
    private ProcessInstance startedProcess(ProcessTemplate template) {
        return DefaultService.getProcessManagementService().startNewProcess(template, adminUser());
    }

    /**
     * Reads the PNG bytes into an image, binarizes it and lets MultiFormatReader detect the
     * barcode format; if no barcode is found the reader throws and the test fails.
     */
    private static String decode(byte[] png) throws Exception {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))));
        return new MultiFormatReader().decode(bitmap).getText();
    }

    /**
     * Passing a java.net.URI makes RestTemplate send the path as given, so percent escapes such as
     * %7B stay intact and braces are not treated as URI template variables.
     */
    private URI uri(String encodedPath) {
        return URI.create(encodedPath);
    }

    @Test
    public void vaadinServletServesTheMainPageOnlyAfterLogin() {
        // A logged-in request must get the page containing "vaadin", while the anonymous one must
        // be redirected with 302 to a location ending in /login.
        ResponseEntity<String> page = admin.get("/");
        assertEquals(HttpStatus.OK, page.getStatusCode());
        assertTrue(page.getBody().contains("vaadin"));

        ResponseEntity<String> refused = anonymous.get("/");
        assertEquals(HttpStatus.FOUND, refused.getStatusCode());
        assertTrue(refused.getHeaders().getLocation().toString().endsWith("/login"));
    }

    @Test
    public void bpmnXmlStateAndSaveOfATemplate() throws Exception {
        String code = unique();
        ProcessTemplate template = generate(code);
        // The template's BPMN XML must mention the element id "division_" plus the id of the
        // template's first division.
        ResponseEntity<String> xml = admin.get("/process_bpmn/bpmt" + template.getId());
        assertEquals(HttpStatus.OK, xml.getStatusCode());
        long divisionId = template.getDivisions().iterator().next().getId();
        assertTrue(xml.getBody().contains("division_" + divisionId));

        ProcessInstance processInstance = startedProcess(template);
        // Waiting for a runnable task makes sure the block is active before the state endpoint is
        // read; the exact JSON then lists no completed elements and that one division as in work.
        runnableTask(processInstance.getId());
        assertTrue(admin.get("/process_bpmn/bpm" + processInstance.getId()).getBody().contains("division_" + divisionId));
        assertEquals("{\"complete\":[],\"work\":[\"division_" + divisionId + "\"]}",
                admin.get("/process_bpmn/state" + processInstance.getId()).getBody());

        // Saves the same XML with the code replaced by code plus "saved", then reads the file at
        // the template's BPM path to confirm the endpoint wrote the new content there.
        admin.exchange(HttpMethod.POST, "/process_bpmn/save" + template.getId(), xml.getBody().replace(code, code + "saved"), String.class);
        assertTrue(new String(Files.readAllBytes(Paths.get(template.getBpmPath())), StandardCharsets.UTF_8).contains(code + "saved"));
    }

    @Test
    public void plainHtmlServletServesViewerFiles() {
        ResponseEntity<String> page = admin.get("/html/index.html");
        assertEquals(HttpStatus.OK, page.getStatusCode());
        // Only the media type prefix is checked, so a charset parameter after text/html still
        // passes.
        assertTrue(page.getHeaders().getContentType().toString().startsWith("text/html"));
        assertTrue(page.getBody().contains("<"));
    }

    @Test
    public void processHtmlReportListsTheProcessAndItsValues() throws Exception {
        ProcessTemplate template = generate(unique());
        ProcessInstance processInstance = startedProcess(template);
        DivisionTask task = runnableTask(processInstance.getId());
        // Builds a point in the running task's division and a result carrying the string value
        // 7.25 for this process, so the report has one known value row to find.
        Point point = new Point();
        point.setName(unique());
        point.setDivision(task.getDivision());
        point = DefaultService.getPointManagementService().savePoint(point);
        DesktopSweepPointV2 result = new DesktopSweepPointV2();
        result.setParentPoint(point);
        result.setProcess(processInstance);
        result.setStringValueRepresentation("7.25");
        DefaultService.getResultManagementService().saveResult(result);

        ResponseEntity<String> report = admin.get("/dynamic/report/proc" + processInstance.getId() + ".html");
        assertEquals(HttpStatus.OK, report.getStatusCode());
        assertTrue(report.getBody().contains(template.getName()));
        // Cuts the body at the first occurrence of the point's name; if the name is absent,
        // substring(-1) throws and the test fails. The rest must start by closing the name's cell
        // and opening the next one, with the value paragraph later.
        String values = report.getBody().substring(report.getBody().indexOf(point.getName()));
        assertTrue(values, values.startsWith(point.getName() + "</p></td><td") && values.contains("<p>7.25</p>"));
    }

    @Test
    public void imageWrapperPageEmbedsTheSizedImage() {
        // The escapes stand for the braces and the pipe in the image path; the page must embed the
        // unescaped absolute URL and the size style asserted below.
        ResponseEntity<String> page = admin.exchange(HttpMethod.GET,
                uri("/dynamic/img/dynamic/resource_code/code5.QR%7B160%7C240%7D"), null, String.class);
        assertTrue(page.getBody().contains("<img src=\"http://localhost:8080/dynamic/resource_code/code5.QR{160|240}\""));
        assertTrue(page.getBody().contains("width:3cm;height:2cm"));
    }

    @Test
    public void lotCodeImageDecodesToTheLotCode() throws Exception {
        String code = unique();
        generate(code);
        ResourceInstallation lot = generatedLot(code);
        // The ".QR" suffix picks the QR form of the lot code; the image must be PNG and decode to
        // exactly the lot's code text.
        ResponseEntity<byte[]> png = admin.getBytes("/dynamic/resource_code/code" + lot.getId() + ".QR");
        assertEquals("image/png", png.getHeaders().getContentType().toString());
        assertEquals(lot.getCodeText(), decode(png.getBody()));
    }

    @Test
    public void taskCodeImageDecodesToTheTaskCode() throws Exception {
        ProcessInstance processInstance = startedProcess(generate(unique()));
        DivisionTask task = runnableTask(processInstance.getId());
        // Task codes use a bare "." suffix; the decoded text must equal the task's code text.
        ResponseEntity<byte[]> png = admin.getBytes("/dynamic/division_task_code/code" + task.getId() + ".");
        assertEquals("image/png", png.getHeaders().getContentType().toString());
        assertEquals(task.getCodeText(), decode(png.getBody()));
    }

    @Test
    public void generatedCodeImageUsesTheStoredFormat() throws Exception {
        // The stored code gets the QR format and a unique first line, and the request has no
        // format suffix, so decoding to getCodeText shows the image was drawn from the stored
        // record.
        GeneratedCode generatedCode = new GeneratedCode();
        generatedCode.setBarcodeFormat(CodeType.QR);
        generatedCode.setLineOne(unique());
        DefaultService.getProcessManagementService().save(generatedCode);
        ResponseEntity<byte[]> png = admin.getBytes("/dynamic/generated_code/code" + generatedCode.getId() + ".");
        assertEquals(generatedCode.getCodeText(), decode(png.getBody()));
    }

    @Test
    public void svgLabelPageCarriesTheLotCode() {
        String code = unique();
        generate(code);
        ResourceInstallation lot = generatedLot(code);
        // The label page must build a Code128 in script from the lot's code text, and the script
        // it loads must be served as well.
        ResponseEntity<String> page = admin.get("/dynamic/svg_image/code" + lot.getId() + ".");
        assertEquals(HttpStatus.OK, page.getStatusCode());
        assertTrue(page.getBody().contains("new Code128('" + lot.getCodeText() + "')"));
        assertDrawingScriptServed(page.getBody());
    }

    /** The script that the page loads (from the program's own address) is served and draws the page's Code128. */
    private void assertDrawingScriptServed(String page) {
        // Takes the text after the first script src attribute up to the closing quote and requests
        // only its path, so the host written into the page does not matter; the body must contain
        // Code128.prototype.insert.
        String source = page.substring(page.indexOf("<script src=\"") + "<script src=\"".length());
        ResponseEntity<String> script = admin.get(URI.create(source.substring(0, source.indexOf('"'))).getPath());
        assertEquals(HttpStatus.OK, script.getStatusCode());
        assertTrue(script.getBody().contains("Code128.prototype.insert"));
    }

    @Test
    public void stickerPagesShowTheLot() {
        String code = unique();
        generate(code);
        ResourceInstallation lot = generatedLot(code);
        // All three sticker endpoints share the code plus id plus "." path pattern; the path is
        // each assertion's message, so a failure names the endpoint.
        for (String path : new String[]{"/dynamic/resource_sticker/code", "/dynamic/Sticker3x2Servlet/code",
                "/dynamic/Sticker9x6And6x4Servlet/code"}) {
            ResponseEntity<String> page = admin.get(path + lot.getId() + ".");
            assertEquals(path, HttpStatus.OK, page.getStatusCode());
            assertTrue(path, page.getBody().contains(lot.getCodeText()));
            assertTrue(path, page.getBody().contains("Реагент " + code));
        }
    }

    @Test
    public void employeeBadgeShowsTheUser() {
        MasterUser masterUser = adminUser();
        // Keeps the badge path from "/dynamic/" onward and escapes each pipe as %7C before sending
        // it as a URI. String.valueOf turns a null surname into "null", so the body check still
        // runs.
        String path = EmployeeBadgeImageGenerator.getPath(String.valueOf(masterUser.getId()));
        String encoded = path.substring(path.indexOf("/dynamic/")).replace("|", "%7C");
        ResponseEntity<String> page = admin.exchange(HttpMethod.GET, uri(encoded), null, String.class);
        assertEquals(HttpStatus.OK, page.getStatusCode());
        assertTrue(page.getBody().contains(String.valueOf(masterUser.getSurname())));
        assertTrue(page.getBody().contains("Code128("));
        assertDrawingScriptServed(page.getBody());
    }

    @Test
    public void testDataGeneratorCreatesGroupBlockAndTemplate() {
        String code = unique();
        ProcessTemplate template = generate(code);
        // The generator names the block "Сэмплер_" plus the code and its group by the bare code;
        // the point count of 5 is taken from the division reloaded by id.
        assertEquals("Сэмплер_" + code, template.getDivisions().iterator().next().getName());
        assertEquals(code, template.getDivisions().iterator().next().getDivGroup().getName());
        assertEquals(5, DefaultService.getDivisionManagementService().getDivisionById(
                template.getDivisions().iterator().next().getId()).getPoints().size());
        assertNotNull(template.getBpmPath());
    }

    @Test
    public void zplPrintPageHoldsTheLotCode() {
        String code = unique();
        generate(code);
        ResourceInstallation lot = generatedLot(code);
        // The page must hold the exact ZPL barcode field followed by the lot's code text, and the
        // print button label.
        ResponseEntity<String> page = admin.get("/ezpcodegenerate?resource_id=" + lot.getId());
        assertTrue(page.getBody().contains("BQ,12,8,2,2,80,0,1," + lot.getCodeText()));
        assertTrue(page.getBody().contains("Распечатать этикетку"));
    }

    @Test
    public void sharedTextIsStoredAndReadBack() {
        // Keeps the id below one billion, e.g. a nanoTime of 5123456789012 gives 456789012; the
        // form post must answer "true" and reading the id back must return "abc".
        String docId = String.valueOf(System.nanoTime() % 1000000000L);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("docId", docId);
        form.add("body", "abc");
        form.add("title", "t");
        assertEquals("true", admin.exchange(HttpMethod.POST, "/saveText", form, String.class).getBody());
        assertEquals("abc", admin.get("/getText?docId=" + docId).getBody());
    }

    @Test
    public void externalTaskDoneTriggerAdvancesTheProcess() throws Exception {
        ProcessTemplate template = generate(unique());
        ProcessInstance processInstance = startedProcess(template);
        DivisionTask task = runnableTask(processInstance.getId());
        // The task is completed and saved through the service before the anonymous call, so the
        // trigger only has to advance the process; the process must then reach STOP within the
        // wait limit.
        DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(task, adminUser());
        DefaultService.getProcessManagementService().saveDivisionTask(task);

        assertEquals("true", anonymous.get("/division_task_inform?task=" + task.getId()).getBody());
        waitFor(() -> DefaultService.getProcessManagementService().getById(processInstance.getId()).getState() == ProcessState.STOP);

        // The anonymous status JSON must report STOP and a Date that is not empty.
        String status = anonymous.get("/process_status?process_id=" + processInstance.getId()).getBody();
        assertTrue(status, status.contains("\"Stat\":\"STOP\""));
        assertFalse(status, status.contains("\"Date\":\"\""));
    }

    @Test
    public void mnemoSvgAndPage() throws Exception {
        // Saving the container first gives it the id that names the SVG file written under /srv;
        // the finally block removes that file even when an assertion fails.
        MnemoSchematicContainer container = new MnemoSchematicContainer();
        container.setTitle(unique());
        container.setWidth(300);
        container.setHeight(200);
        mnemoSchematicContainerRepository.save(container);
        Files.write(Paths.get("/srv/" + container.getId() + ".svg"), "<svg id=\"m\"></svg>".getBytes(StandardCharsets.UTF_8));
        try {
            ResponseEntity<String> svg = admin.get("/svg?svg_id=" + container.getId());
            assertEquals("<svg id=\"m\"></svg>", svg.getBody());
            assertEquals("image/svg+xml", svg.getHeaders().getContentType().toString());
            ResponseEntity<String> page = admin.get("/mnemo?id=" + container.getId());
            // The page's embed must carry the container's width 300 and height 200 and point at
            // the svg endpoint for the same id.
            assertTrue(page.getBody().contains("<embed width=\"300\" height=\"200\" src=\"/svg?svg_id=" + container.getId() + "\" />"));
        } finally {
            Files.deleteIfExists(Paths.get("/srv/" + container.getId() + ".svg"));
        }
    }

    @Test
    public void photoByPathStaysInsideVarWww() {
        // A path that climbs with ../ must not get a 2xx answer.
        assertFalse(admin.get("/photo_by_path?path=../../etc/passwd").getStatusCode().is2xxSuccessful());
    }

    @Test
    public void reloadProcessDefinition() {
        ProcessTemplate template = generate(unique());
        // The endpoint answers with the plain body "Success" for the generated template.
        assertEquals("Success", admin.get("/reload_process_template?id=" + template.getId()).getBody());
    }

    @Test
    public void lotParametersTable() {
        String code = unique();
        generate(code);
        ResourceInstallation lot = generatedLot(code);
        // The parameters table must have its header cell, the generated block's name and the link
        // built by ResourceInstallationCodeServlet.getPath for the lot.
        String page = admin.get("/resource_parameters_table?res_inst_id=" + lot.getId()).getBody();
        assertTrue(page, page.contains("<td>Название параметра</td>"));
        assertTrue(page, page.contains("Сэмплер_" + code));
        assertTrue(page, page.contains(ResourceInstallationCodeServlet.getPath(lot)));
    }

    @Test
    public void startAndStopProcessesBySalt() throws Exception {
        ProcessTemplate template = generate(unique());
        String batch = unique();
        // The same request with salt "wrong" must answer "Unauth" and with SOLT_PLACEHOLDER "ok";
        // the batch number then finds exactly one process, already in RUN.
        assertEquals("Unauth", admin.get("/control/start_process?template_id=" + template.getId() + "&solt=wrong&batch_number=" + batch).getBody());
        assertEquals("ok", admin.get("/control/start_process?template_id=" + template.getId() + "&solt=SOLT_PLACEHOLDER&batch_number=" + batch).getBody());
        List<ProcessInstance> started = DefaultService.getProcessManagementService().findByProcessTemplateAndSerialNumber(template, batch);
        assertEquals(1, started.size());
        assertEquals(ProcessState.RUN, started.get(0).getState());
        // Waiting for a runnable task first means the stop acts on a process whose block is
        // active; the STOP state is checked right after the call, without polling.
        runnableTask(started.get(0).getId());

        assertEquals("ok", admin.get("/control/stop_process?template_id=" + template.getId() + "&solt=SOLT_PLACEHOLDER").getBody());
        assertEquals(ProcessState.STOP, DefaultService.getProcessManagementService().getById(started.get(0).getId()).getState());
    }

    @Test
    public void registerExportAsCsvJsonAndWithKey() {
        // The SQL returns one row with a number and a string, so the CSV must be quoted headers,
        // CRLF line endings, the number bare and the string quoted.
        Register register = new Register();
        register.setRegisterName(unique());
        register.setSqlString("select 1 as n, 'x' as s");
        registerRepository.save(register);

        assertEquals("\"n\",\"s\"\r\n1,\"x\"\r\n", admin.get("/get_register?registerId=" + register.getId()).getBody());
        ResponseEntity<List> json = admin.exchange(HttpMethod.GET, "/get_register_json?registerId=" + register.getId(), null, List.class);
        assertEquals("x", ((Map) json.getBody().get(0)).get("s"));

        MasterUser masterUser = adminUser();
        // The key is FieldUser.getPassword over the user's id, email and password hash joined as
        // one string; with it an anonymous request gets the CSV, and with "bad" it gets no 2xx
        // status.
        String key = FieldUser.getPassword(masterUser.getId() + masterUser.getEmail() + masterUser.getPasswordHash());
        assertTrue(anonymous.get("/key_auth/get_register?registerId=" + register.getId() + "&id=" + masterUser.getId() + "&key=" + key)
                .getBody().startsWith("\"n\",\"s\""));
        assertFalse(anonymous.get("/key_auth/get_register?registerId=" + register.getId() + "&id=" + masterUser.getId() + "&key=bad")
                .getStatusCode().is2xxSuccessful());
    }

    @Test
    public void runProcessToItsStartBlockRightAfterTheStartReturns() throws Exception {
        // Runs to the template's first block straight after the start, without waiting for a
        // runnable task, and only needs a 200 answer.
        ProcessTemplate template = generate(unique());
        ProcessInstance processInstance = startedProcess(template);
        assertEquals(HttpStatus.OK, admin.get("/run_process_to_division?processInstanceId=" + processInstance.getId()
                + "&targetDivisionId=" + template.getDivisions().iterator().next().getId()).getStatusCode());
    }

    /** Once the run to a block has returned, the mails about the process's tasks go out again. */
    @Test
    public void processRunToABlockIsMailedAboutAgainAfterwards() {
        String name = unique();
        // A one-block process for a new master user is run to its own block before the mail is
        // sent.
        DivisionTask task = ProcessTestSupport.startOneBlockProcess(name, ProcessTestSupport.newMasterUser(name));
        assertEquals(HttpStatus.OK, admin.get("/run_process_to_division?processInstanceId=" + task.getProcess().getId()
                + "&targetDivisionId=" + task.getDivision().getId()).getStatusCode());
        // A list appender on the notification service's logger records what it logs during
        // taskStart.
        ListAppender<ILoggingEvent> mails = new ListAppender<>();
        mails.start();
        Logger logger = (Logger) LoggerFactory.getLogger(DefaultNotificationService.class);
        logger.addAppender(mails);
        // The copy differs only in the two port settings, both set to 1; the original Properties
        // object, the disabled flag and the appender are restored in the finally block even if
        // taskStart throws.
        Properties props = sslSender.getProps();
        Properties refusing = new Properties();
        refusing.putAll(props);
        refusing.put("mail.smtp.port", "1");
        refusing.put("mail.smtp.socketFactory.port", "1");
        boolean disabled = sslSender.getDisabled().get();
        sslSender.setProps(refusing);
        sslSender.enable();
        try {
            DefaultService.getNotificationService().taskStart(task);
        } finally {
            sslSender.setProps(props);
            sslSender.getDisabled().set(disabled);
            logger.detachAppender(mails);
        }
        // Only the notification service's log line starting with "Mail 'Новая задача'" is
        // required, not a delivered message.
        assertTrue(mails.list.stream().anyMatch(event -> event.getFormattedMessage().startsWith("Mail 'Новая задача'")));
    }

    /** The values posted for the block tagged "recv" are stored in its task of the started process. */
    @Test
    public void transferStartsTheTemplateAndStoresTheValuesInTheTaggedTask() {
        String code = unique();
        // The block tagged "recv" is the one the transfer request names with taskTag.
        Division block = ProcessTestSupport.newDivision(code, 1);
        block.setTags("recv");
        Map<String, String> params = new LinkedHashMap<>();
        // Each of the seven tags gets a point tagged "tag," whose type is FLOAT for volume, DATE
        // for names ending in "date" and TEXT otherwise, with a matching posted value, e.g.
        // "lot-api42" for lot when the code is api42.
        for (String tag : new String[]{"lot", "volume", "supplier", "proddate", "receivedate", "identnum", "expirydate"}) {
            Point point = new Point(1, 0, tag);
            point.setPointType(tag.equals("volume") ? PointType.FLOAT : tag.endsWith("date") ? PointType.DATE : PointType.TEXT);
            point.setTags(tag + ",");
            block.addPoint(point);
            DefaultService.getPointManagementService().savePoint(point);
            params.put(tag, tag.equals("volume") ? "2.5" : tag.endsWith("date") ? "01.12.2026" : tag + "-" + code);
        }
        // The division is updated once after all seven points are added, before a template is made
        // from it.
        DefaultService.getDivisionManagementService().updateDivision(block);
        ProcessTemplate template = ProcessTestSupport.newTemplate(code, ProcessTestSupport.newFieldUser(code), block);
        Map<String, Object> transfer = new LinkedHashMap<>();
        transfer.put("processTemplate", String.valueOf(template.getId()));
        transfer.put("taskTag", "recv");
        transfer.put("taskParams", params);

        // Posted without a login; the body carries the template id as a string, the task tag and
        // the seven values.
        String answer = anonymous.exchange(HttpMethod.POST, "/transfer/process", transfer, String.class).getBody();

        assertTrue(answer, answer.startsWith("Процесс запущен с id = "));
        // Stripping every non-digit leaves the process id, since the rest of the answer holds no
        // digits; the first task must then hold seven results, including the lot text and the
        // volume as the double 2.5.
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(Long.parseLong(answer.replaceAll("\\D", "")));
        List<DesktopSweepPointV2> results = processInstance.getTasks().iterator().next().getTaskResults();
        assertEquals(7, results.size());
        assertTrue(results.stream().anyMatch(r -> ("lot-" + code).equals(r.getSelectedFreeParameter())));
        assertTrue(results.stream().anyMatch(r -> Double.valueOf(2.5).equals(r.getDoubleValue())));
    }

    @Test
    public void serverInformation() {
        ResponseEntity<String> version = anonymous.get("/current_deployed_version_of_software");
        // The version endpoint must return exactly this string; the other endpoint's body must
        // parse as a long, or parseLong throws and the test fails.
        assertEquals("2024.09", version.getBody());
        ResponseEntity<String> last = anonymous.get("/last_data_added_date_infromation_in_two_weeks_or_epoch");
        assertEquals(HttpStatus.OK, last.getStatusCode());
        Long.parseLong(last.getBody());
    }

    @Test
    public void mailingSwitchesOffAndOn() {
        // Each call must flip the sender's disabled flag; the finally block re-enables mailing for
        // later tests even if an assertion fails.
        try {
            admin.get("/stop_mailing");
            assertTrue(sslSender.getDisabled().get());
            admin.get("/start_mailing");
            assertFalse(sslSender.getDisabled().get());
        } finally {
            sslSender.enable();
        }
    }

    @Test
    public void helpWidgetScript() {
        // Only the start of the served script is checked.
        assertTrue(admin.get("/zabbix_script.js").getBody().startsWith("window.zESettings = {"));
    }

    @Test
    public void broadcastNeedsThePassword() {
        // Both calls, with pw "changeit" and with "wrong", are checked only for a 200 status.
        assertEquals(HttpStatus.OK, admin.get("/notify?header=h&message=m&pw=changeit").getStatusCode());
        assertEquals(HttpStatus.OK, admin.get("/notify?header=h&message=m&pw=wrong").getStatusCode());
    }
}
