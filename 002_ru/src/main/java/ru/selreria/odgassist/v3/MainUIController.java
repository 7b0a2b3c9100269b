/*
 * Vaadin UI that each browser session gets. On init it prepares the session, records whether the
 * User-Agent looks mobile, and fixes the locale to Russian. It then installs an error handler that
 * reports each uncaught UI error to support, to a local log file and to the user. It adds a click
 * listener that resets the automatic-logout timer. Finally it creates a Navigator backed by the
 * Spring view provider and adds a guard that sends anyone not logged in to the login view. The
 * guard treats a session as logged in when the "user" attribute is non-null, and
 * getInfoFromSecurityContext fills that attribute from the Spring Security context.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.annotations.Push;
import com.vaadin.annotations.Title;
import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.annotations.Widgetset;
import com.vaadin.event.MouseEvents;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.spring.annotation.SpringUI;
import com.vaadin.spring.navigator.SpringViewProvider;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.login.SimpleLoginView;
import ru.selreria.odgassist.v3.servlets_and_controllers.SessionTimeController;
import ru.selreria.odgassist.v3.servlets_and_controllers.broadcast.RestBroadCast;
import ru.selreria.odgassist.v3.util_domains.UIExceptionsCollector;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * The main UI of the odgAssist application.
 */
@SpringUI
@Push(transport = Transport.WEBSOCKET)
@Widgetset(value = "ru.selreria.odgassist.v3.MyAppWidgetset")
@Title(value = "odgAssist 3.0")
@VaadinServletConfiguration(ui = MainUIController.class, productionMode = true, widgetset = "ru.selreria.odgassist.v3.MyAppWidgetset")
public class MainUIController extends UI {

    /**
     * Special for test variable. By default, always is null. But if several integration tests need, it create  and send errorMessages there.
     */
    public static ArrayBlockingQueue<String> testMessagesQueueOnlyForTest = null;

    /**
     * Session variable for store information about whether the user uses a mobile device
     **/
    public static final String MOBILE_AGENT_FLAG = "mobile_device_from_user_agent";

    /** Slf4j logger */
    private final Logger logger = LoggerFactory.getLogger(MainUIController.class);

    /**
     * The secondary view provider
     */
    @Autowired
    private SpringViewProvider viewProvider;

    /**
     * The flag is mobile device, read from the session before each view change
     **/
    private boolean mobileDevice;

    /**
     * Component for set automatic log out for web socket sessions
     **/
    @Autowired
    private SessionTimeController sessionTimeController;

    @Autowired
    private RestBroadCast restBroadCast;

    /**
     * The init method called after the app has been started.
     */
    @Override
    protected void init(VaadinRequest request) {
        // Session setup runs first, before the mobile flag and locale are written into the same
        // session.
        MainView.setUpUserSession(getSession());
        // Only servlet requests expose HTTP headers, so for any other request type the mobile flag
        // and locale are left unset here.
        if (request instanceof VaadinServletRequest) {
            HttpServletRequest vsr = ((VaadinServletRequest) request).getHttpServletRequest();
            // Lower-casing makes the substring tests case-insensitive: a header such as
            // "Mozilla/5.0 (iPhone; ...)" becomes "...iphone..." and matches.
            String userAgent = vsr.getHeader("User-Agent").toLowerCase();
            if (userAgent.contains("ipad") || userAgent.contains("iphone") || userAgent.contains("android")) {
                logger.debug("mobile device");
                // Stored as a Boolean under MOBILE_AGENT_FLAG; the view-change guard reads it back
                // before every navigation.
                getSession().setAttribute(MOBILE_AGENT_FLAG, true);
            } else {
                getSession().setAttribute(MOBILE_AGENT_FLAG, false);
            }

            // The locale is set to ru_RU no matter what language the browser asks for.
            getSession().setLocale(new Locale("ru", "RU"));
            logger.debug(userAgent);
        }


        /*
            Set error handler that notifies support, writes the error log and shows the error to the user
         */
        getUI().setErrorHandler((ErrorHandler & Serializable) errorEvent -> {

            // Looks up the component behind the failing connector when the event is a connector
            // error event.
            findAbstractComponent(errorEvent);
            String.format("<p>Произошла ошибка<br/>" +
                    "Обратитесь в службу поддержки, для быстрого устранения проблемы укажите время возникновения %s</p>", DefaultService.getDateTimeFormatClass().format(new Date()));
            // Support reporting has its own try block, so a failure while building or sending the
            // message is only logged and the file log and the user notification below still run.
            try {
                String messageTemplate = "Произошла ошибка в пользовательском интерфейсе у пользователя %s на домене %s Ошибка:%s <br><br> %s";
                MasterUser masterUserInvolved = GroupedPointPickUpTree.getMasterUser(getSession());
                // An empty MasterUser still lets the message template be formatted when the
                // session holds no user.
                if (masterUserInvolved == null) {
                    masterUserInvolved = new MasterUser();
                }
                String domain = ApplicationOdgAssist.getStaticHost();
                if (domain == null) domain = "Unknown";
                String errorName = errorEvent.getThrowable().getMessage();
                // Stack frames are joined with HTML line breaks so that each frame shows on its
                // own line in the support message.
                String errorDetails = Arrays.stream(errorEvent.getThrowable().getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining("<br>"));
                String   message=String.format(messageTemplate,masterUserInvolved,domain,errorName,errorDetails);
                logger.debug(message);
                DefaultService.getNotificationService().notifySupport(message);
                // The queue is null unless integration tests create it. If the queue is full,
                // ArrayBlockingQueue.add throws, and the catch below logs that as a mailing error.
                if (testMessagesQueueOnlyForTest != null) {
                    testMessagesQueueOnlyForTest.add(message);
                }
            } catch (Exception e) {
                logger.error("Error during support mailing", e);
            }

            // The relative name resolves against the JVM working directory. The true flag on the
            // writer appends, so earlier errors are kept.
            File file = new File("ui_error_log.txt");
            try (FileWriter fr = new FileWriter(file, true);
                 BufferedWriter br = new BufferedWriter(fr)) {
                // Each error becomes exactly one line: the message, then every stack frame
                // separated by spaces with embedded newlines replaced, ended by CRLF.
                StringBuilder inn = new StringBuilder(1000);
                Throwable throwable = errorEvent.getThrowable();
                inn.append(throwable.getMessage());
                for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
                    inn.append(" ").append(("" + stackTraceElement.toString()).replaceAll("\n", " "));
                }
                inn.append("\r\n");
                br.write(inn.toString());
            } catch (Exception e) {
                logger.error("Error", e);
            }
            try {
                // The current time is formatted into the text so the user can quote it to support.
                // An ERROR_MESSAGE notification stays visible until the user clicks it or presses
                // ESC.
                Notification notification = new Notification("Внутренняя ошибка", String.format("Произошла внутренняя ошибка системы. Команда odgAssist уже знает об этом. Попробуйте обновить страницу и попробовать снова, " +
                        "если проблема срочная, то обратитесь в службу поддержки " +
                        "через форму заявки по адресу <a href=\"https://helpdesk.example/hc/ru/requests/new\">https://helpdesk.example/hc/ru/requests/new </a> " +
                        "или через электронную почту <a href=\"mailto:support@company.example\">support@company.example</a> для быстрого устранения, укажите время возникновения %s. Для закрытия этого окна нажмите на него или на клавишу ESC", DefaultService.getDateTimeFormatClass().format(new Date())), Notification.Type.ERROR_MESSAGE);
                // HTML is enabled so the support links and line breaks in the text render as
                // markup instead of literal tags.
                notification.setHtmlContentAllowed(true);
                notification.show(getPage());
            } catch (Exception ex) {
                logger.debug("Error during process exception ", ex);
            }

            // The exception counter is increased after all three reporting steps, whether or not
            // any of them failed.
            UIExceptionsCollector.addException();
            // The original throwable is always logged at error level as the last step.
            logger.error("No handled error", errorEvent.getThrowable());
        });

        /*
            Set The click listener for reset automatic logout timer
         */
        getUI().addClickListener((MouseEvents.ClickListener & Serializable) event -> sessionTimeController.updateTime());

        // Create a new instance of the navigator. The navigator will attach
        // itself automatically to this view.
        final Navigator navigator = new Navigator(this, this);

        // Register the views

        navigator.addProvider(viewProvider);
        // The Navigator constructor registers itself with this UI, so getNavigator() returns the
        // navigator just created.
        getNavigator().addViewChangeListener(new ViewChangeListener() {

            @Override
            public boolean beforeViewChange(ViewChangeEvent event) {
                logger.debug("Servlet before view change");
                // Logged in means the "user" attribute holds a value; getInfoFromSecurityContext
                // stores the nickname there, or null when no master user matches.
                boolean masterUserIsLoggedIn = getSession().getAttribute("user") != null;
                boolean isLoginView = event.getNewView() instanceof SimpleLoginView;
                boolean isDeviationKeeper = getSession().getAttribute("userForDev") != null;
                // The same key as MOBILE_AGENT_FLAG, written in init.
                mobileDevice = (boolean) MainUIController.this.getSession().getAttribute("mobile_device_from_user_agent");
                // Parameters are the part of the fragment after the view name. For example
                // "#!someview/42" yields "42", which is stored as the Long 42 under
                // "predefined_division_task". A non-numeric value such as "abc" throws
                // NumberFormatException; it is logged and the attribute is left unchanged.
                String parametersString = event.getParameters();
                if (parametersString != null && !parametersString.isEmpty()) {
                    logger.debug("Has secret number {}", parametersString);
                    try {
                        Long divisionTaskId = Long.parseLong(parametersString);
                        MainUIController.this.getSession().setAttribute("predefined_division_task", divisionTaskId);
                        logger.debug("Set session to task  id  {} ", divisionTaskId);
                    } catch (Exception e) {
                        logger.error("error during parse secret number", e);
                    }
                }
                // A visitor who is not logged in is redirected to "login" and the requested change
                // is cancelled. The nested navigateTo passes through this same listener again.
                if (!masterUserIsLoggedIn && !isLoginView) {
                    logger.debug("not logged in not login view, ");
                    logger.debug("navigate to login view");
                    getNavigator().navigateTo("login");
                    logger.debug("Return false to change view");
                    return false;
                }
                // A logged-in user asking for the login view is sent to the default view ""
                // instead.
                if (masterUserIsLoggedIn && isLoginView) {
                    logger.debug("Already logged in but would like to go to the login view");
                    logger.debug("navigate as desktop device");
                    getUI().getNavigator().navigateTo("");
                    logger.debug("Return false to change view");
                    return false;
                }

                logger.debug("Return true to change view");
                // Every other combination lets the navigation proceed: logged in on a normal view,
                // or not logged in on the login view.
                return true;
            }

            @Override
            public void afterViewChange(ViewChangeEvent event) {
                logger.debug("Servlet after view change");
            }
        });


        logger.debug("Servlet init finished");

    }


    /**
     * Extracts the user information from the security context and saves it in session attributes for further processing
     **/
    public void getInfoFromSecurityContext() {
        // Reads the Spring Security context bound to the current request thread.
        SecurityContext secureContext = SecurityContextHolder.getContext();
        Authentication authenticationAndAuthorizationDate = secureContext.getAuthentication();
        // Without an authentication or a name, the method returns early and leaves the existing
        // session attributes untouched.
        if (authenticationAndAuthorizationDate == null) {
            return;
        }
        if (authenticationAndAuthorizationDate.getName() == null) {
            return;
        }

        MasterUser masterUser = DefaultService.getMasterUserManagementService().findByLoginName(authenticationAndAuthorizationDate.getName());
        if (masterUser == null) {
            masterUser = DefaultService.getMasterUserManagementService().getMasterUsers().stream().filter(user -> user.getEmail() != null)
                    .filter(user -> authenticationAndAuthorizationDate.getName().toLowerCase().trim().equals(user.getEmail().toLowerCase().trim())).findFirst().orElse(null);
        }

        // The deviation user is looked up only when a master user was found; otherwise it is null.
        final UserForDev userForDev;
        if (masterUser != null) {
           userForDev = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(masterUser);
        } else {
            userForDev = null;
        }
        // The nickname is stored, not the MasterUser object. When no user is found both attributes
        // become null, and the navigation guard then treats the session as not logged in.
        getSession().setAttribute("user", masterUser != null ? masterUser.getNickName() : null);
        getSession().setAttribute("userForDev", userForDev);

        // The security context is stored only the first time; later calls never replace it.
        if (getSession().getAttribute(SecurityContext.class) == null) {
            getSession().setAttribute(SecurityContext.class, secureContext);
        }
    }

    @Override
    public void attach() {
        super.attach();
    }

    @Override
    public void detach() {
        super.detach();
    }

    public static boolean isMobileAgent(VaadinSession vaadinSession) {
        return false;
    }


    /**
     * For a connector error event, resolves the connector to its owning Component through
     * DefaultErrorHandler.findComponent and returns it if it is an AbstractComponent. Any other
     * event type, or any other kind of component, yields null.
     */
    public static AbstractComponent findAbstractComponent(com.vaadin.server.ErrorEvent event) {

        if (event instanceof ClientConnector.ConnectorErrorEvent) {
            final ClientConnector.ConnectorErrorEvent c = (ClientConnector.ConnectorErrorEvent) event;
            final Component component = DefaultErrorHandler.findComponent(c.getConnector());

            if (component instanceof AbstractComponent)
                return (AbstractComponent) component;
        }
        return null;

    }
}
