/*
 * Hands out the application's services through static getters. A caller first selects the target
 * with initByTarget, whose only accepted name is "spring", and then passes the Spring
 * ApplicationContext to setApplicationContext. After that, each cached getter builds its
 * implementation once, through a constructor taking the context, and keeps it in a map keyed by
 * the service interface. Changing the target or the context empties that map, so the instances are
 * rebuilt, and resetTarget returns to the uninitialised state. Four services are looked up as
 * context beans on every call, and date patterns and formatters are also supplied.
 */
package ru.selreria.odgassist.service;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.camunda_implementation.DefaultNotificationService;
import ru.selreria.odgassist.service.camunda_implementation.NotificationService;
import ru.selreria.odgassist.service.spring_implementation.SpringAnchorManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringDivisionGroupManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringDivisionManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringFieldUserManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringInventoryService;
import ru.selreria.odgassist.service.spring_implementation.SpringJasperReportManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringMasterUserManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringPointManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringProcessManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringResourceManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringResourceStickerService;
import ru.selreria.odgassist.service.spring_implementation.SpringResultSetUpService;
import ru.selreria.odgassist.service.spring_implementation.SpringResultsManagementService;
import ru.selreria.odgassist.service.spring_implementation.SpringSslService;
import ru.selreria.odgassist.service.spring_implementation.SpringStudyService;
import ru.selreria.odgassist.service.spring_implementation.SpringTransactionService;
import ru.selreria.odgassist.service.spring_implementation.SpringViewService;

/**
 * Static locator of the services. A target ("spring") is chosen with initByTarget; the services
 * of the target are created once per target and bound to the application context given with
 * setApplicationContext. Services that the application declares as beans of their own
 * (audit trail, hardware, print control, registers) are taken from the context.
 */
public final class DefaultService {

    /**
     * initByTarget compares against this constant and rejects every other value.
     */
    public static final String SPRING_TARGET = "spring";

    /**
     * Day, month and four-digit year separated by dots; the date-time pattern adds hours on a
     * 24-hour clock and minutes.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";

    /**
     * Volatile because getTarget, service and setApplicationContext read it without holding the
     * class lock that initByTarget and resetTarget take when writing.
     */
    private static volatile String target;
    /**
     * service and bean copy this into a local variable, so the null check and the use see the same
     * context even if another thread replaces it meanwhile.
     */
    private static volatile ApplicationContext applicationContext;
    /**
     * Holds one instance per service interface; entries live until initByTarget switches target,
     * setApplicationContext receives a different context, or resetTarget is called.
     */
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /**
     * Registries filled by addDivisionBeanTypeGenerator and addDivisionTaskObjectGenerator,
     * holding at most one generator per DivisionType.
     */
    private static final Map<DivisionType, Function<DivisionType, Class<?>>> divisionBeanTypeGenerators = new ConcurrentHashMap<>();
    private static final Map<DivisionType, Function<DivisionTask, Object>> divisionTaskObjectGenerators = new ConcurrentHashMap<>();

    private DefaultService() {
    }

    public static synchronized void initByTarget(String targetName) {
        // A null name also fails here, because SPRING_TARGET.equals(null) is false, giving the
        // message "Unknown service target: null".
        if (!SPRING_TARGET.equals(targetName)) {
            throw new IllegalArgumentException("Unknown service target: " + targetName);
        }
        // Repeating the call with the current target keeps the cache. The map is cleared only when
        // the target actually changes, and with a single accepted name that means the first call
        // or the first call after resetTarget.
        if (!targetName.equals(target)) {
            services.clear();
            target = targetName;
        }
    }

    /**
     * After this, the cached getters and setApplicationContext throw IllegalStateException until
     * initByTarget and then setApplicationContext are called again; the bean getters also throw
     * because the context is gone.
     */
    public static synchronized void resetTarget() {
        services.clear();
        target = null;
        applicationContext = null;
    }

    public static String getTarget() {
        return target;
    }

    public static void setApplicationContext(ApplicationContext context) {
        // The target must be chosen first, so the required order is initByTarget, then
        // setApplicationContext.
        if (target == null) {
            throw new IllegalStateException("DefaultService has no target: call initByTarget first");
        }
        // Compared by identity. Passing the same context instance again keeps the cached services,
        // while a different reference, including null when a context is set, discards them so the
        // next getter rebuilds them.
        if (applicationContext != context) {
            services.clear();
        }
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Returns the cached instance for type, building it with factory on the first request. For
     * example, the first getPointManagementService call runs new
     * SpringPointManagementService(context) and stores it, and later calls return that same
     * object. If factory throws, computeIfAbsent records no entry, so the next call tries again.
     * The cast is unchecked because the map holds Object values.
     */
    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, Function<ApplicationContext, T> factory) {
        ApplicationContext context = applicationContext;
        // Both a target and a context are required, so calling any cached getter before
        // initialisation fails here rather than inside a service constructor.
        if (target == null || context == null) {
            throw new IllegalStateException("DefaultService is not initialised with a target and an application context");
        }
        return (T) services.computeIfAbsent(type, t -> factory.apply(context));
    }

    /**
     * Unlike service, this needs only the context, not a target, and caches nothing; getBean
     * throws if the context has no single bean of the requested type.
     */
    private static <T> T bean(Class<T> type) {
        ApplicationContext context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("DefaultService has no application context");
        }
        return context.getBean(type);
    }

    /**
     * Each cached getter uses the same pattern: the interface class is the cache key, and the
     * constructor reference receives the current application context.
     */
    public static ProcessManagementService getProcessManagementService() {
        return service(ProcessManagementService.class, SpringProcessManagementService::new);
    }

    public static PointManagementService getPointManagementService() {
        return service(PointManagementService.class, SpringPointManagementService::new);
    }

    public static DivisionManagementService getDivisionManagementService() {
        return service(DivisionManagementService.class, SpringDivisionManagementService::new);
    }

    public static DivisionGroupManagementService getDivisionGroupManagementService() {
        return service(DivisionGroupManagementService.class, SpringDivisionGroupManagementService::new);
    }

    public static MasterUserManagementService getMasterUserManagementService() {
        return service(MasterUserManagementService.class, SpringMasterUserManagementService::new);
    }

    public static FieldUserManagementService getFieldUserManagementService() {
        return service(FieldUserManagementService.class, SpringFieldUserManagementService::new);
    }

    public static ResourceManagementService getResourceManagementService() {
        return service(ResourceManagementService.class, SpringResourceManagementService::new);
    }

    public static ResultsManagementService getResultManagementService() {
        return service(ResultsManagementService.class, SpringResultsManagementService::new);
    }

    public static ResultSetUpService getResultSetUpService() {
        return service(ResultSetUpService.class, SpringResultSetUpService::new);
    }

    public static JasperReportManagementService getJasperReportManagementService() {
        return service(JasperReportManagementService.class, SpringJasperReportManagementService::new);
    }

    public static StudyService getStudyService() {
        return service(StudyService.class, SpringStudyService::new);
    }

    public static ViewService getViewService() {
        return service(ViewService.class, SpringViewService::new);
    }

    public static InventoryService getInventoryService() {
        return service(InventoryService.class, SpringInventoryService::new);
    }

    public static ResourceStickerService getResourceStickerService() {
        return service(ResourceStickerService.class, SpringResourceStickerService::new);
    }

    public static SslService getSslService() {
        return service(SslService.class, SpringSslService::new);
    }

    public static TransactionService getTransactionService() {
        return service(TransactionService.class, SpringTransactionService::new);
    }

    public static AnchorManagementService getAnchorManagementService() {
        return service(AnchorManagementService.class, SpringAnchorManagementService::new);
    }

    /**
     * Keyed by NotificationService.class but built by DefaultNotificationService rather than a
     * Spring-prefixed class.
     */
    public static NotificationService getNotificationService() {
        return service(NotificationService.class, DefaultNotificationService::new);
    }

    /**
     * The custom notifications (administrator's mailings) are served by the same notification
     * service.
     */
    public static NotificationService getCustomNotificationService() {
        // Uses the same cache key, so both notification getters return one shared instance.
        return getNotificationService();
    }

    /**
     * These four bean getters skip the service cache, so they need only a context and return
     * whatever the context gives for the type at each call.
     */
    public static AuditTrailService getAuditTrailService() {
        return bean(AuditTrailService.class);
    }

    public static HardwareManagementService getHardwareManagementService() {
        return bean(HardwareManagementService.class);
    }

    public static PrintControlService getPrintControlService() {
        return bean(PrintControlService.class);
    }

    public static RegisterService getRegisterService() {
        return bean(RegisterService.class);
    }

    public static HttpSession getSpringSession() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // calling thread, so this works only while handling a web request; the cast assumes a
        // servlet request.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        // getSession(true) creates a session when the request has none, rather than returning
        // null.
        return attributes.getRequest().getSession(true);
    }

    public static String getDateFormat() {
        return DATE_FORMAT;
    }

    public static String getDateTimeFormat() {
        return DATE_TIME_FORMAT;
    }

    /**
     * A new formatter on each call: SimpleDateFormat is not thread safe.
     */
    public static SimpleDateFormat getDateFormatClass() {
        return new SimpleDateFormat(DATE_FORMAT);
    }

    /**
     * Returns a new instance each time, for the same reason as getDateFormatClass.
     */
    public static SimpleDateFormat getDateTimeFormatClass() {
        return new SimpleDateFormat(DATE_TIME_FORMAT);
    }

    /**
     * Replaces any generator registered earlier for the same DivisionType; a null type or
     * generator makes ConcurrentHashMap throw NullPointerException.
     */
    public static void addDivisionBeanTypeGenerator(DivisionType divisionType, Function<DivisionType, Class<?>> generator) {
        divisionBeanTypeGenerators.put(divisionType, generator);
    }

    /**
     * Follows the same replace-on-duplicate and null rules as addDivisionBeanTypeGenerator, for
     * the task object registry.
     */
    public static void addDivisionTaskObjectGenerator(DivisionType divisionType, Function<DivisionTask, Object> generator) {
        divisionTaskObjectGenerators.put(divisionType, generator);
    }
}
