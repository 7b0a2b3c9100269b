/*
 * Boots a Spring Boot web application that joins a Vaadin UI, JPA repositories, a Camunda process
 * engine and Spring Security, and declares the beans these parts share. main prepares working
 * folders under /srv and then starts Spring. Once the context is built, the loadData runner
 * migrates older rows, seeds default records and users, and starts scheduled routines. Many beans
 * reach services through the static DefaultService, which processManagementService and
 * pointManagementService switch to its "spring" target and give the application context. Nested
 * classes forward Camunda task and end events to the process engine, and configure form, QR and
 * audit-logged login handling.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Component;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.ExecutionListener;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.TransactionState;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.extension.reactor.bus.CamundaEventBus;
import org.camunda.bpm.extension.reactor.bus.CamundaSelector;
import org.camunda.bpm.extension.reactor.spring.EnableCamundaEventBus;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.spring.boot.starter.annotation.EnableProcessApplication;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.integration.annotation.IntegrationComponentScan;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.DispatcherServlet;

import ru.od.I18nSupport;
import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;
import ru.od.assist.process_tester.interfaces.BpmnSandboxGeneratorInterface;
import ru.od.assist.process_tester.interfaces.BpmnSandboxInterface;
import ru.od.assist.process_tester.interfaces.PointEditorViewGenerator;
import ru.od.assist.process_tester.interfaces.ResultableComponent;
import ru.od.assist.process_tester.repository.ProcessTemplateTrialPropertiesRepository;
import ru.od.assist.process_tester.repository.TrialPointAnswerVariantsRepository;
import ru.od.assist.process_tester.repository.TrialPointPropertiesRepository;
import ru.od.assist.process_tester.view.ProcessTemplateTrialPropertiesGrid;
import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.od.bpmn.task.ExternalJarExecutorTask;
import ru.od.bpmn.util.DivisionTaskAssignationService;
import ru.od.decisions.Decision;
import ru.od.decisions.DecisionRepository;
import ru.od.deviation_control.services.editors.CorrectionsEditor;
import ru.od.deviation_control.services.editors.FMECARatingEditor;
import ru.od.deviation_control.services.forms.CapaReportForm;
import ru.od.deviation_control.services.histories_editors.HistoryOfCorrectionsEditor;
import ru.od.deviation_control.services.odg_components.FMECARatingView;
import ru.od.deviation_control.services.repositories.ActionsRepository;
import ru.od.deviation_control.services.repositories.CapaRepository;
import ru.od.deviation_control.services.repositories.CorrectionRepository;
import ru.od.deviation_control.services.repositories.EvalutionsQuestionsRepository;
import ru.od.deviation_control.services.repositories.FMECARaitingRepository;
import ru.od.deviation_control.services.repositories.UserRepository;
import ru.od.deviation_control.services.repositories.UserRoleRepository;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.od.deviation_control.services.services_Interface.DeviationBucketRoleService;
import ru.od.deviation_control.services.services_Interface.DeviationBucketService;
import ru.od.deviation_control.services.services_Interface.DeviationService;
import ru.od.deviation_control.services.services_Interface.FMECARatingService;
import ru.od.deviation_control.services.services_Interface.FileForEvaluationService;
import ru.od.deviation_control.services.services_Interface.TotalDeviationService;
import ru.od.deviation_control.services.services_Interface.UserGroupService;
import ru.od.deviation_control.services.services_Interface.UserRoleService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.od.deviation_control.services.services_simple_impl.UserGroupServiceSimpleImpl;
import ru.od.deviation_control.services.services_simple_impl.UserServiceSimpleImpl;
import ru.od.deviation_control.services.v2_clean_components.CapaGrid;
import ru.od.deviation_control.services.v2_clean_components.CapaListView;
import ru.od.deviation_control.services.v2_clean_components.CorrectionsGrid;
import ru.od.deviation_control.services.view.CorrectionsView;
import ru.od.print_control.entity.Request;
import ru.od.print_control.entity.User;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.PrintedDocsRepository;
import ru.od.print_control.repository.RequestRepository;
import ru.od.print_control.repository.UserRepositoryPrint;
import ru.od.print_control.repository.UserRoleRepositoryPrint;
import ru.od.print_control.repository.Word365HotseatRepository;
import ru.od.print_control.repository.WorkGroupRepository;
import ru.od.security.LoggableDispatcherServlet;
import ru.od.security.LoginController;
import ru.jalrotix.xlsx_convertor.SpecificationRowProcessor;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.SweepPointV2;
import ru.selreria.odgassist.model.date_controllers.WorkDaysCalendar;
import ru.selreria.odgassist.model.fast_results.PlotSettingsBlock;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.process.ProcessTemplateStartInterface;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStorageType;
import ru.selreria.odgassist.model.resource.StorageCondition;
import ru.selreria.odgassist.model.role_navigation_settings.HistoryTableViewSettings;
import ru.selreria.odgassist.model.serializator_util.SerializerForProcessTemplate;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.ssl.SslProperty;
import ru.selreria.odgassist.model.ssl.SslSettings;
import ru.selreria.odgassist.model.ui.Dashboard;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.model.utils.HibernateUtil;
import ru.selreria.odgassist.model.utils.crypt.Crypt;
import ru.selreria.odgassist.model.utils.crypt.XorCrypt;
import ru.selreria.odgassist.service.AuditTrailService;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.HardwareManagementService;
import ru.selreria.odgassist.service.MasterUserManagementService;
import ru.selreria.odgassist.service.PointManagementService;
import ru.selreria.odgassist.service.PrintControlService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.service.ResourceManagementService;
import ru.selreria.odgassist.service.SslSender;
import ru.selreria.odgassist.service.inventory.repository.InventoryElementRepository;
import ru.selreria.odgassist.service.inventory.repository.InventoryTaskRepository;
import ru.selreria.odgassist.service.spring_implementation.SpringAuditTrailService;
import ru.selreria.odgassist.service.spring_implementation.SpringHardwareManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringPrintControlService;
import ru.selreria.odgassist.service.spring_implementation.repository.AuditTrailRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.AutomateRegisterRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.DashboardRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.DivGroupRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskToDocumentWrapperRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ParameterStringParametersRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessInstanceRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessStarterSettingsRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessTemplateRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ReferenceValueRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.UserForDevRepository;
import ru.selreria.odgassist.v3.bruteforce_security.LoginAttemptService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditorFactory;
import ru.selreria.odgassist.v3.login.SimpleLoginView;
import ru.selreria.odgassist.v3.servlets_and_controllers.CapaFinishController;
import ru.selreria.odgassist.v3.servlets_and_controllers.IsikawaController;
import ru.selreria.odgassist.v3.servlets_and_controllers.ProcessBPMNServlet;
import ru.selreria.odgassist.v3.servlets_and_controllers.TerminateBean;
import ru.selreria.odgassist.v3.session_utils.VaadinSessionListener;
import ru.selreria.odgassist.v3.view.MyOpenProcessesAndTasksComponent;
import ru.selreria.odgassist.v3.view.administrator.custom_notification.CustomNotificationCheckRoutine;
import ru.selreria.odgassist.v3.view.process_control.ReassignView;
import ru.selreria.view.ExcelUploaderView;
import ru.selreria.wordreportgenerator.domain.WordReportContainer;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.FMECARating;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.belsanor.ComponentTester;

/**
 * The scan lists name classes only to select their packages. Entity and JPA repository scanning
 * are limited to the packages reached through these lists, so a new entity or repository placed
 * elsewhere needs one of its classes added to the matching list.
 */
@SpringBootApplication
@EnableTransactionManagement

@EntityScan(basePackageClasses = {
        Division.class,
        HistoryTableViewSettings.class,
        WordReportContainer.class,
        Deviation.class,
        PlotSettingsBlock.class,
        SweepPointV2.class,
        ProcessStarterSettings.class,
        Request.class,
        ProcessTemplateTrialProperties.class,
        Decision.class,
        TechProcessStage.class
})
@EnableJpaRepositories(basePackageClasses = {
        FieldUser.class,
        MasterUserRepository.class,
        ProcessStarterSettingsRepository.class,
        UserRepository.class,
        UserRoleRepository.class,
        UserRoleRepositoryPrint.class,
        UserRepositoryPrint.class,
        ProcessTemplateTrialPropertiesRepository.class,
        DecisionRepository.class,
        InventoryTaskRepository.class,
        InventoryElementRepository.class

})
@ComponentScan(basePackageClasses = {
        ProcessTemplateRepository.class,
        FieldUser.class,
        MyOpenProcessesAndTasksComponent.class,
        IsikawaController.class,
        CapaListView.class,
        CorrectionsGrid.class,
        HistoryOfCorrectionsEditor.class,
        MainUIController.class,
        UserService.class,
        UserServiceSimpleImpl.class,
        DeviationService.class,
        UserGroupServiceSimpleImpl.class,
        FMECARatingView.class,
        CapaReportForm.class,
        CapaReportForm.class,
        ProcessTemplateTrialPropertiesGrid.class,
        AutomateRegisterRepository.class,
        ComponentTester.class,
        ExcelUploaderView.class,
        SpecificationRowProcessor.class,
        LoginController.class,
        SerializerForProcessTemplate.class
})
@ServletComponentScan(basePackageClasses = {
        ProcessBPMNServlet.class,
       LoginController.class
})

@IntegrationComponentScan
@EnableProcessApplication
@EnableCamundaEventBus
public class ApplicationOdgAssist {
    public final static AtomicInteger taskNotSetCount = new AtomicInteger(0);


    // Shared by the nested static listener and security classes, which log through it instead of
    // creating their own loggers.
    private static final Logger log = LoggerFactory.getLogger(ApplicationOdgAssist.class);
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");

    // Written only by the startup runner from the domain property. It stays null until that runner
    // has executed, and capaReportFormProto reads it whenever it builds a form.
    private static String staticHost;


    // None of these @Value placeholders has a default, so a property missing from the
    // configuration stops the context from starting.
    @Value("${ru.selreria.odgassist.v3.start_bpmn}")
    private String startBPMN;
    // Compared with "true" case-sensitively in bpmnOdgProcessEngine. Any other text, including
    // "TRUE", turns multi-instance tasks off.
    @Value("${ru.selreria.odgassist.v3.multi_instance_tasks}")
    private String useMultiinstanceTasks;

    @Value("${ru.selreria.odgassist.v3.persist_bpmn}")
    private String persistBPMN;

    // The datasource credentials and URL are used twice: by the prototype jDBCConnection bean, and
    // by the loadData runner, which copies them into HibernateUtil's static fields.
    @Value("${spring.datasource.username}")
    private String userName;
    @Value("${spring.datasource.password}")
    private String password;

    @Value("${spring.datasource.url}")
    private String databaseUrl;

    @Value("${spring.database.driverClassName}")
    private String jdbcDriver;

    @Value("${spring.jpa.hibernate.ddl-auto}")
    private String createDatabaseOrUpdate;

    // Handed to every SimpleLoginView the prototype bean creates.
    @Value("${ru.selreria.odgassist.v3.print_control_logout_path}")
    private String printControlLogoutPath;

    // During startup this is given to the notification service and copied into staticHost.
    @Value("${ru.selreria.odgassist.v3.domain}")
    private String hostAddress;

    @Value("${ru.selreria.odgassist.v3.delegate_button}")
    private String delegateButton;

    // The email settings are read once, when the sslSender bean is built.
    @Value("${email.smtpserver}")
    private String emailSmtpServer;
    @Value("${email.login}")
    private String emailLogin;
    @Value("${email.port}")
    private String emailPort;
    @Value("${email.pass}")
    private String emailPass;

    @Value("${email.auth}")
    private String emailAuth;

    // Only the exact text "true" enables mail, and even then the sender is switched on ten minutes
    // after the bean is created.
    @Value("${email.on}")
    private String emailOn;

    // Returns null if called before the startup runner has assigned the host.
    public static String getStaticHost() {
        return staticHost;
    }

    // Always starts in non-test mode, so exceptions thrown during startup propagate out of main.
    public static void main(String[] args) throws IOException {

        boolean testMode = false;
        runApplication(args, testMode);

    }

    // Prepares folders before any Spring bean exists, so beans can rely on the /srv paths. In test
    // mode, startup exceptions are logged and swallowed; in normal mode they propagate to the
    // caller.
    public static void runApplication(String[] args, boolean testMode) throws IOException {
        int numOfCores = Runtime.getRuntime().availableProcessors();
        System.out.println(numOfCores + "");
        org.slf4j.Logger logger = LoggerFactory.getLogger(ApplicationOdgAssist.class);

        logger.debug("Test debug message");

        // An IOException here ends startup before Spring runs.
        prepareFolders();

        if (testMode) {
            try {
                SpringApplicationBuilder builder = new SpringApplicationBuilder(ApplicationOdgAssist.class);
                // Non-headless mode lets AWT-based code open windows when running in test mode.
                builder.headless(false);
                builder.run(args);
            } catch (Exception ex) {
                logger.error("", ex);
            }

        } else {
            SpringApplication.run(ApplicationOdgAssist.class, args);
        }

    }

    /** The folders and files under /srv that the program works in (the tests' start prepares them the same way). */
    public static void prepareFolders() throws IOException {
        // Files.createDirectories creates any missing parents and does nothing for directories
        // that already exist, so repeated starts leave existing folders untouched.
        addDir("/srv/assist");
        addDir("/srv/assist/docs");
        addDir("/srv/assist/video");
        addDir("/srv/assist/templates");

        // The template is copied from the classpath only when no file is on disk yet, so an edited
        // copy survives restarts. If the classpath resource is missing, the stream is null and the
        // copy throws, which stops startup.
        File divisionTemplate = new File("/srv/assist/division_template.jrxml");
        if (!divisionTemplate.exists()) {
            try (InputStream inputStream = ApplicationOdgAssist.class.getResourceAsStream("/division_template.jrxml")) {
                Files.copy(inputStream, divisionTemplate.toPath());
            }
        }

        // Unlike addDir, mkdir creates only this last directory level, so it relies on /srv
        // already existing.
        File file = new File("/srv/dev_control");
        if(!file.exists()){
            file.mkdir();
        }
    }

    // Connects to a fixed local PostgreSQL test database and clears Camunda runtime rows. It reads
    // all table names first so that, on a schema without Camunda tables, nothing is deleted.
    public static void cleanup_database(){
        try {
            try (Connection jdbcConnection = DriverManager.getConnection(
                    "jdbc:postgresql://localhost:5432/testdb", "postgres", "<DB_PASSWORD>")) {
                DatabaseMetaData metaData = jdbcConnection.getMetaData();
                // The "%" pattern with null catalog and schema lists tables from every schema.
                // Column 3 of the JDBC result is TABLE_NAME.
                ResultSet rs = metaData.getTables(null, null, "%", null);
                Set<String> names = new HashSet<>();
                while (rs.next()) {
                    String tableName = rs.getString(3);
                    names.add(tableName);
                }

                try (Statement statement = jdbcConnection.createStatement()) {

                    // The lower-case name matches because PostgreSQL stores unquoted table names
                    // in lower case.
                    if (names.contains("act_ru_incident")) {
                        // Executions are deleted last, after the incident, subscription, variable,
                        // identity-link and task rows that refer to them.
                        String tableScripts = "DELETE FROM act_ru_incident;\n" +
                                "DELETE FROM public.act_ru_event_subscr;\n" +
                                "DELETE FROM public.act_ru_variable;\n" +
                                "DELETE FROM public.act_ru_identitylink;\n" +
                                "DELETE FROM public.act_ru_task;\n" +
                                "DELETE FROM public.act_ru_ext_task;\n" +
                                "DELETE FROM public.act_ru_execution;";
                        try {
                            // Each line is a single DELETE run on its own. Because the catch sits
                            // outside the loop, the first failing statement skips all the ones
                            // after it.
                            for (String script : tableScripts.split("\n")) {
                                statement.executeUpdate(script);
                                System.out.println("Execute " + script);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    System.out.println("Clear camunda executions no mutual problem");

                }
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    // Thin wrapper that lets prepareFolders state each directory as a string path.
    private static void addDir(String s) throws IOException{
        Path path = Paths.get(s);
        Files.createDirectories(path);
    }

    // The sslSender bean receives these strings when it is built, so changing them later through
    // the setters does not alter a sender that already exists.
    public String getEmailSmtpServer() {
        return emailSmtpServer;
    }

    public void setEmailSmtpServer(String emailSmtpServer) {
        this.emailSmtpServer = emailSmtpServer;
    }

    public String getEmailAuth() {
        return emailAuth;
    }

    public void setEmailAuth(String emailAuth) {
        this.emailAuth = emailAuth;
    }

    public String getEmailOn() {
        return emailOn;
    }

    public void setEmailOn(String emailOn) {
        this.emailOn = emailOn;
    }

    public String getEmailLogin() {
        return emailLogin;
    }

    public void setEmailLogin(String emailLogin) {
        this.emailLogin = emailLogin;
    }

    public String getEmailPort() {
        return emailPort;
    }

    public void setEmailPort(String emailPort) {
        this.emailPort = emailPort;
    }

    public String getEmailPass() {
        return emailPass;
    }

    public void setEmailPass(String emailPass) {
        this.emailPass = emailPass;
    }

    // Prototype scope gives each lookup a fresh login view, built with the injected repositories
    // and the configured print-control logout path.
    @Bean
    @Scope("prototype")
    public SimpleLoginView simpleLoginView(MasterUserRepository masterUserRepository, UserService userService){
        return new SimpleLoginView(masterUserRepository, userService, printControlLogoutPath);
    }

    // Prototype scope, so every lookup builds a separate view with its own editor.
    @Bean
    @Scope("prototype")
    public FMECARatingView FMECARatingView(FMECARatingService fmecaRatingService, FMECARatingEditor fmecaRatingEditor){
        return new FMECARatingView(fmecaRatingService, fmecaRatingEditor);
    }


    @Bean
    public ServletRegistrationBean dispatcherRegistration() {
        return new ServletRegistrationBean(dispatcherServlet());
    }

    // The bean name "dispatcherServlet" replaces Spring Boot's default bean of that name with the
    // logging subclass.
    @Bean(name = "dispatcherServlet")
    public DispatcherServlet dispatcherServlet() {
        return new LoggableDispatcherServlet();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDatabaseUrl(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    // @DependsOn makes sure DefaultService has been switched to the spring target before
    // getSslService is called. Stored settings named "ssl" are merged in, and any failure while
    // doing so is only logged, so a sender is returned in every case.
    @Bean
    @DependsOn("processManagementService")
    SslSender sslSender(){
        boolean run =  "true".equals(emailOn);

        SslSender sslSender = new SslSender(emailLogin,
                emailPass,
                emailSmtpServer,
                emailPort,
                emailAuth,
                emailPort,
                "javax.net.ssl.SSLSocketFactory");

        try{
            // On the first start, the sender's property-based settings are saved. On later starts,
            // the stored values replace them, so edits saved in the database take precedence over
            // the properties file.
            if(DefaultService.getSslService().getSettingsListByName("ssl").isEmpty()){
                DefaultService.getSslService().createSslSettings("ssl", sslSender.getProps());
            }else{
                // Only the first settings entry with this name is applied.
                SslSettings ssl = DefaultService.getSslService().getSettingsListByName("ssl").get(0);
                Properties props = new Properties();
                for(SslProperty sslProperty : ssl.getProperties()){
                    props.put(sslProperty.getName(), sslProperty.getValue());
                }
                sslSender.setProps(props);
            }
        }catch (Exception ex){
            log.error("Ошибка сохранения настрек почты при запуске приложения", ex);
        }

        // The sender starts disabled in every case, so no mail goes out until the delayed task
        // below enables it.
        sslSender.disable();

        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        if(!run){
            sslSender.disable();
        }else{
            // With email.on set to "true", sending begins ten minutes after this bean is created,
            // on the scheduler's own thread.
            executor.schedule(() -> {
                sslSender.enable();
            }, 10, TimeUnit.MINUTES);
        }
        return sslSender;
    }

    @Bean
    public AuditTrailService auditTrailService(AuditTrailRepository auditTrailRepository,
                                               MasterUserRepository masterUserRepository){
        return new SpringAuditTrailService(auditTrailRepository, masterUserRepository);
    }


    // Starts a process for the master user found in the given Vaadin session, using the given
    // name. A null template yields null instead of a process.
    @Bean
    ProcessTemplateStartInterface processCreatorBean(){
        ProcessTemplateStartInterface processTemplateStartInterface = (processTemplate, vaadinSession, name) -> {
            if(processTemplate != null){
                return DefaultService.getProcessManagementService().startNewProcess(processTemplate, name, GroupedPointPickUpTree.getMasterUser(vaadinSession));
            }else{
                return null;
            }
        };
        return processTemplateStartInterface;
    }

    @Bean
    public ContextRefreshListener getContextRefreshedListener() {
        return new ContextRefreshListener();
    }


    @Bean
    public TerminateBean terminateBean() {
        return new TerminateBean();
    }


    // Resets DefaultService if it holds another target, selects "spring" and hands it the context.
    // pointManagementService does the same thing, so whichever of the two runs second finds the
    // target already set and skips the reset. Beans that take this one as a parameter, such as
    // bpmnOdgProcessEngine, are created only after this setup.
    @Bean
    ProcessManagementService processManagementService(ApplicationContext applicationContext){

        if(!"spring".equals(DefaultService.getTarget())){
            DefaultService.resetTarget();
        }

        DefaultService.initByTarget("spring");

        DefaultService.setApplicationContext(applicationContext);

        ProcessManagementService springProcessManagementService = DefaultService.getProcessManagementService();

        return springProcessManagementService;
    }


    // The "*" type with the "create" event delivers every task creation from the Camunda event bus
    // to this listener.
    @CamundaSelector(type = "*", event = "create")
    @org.springframework.stereotype.Component
    public static class TaskCreateListener implements TaskListener
    {
        private final ExecutorService executorService = Executors.newFixedThreadPool(4);
        private final ScheduledExecutorService validityCheck = Executors.newSingleThreadScheduledExecutor();
        /**
         * All forwarded tasks go to this single engine wrapper.
         */
        private final BpmnOdgProcessEngine processEngine;

        @Autowired
        public TaskCreateListener(BpmnOdgProcessEngine processEngine){
            this.processEngine = processEngine;
            log.debug("Task create listener created");
        }

        /**
         * The work is queued to run after the engine's transaction commits. As a result,
         * processNewTask sees a committed task and never runs for a creation that was rolled back,
         * and the engine thread is not held up while the task is processed.
         */
        @Override
        public void notify(DelegateTask delegateTask) {
            log.debug("New task from camunda {} ", delegateTask.getName());
            // Context.getCommandContext() is only available on the engine's command thread, so it
            // has to be read here inside notify and not inside the submitted job.
            Context.getCommandContext().getTransactionContext().addTransactionListener(TransactionState.COMMITTED, commandContext -> executorService.submit(() -> {
                processEngine.processNewTask((Task)delegateTask);
            }));
        }

        /**
         * Spring calls this after construction. Without the registration, the event bus would not
         * deliver any events to this listener.
         */
        @Autowired
        void register(CamundaEventBus eventBus)
        {
            eventBus.register(this);
        }
    }

    // Receives "end" events of endEvent elements and marks the matching application process as
    // stopped.
    @CamundaSelector(type = "endEvent", event = "end")
    @org.springframework.stereotype.Component
    public static class ExecutionEndsListener implements ExecutionListener {
        private final ExecutorService executorService = Executors.newFixedThreadPool(4);
        private final BpmnOdgProcessEngine processEngine;

        @Autowired
        public ExecutionEndsListener(BpmnOdgProcessEngine processEngine){
            this.processEngine = processEngine;
            System.out.println("Process listener created");
        }

        @Autowired
        void register(CamundaEventBus eventBus)
        {
            System.out.println("Process listener binded");
            eventBus.register(this);
        }


        /**
         * Acts only when the ending execution is the process instance itself. The business key
         * must be the numeric id of the local ProcessInstance; text that is not a number throws
         * NumberFormatException back into the engine.
         */
        @Override
        public void notify(DelegateExecution delegateExecution) throws Exception {

            if(delegateExecution instanceof org.camunda.bpm.engine.runtime.ProcessInstance){
                ProcessInstance processInstanceToStop = DefaultService.getProcessManagementService().getById(Long.parseLong(delegateExecution.getProcessBusinessKey()));
                // A null parent id means a top-level process. Only those are set to STOP with the
                // current stop date; ends of sub-process instances are just logged.
                boolean flag = delegateExecution.getParentId() == null;

                if(flag){
                    processInstanceToStop.setState(ProcessState.STOP);
                    processInstanceToStop.setStopDate(new Date());
                    DefaultService.getProcessManagementService().update(processInstanceToStop);
                }else{
                    log.debug("CPMNENGIND Tricky process end", processInstanceToStop.getBatchNumber());
                }
            }
        }
    }


    // processManagementService is required as a parameter so that DefaultService is initialised
    // before the wrapper starts. Multi-instance tasks are switched on only by the exact text
    // "true".
    @Bean
    public BpmnOdgProcessEngine bpmnOdgProcessEngine(ProcessEngine processEngine,
                                                     ProcessEngineConfiguration processEngineConfiguration,
                                                     ApplicationContext applicationContext,
                                                     ProcessManagementService processManagementService){
        BpmnOdgProcessEngine instance = BpmnOdgProcessEngine.runWithExtenalProcessEngine(processEngine, processEngineConfiguration, applicationContext);
        boolean equals = Boolean.TRUE.toString().equals(useMultiinstanceTasks);
        instance.setUseMultiinstanceTasks(equals);

        return instance;
    }



    // Runs once after the context is fully started. The injected beans are all created before it
    // runs, and the steps below run in order on the startup thread.
    @Bean
    public CommandLineRunner loadData(EntityManagerFactory entityManagerFactory,
                                      ApplicationContext applicationContext,
                                      DivGroupRepository divGroupRepository,
                                      DeviationBucketRoleService deviationBucketRoleService,
                                      UserRoleService userRoleService,
                                      UserGroupService userGroupService,
                                      UserService userService,
                                      DeviationBucketService deviationBucketService,
                                      EvalutionsQuestionsRepository evalutionsQuestionsRepository,
                                      ActionsRepository actionsRepository, UserRepositoryPrint userRepositoryPrint,
                                      DashboardRepository dashboardRepository,
                                      CapaRepository capaRepository,
                                      CorrectionRepository correctionRepository,
                                      FMECARaitingRepository fmecaRaitingRepository,
                                      DecisionRepository decisionRepository,
                                      CapaCheckRoutine capaCheckRoutine,
                                      ReferenceValueRepository referenceValueRepository,
                                      ParameterStringParametersRepository parameterStringParametersRepository,
                                      ProcessTemplateRepository processTemplateRepository,
                                      ProcessEngine processEngine,
                                      ProcessEngineConfigurationImpl processEngineConfiguration,
                                      BpmnOdgProcessEngine bpmnOdgProcessEngine,
                                      CapaFinishController capaFinishController,
                                      MultiInstanceResetter multiInstanceResetter,
                                      CustomNotificationCheckRoutine customNotificationCheckRoutine)

    {
        return args -> {

            // The context is set again here, so DefaultService holds the final context before any
            // of the routines below use it.
            DefaultService.setApplicationContext(applicationContext);

            bpmnOdgProcessEngine.detachRun();

            // The CAPA finish check first runs five minutes after startup and then every two
            // minutes. The catch matters because scheduleAtFixedRate cancels all further runs
            // after a single uncaught exception.
            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            executorService.scheduleAtFixedRate(() -> {
                try {
                    capaFinishController.checkRoutine();
                } catch (Exception exception) {
                    log.error("Error during scheduled check run", exception);
                }
            }, 5, 2, TimeUnit.MINUTES);
            capaCheckRoutine.additionalStart(5);


            // Each template's BPMN file is parsed and validated. A missing path or an invalid file
            // is only logged, so startup continues with those templates as they are.
            for(ProcessTemplate processTemplate : processTemplateRepository.findAll()) {
                if (processTemplate.getBpmPath() != null) {
                    try {
                        try (FileInputStream fileInputStream = new FileInputStream(processTemplate.getBpmPath())){
                            Bpmn.validateModel(Bpmn.readModelFromStream(fileInputStream));
                        }
                    }catch (Exception bpmnException){
                        log.error("Bpmn problem for process name {}  with id {} ", processTemplate.getName(), processTemplate.getId());
                    }
                } else {
                    log.error("No bpmn found for process name {}  with id {} ", processTemplate.getName(), processTemplate.getId());
                }
            }

            // Moves old-style parameter values into their own saved entity, then clears the old
            // field. The next start then finds nothing left to move, which makes the step
            // idempotent. The new entity is saved before it is linked, so the reference points to
            // a persisted row.
            for(ReferenceValue referenceValue : referenceValueRepository.findAll().stream().filter(item -> item.getOldTypeParameterValue() != null).collect(Collectors.toList())){
                ParameterStringParameters parameterStringParameters = new ParameterStringParameters(referenceValue.getOldTypeParameterValue());
                parameterStringParametersRepository.save(parameterStringParameters);
                referenceValue.setParameterValue(parameterStringParameters);
                referenceValue.setOldTypeParameterValue(null);
                referenceValueRepository.save(referenceValue);
            }

            // Gives values that have a point but no pseudoname the point's name, for example a
            // point named "pH" gives the pseudoname "pH".
            for(ReferenceValue referenceValue : referenceValueRepository.findAll().stream().filter(item -> item.getPoint() != null && item.getPseudoname() == null).collect(Collectors.toList())){
                referenceValue.setPseudoname(referenceValue.getPoint().getName());
                referenceValueRepository.save(referenceValue);
            }

            // Loads the work-day calendar during startup; a failure is printed and startup
            // continues without it.
            try{
                WorkDaysCalendar.getInstance();
            }catch (Exception ex){
                ex.printStackTrace();
            }

            DefaultService.getNotificationService().setHostAddress(hostAddress);

            // Plugins are loaded through this class's class loader, so they see the application's
            // classes.
            ExternalJarExecutorTask.loadBpmnPlugins(getClass().getClassLoader());

            // A default dashboard is created only while the table is empty.
            if(dashboardRepository.findAll().isEmpty()){
                Dashboard dashboard = new Dashboard();
                dashboard.setName("Базовый дашборд");
                dashboard.setUrl("http://localhost:3000/dashboard/db/new-dashboard-copy?orgId=1");
                dashboardRepository.save(dashboard);
            }

            multiInstanceResetter.start();
            customNotificationCheckRoutine.start();
            // These static fields give HibernateUtil the same database credentials as the Spring
            // datasource.
            HibernateUtil.username = userName;
            HibernateUtil.password = password;
            HibernateUtil.url = databaseUrl;

            ResourceManagementService resourceManagementService = DefaultService.getResourceManagementService();

            // An installation with no group takes its resource type's group, and only
            // installations that were changed are saved.
            for(ResourceInstallation resourceInstallation  : resourceManagementService.getResourceInstallations()){
                if(resourceInstallation.getDivGroup() == null && resourceInstallation.getResourceType() != null && resourceInstallation.getResourceType().getDivGroup() != null){
                    resourceInstallation.setDivGroup(resourceInstallation.getResourceType().getDivGroup());
                    resourceManagementService.save(resourceInstallation);
                }
            }

            Boolean button = Boolean.valueOf(delegateButton);

            // Looking the bean up here stops startup early with an exception if no MessageObtainer
            // bean exists.
            MessageObtainer messageObtainer = applicationContext.getBean(MessageObtainer.class);
            messageObtainer.toString();


            // Guarantees at least one group exists by creating the root group only when the table
            // is empty.
            if(divGroupRepository.count() == 0){
                DivGroup divGroup = new DivGroup();
                divGroup.setName("Корневая группа/root group");
                divGroupRepository.save(divGroup);

            }

            // The group is matched by its translated name, so the check only finds a group whose
            // name matches the text for the current locale.
            String productionCards = I18nSupport.i18n_str("карты.приготовления");

            if(divGroupRepository.findByName(productionCards).isEmpty()){
                DivGroup productionCardsGroup = new DivGroup();
                productionCardsGroup.setName(productionCards);
                divGroupRepository.save(productionCardsGroup);
            }

            String methodology = I18nSupport.i18n_str( "методики");

            if(divGroupRepository.findByName(methodology).isEmpty()){
                DivGroup methodologyGroup = new DivGroup();
                methodologyGroup.setName(methodology);
                divGroupRepository.save(methodologyGroup);
            }

            // Makes sure there is one storage condition per enum constant, using toString as the
            // name, while leaving existing conditions unchanged.
            for(ResourceStorageType resourceStorageType : ResourceStorageType.values()){
                String name = resourceStorageType.toString();
                List<StorageCondition> storageConditionsByName = DefaultService.getResourceManagementService().findStorageConditionsByName(name);
                if(storageConditionsByName.isEmpty()){
                    StorageCondition storageCondition = new StorageCondition(name);
                    DefaultService.getResourceManagementService().save(storageCondition);
                };
            }

            MasterUserManagementService masterUserManagementService = DefaultService.getMasterUserManagementService();

            // addAdmin and addAdminUser below both use the same getMasterUser("admin") lookup.
            // Only addAdmin marks the user as absolute superuser and controllable, while only
            // addUserIfAbsent also creates the print-control and deviation users.
            MasterUser masterUser = masterUserManagementService.getMasterUser("admin");
            if(masterUser == null){
                addAdmin(masterUserManagementService, deviationBucketRoleService, userRoleService, userGroupService, userService, deviationBucketService);
            }



            staticHost = hostAddress;
            System.out.println(String.format("HOST ADDRESS IS '%s'", staticHost));

            System.out.println(String.format("TEST HOST ADDRESS IS '%s'", staticHost));

            // Registers, for each division type, the bean class that type produces and, where
            // given, how to find that type's object for a division task: CAPA by parent task,
            // CORRECTION by the task's process instance, RISK by the task itself.
            DefaultService.addDivisionBeanTypeGenerator(DivisionType.DEVIATION, (DivisionType) -> Deviation.class);

            DefaultService.addDivisionBeanTypeGenerator(DivisionType.CAPA, (DivisionType) -> Capa.class);
            DefaultService.addDivisionTaskObjectGenerator(DivisionType.CAPA, diTyep -> capaRepository.findByParentDivisionTask(diTyep));


            DefaultService.addDivisionBeanTypeGenerator(DivisionType.CORRECTION, (DivisionType) -> Correction.class);
            DefaultService.addDivisionTaskObjectGenerator(DivisionType.CORRECTION, task -> correctionRepository.findByProcessInstance(task.getProcess()));

            DefaultService.addDivisionBeanTypeGenerator(DivisionType.RISK, (DivisionType) -> FMECARating.class);
            DefaultService.addDivisionTaskObjectGenerator(DivisionType.RISK, task -> fmecaRaitingRepository.findByDivisionTask(task));


            addAdminUser(applicationContext);
            addSystemUser(applicationContext);

            MasterUserManagementService masterUserManagementS = DefaultService.getMasterUserManagementService();
            // Brings every master user into line with the other user tables. Blocked users are
            // marked not used in print control, missing nicknames are filled in, and the linked
            // field user is created if needed and given the master user's names, blocked flag and
            // password hash. The field user is saved before the master user, so the link points to
            // a persisted row.
            masterUserManagementS.getMasterUsers().forEach(mu -> {
                if(mu.isBlocked()){
                    User pcUser = DefaultService.getPrintControlService().findUserByMasterUser(mu);
                    pcUser.setNotUsed(true);
                    DefaultService.getPrintControlService().save(pcUser);

                }

                if(mu.getNickName() == null){
                    // A user with first name "A" and surname "B" gets the nickname "A B". If
                    // either part is missing, the id is used, so id 42 gives "42".
                    if(mu.getFirstName() != null && mu.getSurname() != null){
                        mu.setNickName(mu.getFirstName() + " " + mu.getSurname());
                    }else{
                        mu.setNickName("" + mu.getId());
                    }
                }

                FieldUser accsessedUser = mu.getAccessedUser();
                if(accsessedUser == null){
                    accsessedUser = new FieldUser();
                }
                accsessedUser.setFirstName(mu.getFirstName());
                accsessedUser.setSecondName(mu.getSecondName());
                accsessedUser.setSurname(mu.getSurname());
                accsessedUser.setName(mu.getNickName());
                accsessedUser.setBlocked(mu.isBlocked());
                accsessedUser.setPasswordHash(mu.getPasswordHash());
                DefaultService.getFieldUserManagementService().saveUser(accsessedUser);
                mu.setAccessedUser(accsessedUser);
                masterUserManagementS.save(mu);

            });

            runSandBoxCloser();

            // The assignment check first runs one minute after startup and then every five
            // minutes. The catch only covers setting up the service and scheduler, not the later
            // runs.
            try{
                DivisionTaskAssignationService assignationService = new DivisionTaskAssignationService(bpmnOdgProcessEngine);
                ScheduledExecutorService checkTaskAssignationExecutorService = Executors.newSingleThreadScheduledExecutor();

                Runnable checkProcessesTask = assignationService::findTasks;
                checkTaskAssignationExecutorService.scheduleAtFixedRate(checkProcessesTask, 1, 5, TimeUnit.MINUTES);

            }catch (Exception ex){
                log.error("Ошибка запуска рутины проверки назначения пользователей", ex);
            }
        };
    };


    // Stops running sandbox process instances once a day at 05:00 (GMT+3)
    private void runSandBoxCloser(){
        // Next 05:00 in the fixed GMT+3 offset. Example: at 03:20 the delay is 6000 seconds until
        // 05:00 the same day; at 07:00 it rolls over to tomorrow, giving 79200 seconds. A fixed
        // offset has no daylight saving, so the 86400-second period keeps later runs at 05:00.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("GMT+3"));
        ZonedDateTime nextRun = now.withHour(5).withMinute(0).withSecond(0);
        // Only a time strictly after 05:00 moves the run to the next day. Because the nanoseconds
        // are carried over from now, starting exactly at 05:00:00 gives a delay of zero.
        if(now.compareTo(nextRun) > 0)
            nextRun = nextRun.plusDays(1);

        Duration duration = Duration.between(now, nextRun);
        long initalDelay = duration.getSeconds();

        ScheduledExecutorService scheduler
                = Executors.newScheduledThreadPool(1);

        scheduler.scheduleAtFixedRate(new Runnable() {

                    public void run() {
                        try {
                            // Each run stops every running process flagged as sandbox. The catch
                            // keeps the daily schedule alive after a failed run.
                            for(ProcessInstance processInstance : DefaultService.getProcessManagementService().findProcessInstanceByState(ProcessState.RUN)){
                                if(processInstance.getSandboxParameter()){
                                    DefaultService.getProcessManagementService().stopProcessInstance(processInstance);
                                }
                            }
                        } catch (Exception exception) {
                            log.error("Error during scheduled sandbox close run", exception);
                        }

                    }
                },
                initalDelay,
                TimeUnit.DAYS.toSeconds(1),
                TimeUnit.SECONDS);


    }

    // Creates the "system" user if it is missing, then makes sure it has a deviation user. The
    // second check matters for a system user created earlier without one; a user just created by
    // addUserIfAbsent already has its deviation user.
    private void addSystemUser(ApplicationContext applicationContext) {
        String user = "system";
        String password = "<SYSTEM_USER_PASSWORD>";
        addUserIfAbsent(user, password, applicationContext);

        UserForDevRepository bean = applicationContext.getBean(UserForDevRepository.class);

        MasterUser system = DefaultService.getMasterUserManagementService().getMasterUser(user);

        List<UserForDev> byMasterUser = bean.findByMasterUser(system);

        UserForDev findFirstUserForEther = byMasterUser.stream().findFirst().orElse(null);

        if(findFirstUserForEther == null){
            UserForDev userForDev = new UserForDev(user, user);
            userForDev.setMasterUser(system);
            bean.save(userForDev);
        }

    }

    // Prototype bean that builds point editors around a new, unsaved DivisionTask carrying the
    // point's division, so editing a point here does not need a real task.
    @Bean
    @Scope("prototype")
    PointEditorViewGenerator pointEditorViewGenerator(){
        return new PointEditorViewGenerator() {
            @Override
            public ResultableComponent getEditorComponent(Point point) {

                DivisionTask divisionTask = new DivisionTask();
                divisionTask.setDivision(point.getDivision());
                // The editor's current value is returned as the result when the caller asks for
                // it.
                PointResultEditor pointResultEditor = PointResultEditorFactory.getPointResultEditor(point, divisionTask, new DatabaseExecutorInterface(null));
                return new ResultableComponent() {
                    @Override
                    public DesktopSweepPointV2 getResult() {
                        return pointResultEditor.getValue();
                    }

                    @Override
                    public Component getComponent() {
                        return pointResultEditor;
                    }
                };
            }

            @Override
            public Component getViewComponent(DesktopSweepPointV2 desktopSweepPointV2){

                // For display, the editor is built from the result's parent point and then filled
                // with the saved result.
                DivisionTask divisionTask = new DivisionTask();
                divisionTask.setDivision(desktopSweepPointV2.getParentPoint().getDivision());
                PointResultEditor pointResultEditor = PointResultEditorFactory.getPointResultEditor(desktopSweepPointV2.getParentPoint(), divisionTask, new DatabaseExecutorInterface(null));
                pointResultEditor.setValue(desktopSweepPointV2);
                return pointResultEditor;
            };
        };
    }

    // Same DefaultService setup as processManagementService; the order of the two does not matter
    // because each checks and sets the target.
    @Bean
    PointManagementService pointManagementService(ApplicationContext applicationContext){

        if(!"spring".equals(DefaultService.getTarget())){
            DefaultService.resetTarget();
        }

        DefaultService.initByTarget("spring");

        DefaultService.setApplicationContext(applicationContext);

        return DefaultService.getPointManagementService();
    }

    // Prototype scope gives every lookup a new sandbox. bpmnSandboxGeneratorInterface caches one
    // per trial properties entry.
    @Bean
    @Scope("prototype")
    BpmnSandboxInterface bpmnSandboxInterface(){
        return new SimpleBpmnSandbox();
    }

    @Bean
    @Scope("prototype")
    ProcessTemplateTrialPropertiesGrid processTemplateTrialPropertiesGrid(ProcessInstanceRepository processInstanceRepository,
                                                                          ProcessTemplateTrialPropertiesRepository processTemplateTrialPropertiesRepository,
                                                                          BpmnSandboxGeneratorInterface bpmnSandboxGeneratorInterface,
                                                                          PointManagementService pointManagementService,
                                                                          TrialPointAnswerVariantsRepository trialPointAnswerVariantsRepsiotry,
                                                                          PointEditorViewGenerator pointEditorViewGenerator,
                                                                          TrialPointPropertiesRepository trialPointRepository){

        return new ProcessTemplateTrialPropertiesGrid(processTemplateTrialPropertiesRepository,
                bpmnSandboxGeneratorInterface,
                pointManagementService,
                trialPointAnswerVariantsRepsiotry,
                pointEditorViewGenerator,
                trialPointRepository,
                processInstanceRepository
        );
    }

    // Keeps one sandbox per trial properties object and creates it on first request. Keys are
    // matched with the entity's equals and hashCode, so a reloaded entity reaches the same sandbox
    // only if those compare by value.
    @Bean
    BpmnSandboxGeneratorInterface bpmnSandboxGeneratorInterface(ApplicationContext applicationContext){

        return new BpmnSandboxGeneratorInterface() {
            Map<ProcessTemplateTrialProperties, BpmnSandboxInterface> processTemplateTrialPropertiesBpmnSandboxInterfaceMap = new HashMap<>();

            @Override
            public BpmnSandboxInterface getSandboxInterface(ProcessTemplateTrialProperties processTemplateTrialProperties) {
                BpmnSandboxInterface bpmnSandboxGeneratorInterface = processTemplateTrialPropertiesBpmnSandboxInterfaceMap.get(processTemplateTrialProperties);
                if(bpmnSandboxGeneratorInterface == null){
                    bpmnSandboxGeneratorInterface = applicationContext.getBean(BpmnSandboxInterface.class);

                    processTemplateTrialPropertiesBpmnSandboxInterfaceMap.put(processTemplateTrialProperties, bpmnSandboxGeneratorInterface);

                }
                return bpmnSandboxGeneratorInterface;
            }
        };
    }

    // Builds the absolute superuser "admin" together with its field user. The field user is saved
    // first, then linked as both the accessed and a controllable user, before the master user is
    // saved.
    private void addAdmin(MasterUserManagementService masterUserManagementService,
                          DeviationBucketRoleService deviationBucketRoleService,
                          UserRoleService userRoleService,
                          UserGroupService userGroupService,
                          UserService userService,
                          DeviationBucketService deviationBucketService) {
        MasterUser masterUser = new MasterUser();
        masterUser.setEmail("admin@assist.example");
        masterUser.setFirstName("admin");
        masterUser.setSecondName("admin");
        masterUser.setNickName("admin");
        masterUser.setPassword("<ADMIN_PASSWORD>");
        masterUser.setAbsoluteSuperUser(true);
        masterUser.setSuperUser(true);

        FieldUser fieldUser = new FieldUser();
        fieldUser.setName("admin");
        fieldUser.setFirstName("admin");
        fieldUser.setSecondName("admin");
        fieldUser.setSurname("admin");
        fieldUser.setPassword("<ADMIN_PASSWORD>");
        DefaultService.getFieldUserManagementService().saveUser(fieldUser);
        masterUser.setAccessedUser(fieldUser);
        masterUser.getControllableUsers().add(fieldUser);

        masterUserManagementService.save(masterUser);

    }

    // Prototype scope opens a new connection for each injection point, and the receiver owns it
    // and has to close it. If the connection fails, the error is printed and null is returned.
    @Bean
    @Scope("prototype")
    public Connection jDBCConnection(){
        Connection conn = null;

        Properties connectionProps = new Properties();
        connectionProps.put("user", userName);
        connectionProps.put("password", password);

        try {
            conn = DriverManager.getConnection(databaseUrl, connectionProps);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return conn;
    }

    // Prototype, so every lookup gets its own view over the shared correction service and history
    // editor.
    @Bean
    @Scope("prototype")
    public CorrectionsView correctionsViewProto(DeviationService service,
                                           CorrectionService ones,
                                           HistoryOfCorrectionsEditor three,
                                           ApplicationContext appCtx) {
        return new CorrectionsView(ones,three,appCtx);
    }

    @Bean
    @Scope("prototype")
    public FMECARatingEditor fmecaRatingEditor(FMECARaitingRepository repository) {
        return new FMECARatingEditor(repository);
    }


    @Bean
    @Scope("prototype")
    public CapaGrid capaGrid(ApplicationContext applicationContext,
                                 CapaService capaService,
                                 SurrogateCapaPlanAdapterRepository surrogateCapaPlanAdapters) {

        return new CapaGrid(applicationContext,capaService,surrogateCapaPlanAdapters);
    }


    // Uses the application's own servlet subclass as the Vaadin servlet bean.
    @Bean
    public VaadinServlet vaadinServlet() {
        return new MyUIServlet();
    }

    @Bean
    @Scope("prototype")
    public CorrectionsGrid correctionsGrid(DeviationService deviationService,
                                           UserService userService,
                                           CorrectionService correctionService,
                                           ApplicationContext applicationContext) {
        return new CorrectionsGrid(deviationService,userService,correctionService,applicationContext);
    }

    // The host is read when each form is built, so a form created before the startup runner sets
    // it receives null.
    @Bean
    @Scope("prototype")
    protected CapaReportForm capaReportFormProto(CapaService service,
                                           ApplicationContext appContext,
                           FileForEvaluationService fileService,
                           UserService userService,
                                                 CapaListView capaListView){
        return new CapaReportForm(capaListView, appContext, service, fileService, userService,getStaticHost());
    }

    @Bean
    @Scope("prototype")
    protected ReassignView reassignViewProto(CapaService capaService){
        return new ReassignView(capaService);
    }


    @Bean
    public HardwareManagementService hardwareManagementService(ApplicationContext applicationContext){
        return new SpringHardwareManagementService(applicationContext);
    }


    @Bean
    @Scope("prototype")
    public CorrectionsEditor correctionsEditorproto(CorrectionService repository,
                                               HistoryOfCorrectionsEditor historyOfDeviationsEditor,
                                               TotalDeviationService totalDeviationRepository,
                                               DeviationService deviationService,
                                               UserService userService,
                                               CorrectionsGrid correctionsGrid
    ) {
        return new CorrectionsEditor(repository, historyOfDeviationsEditor, totalDeviationRepository, deviationService, userService, correctionsGrid);
    }

    // Repositories are passed in the constructor's order, which differs from this method's
    // parameter order.
    @Bean
    public PrintControlService printControlService(RequestRepository requestRepository,
                                             MasterUserRepository masterUserRepository,
                                             UserRepositoryPrint userRepository,
                           DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository,
                           Word365HotseatRepository word365HotseatRepository,
                           DocRepository documentRepository,
                           DocWrapperRepository docWrapperRepository,
                           WorkGroupRepository workGroupRepository,
                           UserRoleRepositoryPrint userRoleRepositoryPrint, PrintedDocsRepository printedDocsRepository){

        return new SpringPrintControlService(requestRepository,  masterUserRepository, userRepository, word365HotseatRepository,
                documentRepository, docWrapperRepository, divisionTaskToDocumentWrapperRepository, workGroupRepository,
                userRoleRepositoryPrint, printedDocsRepository);
    }

    public String getStartBPMN() {
        return startBPMN;
    }

    public void setStartBPMN(String startBPMN) {
        this.startBPMN = startBPMN;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    // Creates the "admin" user through addUserIfAbsent only if no user is found under that name.
    private void addAdminUser(ApplicationContext applicationContext) {
        String user = "admin";
        String password = "<ADMIN_FALLBACK_PASSWORD>";
        addUserIfAbsent(user, password, applicationContext);
    }

    // Does nothing if the user already exists. Otherwise it uses the name as email, first and
    // second name and nickname, creates a superuser, but not an absolute one, and adds linked
    // print-control and deviation users. The master user is saved before those two so their links
    // point to a persisted row.
    private void addUserIfAbsent(String user, String password, ApplicationContext applicationContext) {
        MasterUserManagementService masterUserManagementService = DefaultService.getMasterUserManagementService();
        MasterUser masterUser = masterUserManagementService.getMasterUser(user);
        if(masterUser == null){
            masterUser = new MasterUser();
            masterUser.setEmail(user);
            masterUser.setFirstName(user);
            masterUser.setSecondName(user);
            masterUser.setNickName(user);
            masterUser.setPassword(password);
            masterUser.setSuperUser(true);

            FieldUser fieldUser = new FieldUser();
            fieldUser.setName(user);
            fieldUser.setFirstName(user);
            fieldUser.setSecondName(user);
            fieldUser.setSurname(user);
            fieldUser.setPassword(password);
            DefaultService.getFieldUserManagementService().saveUser(fieldUser);
            masterUser.setAccessedUser(fieldUser);
            masterUserManagementService.save(masterUser);

            User printuser = new User(user, user, user, user);
            printuser.setMasterUser(masterUser);
            applicationContext.getBean(UserRepositoryPrint.class).save(printuser);

            UserForDev userForDev = new UserForDev(user, user);
            userForDev.setMasterUser(masterUser);
            applicationContext.getBean(UserForDevRepository.class).save(userForDev);
        }
    }

    // Sets up form login, logout and session rules, the paths that skip security, and the login
    // providers.
    @Configuration
    @EnableWebSecurity
    @EnableGlobalMethodSecurity(securedEnabled = true)
    public static class SecutiryConfiguration extends WebSecurityConfigurerAdapter {


        /**
         * Logins are refused once the number of active Vaadin sessions reaches this limit.
         */
        @Value("${ru.odg.max_sessions}")
        private Integer maxSessions;

        /**
         * Only the exact text "true" opens the report paths without login.
         */
        @Value("${ru.odg.unsecure_process_access}")
        private String unsecureProcessAccess;

        @Autowired
        private DataSource dataSource;

        @Autowired
        private LoginAttemptService loginAttemptService;

        @Autowired
        private AuditTrailService auditTrailService;

        public void setUnsecureProcessAccess(String unsecureProcessAccess) {
            this.unsecureProcessAccess = unsecureProcessAccess;
        }

        /**
         * Providers are tried in order: email, matched case-insensitively; then nickname, matched
         * exactly; then QR if enabled. A failure in one provider moves on to the next, so a QR
         * name unknown to both tables still reaches the QR provider.
         */
        @Override
        protected void configure(AuthenticationManagerBuilder auth) throws Exception {

            PasswordEncoder passwordEncoder = new PasswordEncoder() {
                @Override
                public String encode(CharSequence charSequence) {
                    // Hashing is delegated to FieldUser.getPassword, so stored hashes and login
                    // checks use the same function.
                    return FieldUser.getPassword(charSequence.toString());
                }

                @Override
                public boolean matches(CharSequence charSequence, String s) {
                    // Hashes the typed password and requires an exact match with the stored hash
                    // s.
                    return s.equals(FieldUser.getPassword(charSequence.toString()));
                }
            };

            // The third selected column is read as the enabled flag, so "not blocked" makes
            // blocked users fail as disabled. The authority is SUPER or USER depending on the
            // superuser column.
            auth.jdbcAuthentication()
                    .usersByUsernameQuery("SELECT lower(email) as username, passwordhash as password," +
                            "not blocked as role FROM public.masteruser where lower(email) = lower(?);")
                    .authoritiesByUsernameQuery("SELECT email as username, case when superuser then 'SUPER' ELSE 'USER' END FROM public.masteruser where  lower(email) = lower(?);")
                    .dataSource(dataSource)
                    .passwordEncoder(passwordEncoder);

            auth.jdbcAuthentication()
                    .usersByUsernameQuery("SELECT nickname as username, passwordhash as password," +
                            "not blocked as role FROM public.masteruser where nickname = ?;")
                    .authoritiesByUsernameQuery("SELECT nickname as username, case when superuser then 'SUPER' ELSE 'USER' END FROM public.masteruser where nickname = ?;")
                    .dataSource(dataSource)
                    .passwordEncoder(passwordEncoder);

            // Reads the flag through DefaultService, which must already hold the application
            // context. Only the text "true", in any case, enables QR login.
            String allowQrLogin = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.qrLogin");

            if(allowQrLogin != null && Boolean.parseBoolean(allowQrLogin)){
                QrCodeAuthenticationProvider authenticationProvider = new QrCodeAuthenticationProvider();
                auth.authenticationProvider(authenticationProvider);
            }

        }

        static {
            // Runs when the class loads, before any login, so security contexts are kept through
            // this Vaadin session strategy instead of the default thread-local one.
            SecurityContextHolder.setStrategyName(
                    VaadinSessionSecurityContextHolderStrategy.class.getName());
        }
        @Override
        protected void configure(HttpSecurity http) throws Exception {

            // Every path except /login requires authentication, and frame options are off, so
            // pages can be shown in frames. newSession() starts a fresh session at login without
            // copying the old session's attributes.
            http.csrf().disable()
                    .authorizeRequests().antMatchers("/login").permitAll().anyRequest().authenticated().and()
                    .headers().frameOptions().disable().and().formLogin().loginPage("/login")
                    .successHandler(getAuthenticationSuccessHandler())
                    .failureUrl("/login?error")
                    .failureHandler(getAuthenticationFailureHandler())
                    .permitAll().and().logout().logoutUrl("/logout")
                    .logoutSuccessHandler(getLogoutSuccessHandler())
                    .logoutSuccessUrl("/login?logged-out")
                    .permitAll().and()
                    .sessionManagement()
                    .sessionFixation().newSession()
                    ;
        }

        @NotNull
        private LogoutSuccessHandler getLogoutSuccessHandler() {
            // Records the logout in the audit trail when an authentication is present, then
            // redirects to the logged-out page unless the response is already committed. Audit
            // failures are logged and do not stop the redirect.
            return (request, response, authentication) -> {

                RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
                log.debug("We have got auth tocken through exit process {} ", authentication);
                // Determine target url
                String targetUrl = "/login?logged-out";
                try{
                    if(authentication != null){
                        auditTrailService.logout(authentication.getName(), authentication.getName());
                    }else{
                        log.error("Error during logout process. Authentification is null. It is okay if happens during startup process");
                    }
                }catch (Exception ex){
                    log.error("log {} ", ex);
                }

                // If the response has already been committed, we can't perform a redirect
                if (response.isCommitted()) {
                    log.debug("Response has already been committed. Unable to redirect to " + targetUrl);
                    return;
                }

                redirectStrategy.sendRedirect(request, response, targetUrl);
            };
        }

        @NotNull
        private AuthenticationFailureHandler getAuthenticationFailureHandler() {
            // Counts the failure against the client's address before auditing, so the blocking
            // check on later successful logins sees it.
            return (request, response, exception) -> {

                loginAttemptService.loginFailed(request.getRemoteAddr());
                RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
                // Determine target url
                String targetUrl = "/login?error";
                auditTrailService.badCredentials(exception.getMessage(), request.getRemoteAddr());
                // If the response has already been committed, we can't perform a redirect
                if (response.isCommitted()) {
                    log.debug("Response has already been committed. Unable to redirect to " + targetUrl);
                    return;
                }

                redirectStrategy.sendRedirect(request, response, targetUrl);
            };
        }

        @NotNull
        private AuthenticationSuccessHandler getAuthenticationSuccessHandler() {
            // Checks run in this order: address blocked, then session cap, then success. A blocked
            // address is turned away even with correct credentials, and loginSucceeded is not
            // called, so its failure count stays as it is.
            return (request, response, authentication) -> {


                ServletRequestAttributes attr = (ServletRequestAttributes)
                        RequestContextHolder.currentRequestAttributes();
               // true creates a session when none exists, so invalidate below always has a session
               // to end.
               HttpSession session= attr.getRequest().getSession(true);

                Object attribute = session.getAttribute("external_process_open_session_Id");


                if (loginAttemptService.isBlocked(request.getRemoteAddr())) {
                    RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
                    // Determine target url
                    String targetUrl = "/login?tma";
                    SecurityContextHolder.clearContext();
                    session.invalidate();

                    // If the response has already been committed, we can't perform a redirect
                    if (response.isCommitted()) {
                        log.debug("Response has already been committed. Unable to redirect to " + targetUrl);
                        return;
                    }

                    redirectStrategy.sendRedirect(request, response, targetUrl);
                    return;
                }


                // The comparison uses >=, so with a limit of 50 and 50 active sessions the 51st
                // login is rejected.
                if(VaadinSessionListener.getActiveSessions() >= maxSessions){
                    RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
                    // Determine target url
                    String targetUrl = "/login?tooMuchActiveUsers";
                    SecurityContextHolder.clearContext();
                    session.invalidate();
                    redirectStrategy.sendRedirect(request, response, targetUrl);
                } else {
                    // Only an accepted login resets the address's failure count and is written to
                    // the audit trail.
                    loginAttemptService.loginSucceeded(request.getRemoteAddr());
                    RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
                    // Our success logic
                    // Determine target url
                    String targetUrl = "/";
                    auditTrailService.login(authentication.getName(), authentication.getName());
                    // If the response has already been committed, we can't perform a redirect
                    if (response.isCommitted()) {
                        log.debug("Response has already been committed. Unable to redirect to " + targetUrl);
                        return;
                    }

                    redirectStrategy.sendRedirect(request, response, targetUrl);
                }
            };
        }



        /**
         * Exposes the builder's authentication manager as a bean so other components can have it
         * injected.
         */
        @Bean
        @Override
        public AuthenticationManager authenticationManagerBean() throws Exception {
            // Make the AuthenticationManager available for injection
            return super.authenticationManagerBean();
        }

        @Override
        public void configure(WebSecurity web) throws Exception {
            web.ignoring().antMatchers("/css/*");
            web.ignoring().antMatchers("/get_print_control_document_info");
            web.ignoring().antMatchers("/current_deployed_version_of_software");
            web.ignoring().antMatchers("/transfer/*");
            web.ignoring().antMatchers("/last_data_added_date_infromation_in_two_weeks_or_epoch");
            web.ignoring().antMatchers("/key_auth/*");
            web.ignoring().antMatchers("/testSend");
            web.ignoring().antMatchers("/division_task_inform*");
            web.ignoring().antMatchers("/process_status*");
            web.ignoring().antMatchers("/forgotpassword");
            web.ignoring().antMatchers("/jws_key");

            // With unsecure access on, the dynamic report paths are also opened without login.
            if("true".equals(unsecureProcessAccess)){
                log.debug("Unsecure report view mode");
                web.ignoring().antMatchers("/dynamic/report/proc*");
                web.ignoring().antMatchers("/css/*");
                web.ignoring().antMatchers("/get_print_control_document_info");
                web.ignoring().antMatchers("/current_deployed_version_of_software");
                web.ignoring().antMatchers("/transfer/*");
                web.ignoring().antMatchers("/last_data_added_date_infromation_in_two_weeks_or_epoch");
                web.ignoring().antMatchers("/jws_key");
                web.ignoring().antMatchers("/testSend");
                web.ignoring().antMatchers("/key_auth/*");
                web.ignoring().antMatchers("/forgotpassword");
                web.ignoring().antMatchers("/process_status*");
                web.ignoring().antMatchers("/division_task_inform*");


            }
        }
    }

    // Accepts usernames that contain the configured QR mark. It strips the mark, decrypts the
    // remainder into a master-user id and signs that user in under their nickname.
    public static class QrCodeAuthenticationProvider implements AuthenticationProvider {

        @Override
        public Authentication authenticate(Authentication auth) throws AuthenticationException {
            try{
                // If the mark property is unset, contains(null) throws, and the outer catch turns
                // this into a failed login.
                String qrMark = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.qrMark");
                String key
                        = "<QR_LOGIN_KEY>";

                String username = auth.getName();
                // Returning null tells the authentication manager that this provider does not
                // handle the name.
                if (!username.contains(qrMark)) {
                    return null;
                }

                Crypt crypt = new XorCrypt();
                String replaceQr = username.replace(qrMark, "");


                // The decrypted text must be a decimal master-user id. Text that is not a number,
                // or an unknown id, ends in BadCredentialsException.
                String test = crypt.decrypt(crypt.stringToArray(replaceQr), key);
                try{
                    MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(Long.parseLong(test));
                    String nickName = masterUser.getNickName();

                    // This constructor marks the token as authenticated. The list is empty, so QR
                    // logins carry neither SUPER nor USER.
                    return new UsernamePasswordAuthenticationToken(
                            nickName, auth.getCredentials(), Collections.emptyList());
                }catch (Exception ex){
                    throw new BadCredentialsException("External system authentication failed");
                }

            }catch (Exception ex){
                throw new BadCredentialsException("External system authentication failed");
            }


        }

        @Override
        public boolean supports(Class<?> auth) {
            // Only plain username and password tokens, the kind form login produces, are offered
            // to this provider.
            return auth.equals(UsernamePasswordAuthenticationToken.class);
        }
    }

}
