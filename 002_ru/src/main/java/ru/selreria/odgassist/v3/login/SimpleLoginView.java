/*
 * Presents a login screen as a Vaadin view and signs users in against every stored master user,
 * matching by nickname or case-insensitive email plus a password check. The Vaadin navigator calls
 * enter() when the view opens; it closes open windows and may store a numeric view parameter in
 * the session. The login, full-version and mobile buttons all go through ordinaryLogin(), which
 * enforces a 50-session cap, records the chosen mode in mobileLogin and then runs buttonClick().
 * buttonClick() writes the signed-in nickname to both the Vaadin session and the servlet session
 * and navigates to either the full or the mobile interface. The refresh button records a logout
 * and redirects to "logout".
 */
package ru.selreria.odgassist.v3.login;

import com.vaadin.event.ShortcutAction;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.global_loggers.ActionLogger;
import ru.selreria.odgassist.model.LoginActionType;
import ru.selreria.odgassist.model.SessionLoginInfo;
import ru.selreria.odgassist.model.VaadinSessionInformation;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ViewService;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;
import ru.selreria.odgassist.v3.session_utils.VaadinSessionListener;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Registered under the navigator name "login", with one instance per UI, so the failed-attempt
 * counter and mobile flag below live as long as that UI.
 */
@SpringView(name = SimpleLoginView.NAME)
@UIScope
@SpringComponent
@Deprecated
public class SimpleLoginView extends CustomComponent implements View, Button.ClickListener {
    public static final String NAME = "login";

    private final TextField user;

    private final PasswordField password;

    private final Button loginButton;
    private final Button mobileInterface = new Button("Мобильный интерфейс");

    private final VerticalLayout fields;

    private final Button ordinaryLogin;

    /**
     * Taken from the session attribute "mobile_device_from_user_agent"; it is true only when that
     * attribute equals Boolean.TRUE.
     */
    private boolean thisIsMobileAgent;


    private Button devLoginButton;

    /**
     * Set by ordinaryLogin() just before it calls buttonClick(), which reads it to choose between
     * the mobile and full interface.
     */
    private boolean mobileLogin = false;


    private final Button reenter;

    private final MasterUserRepository masterUserRepository;
    private final UserService userService;
    private final String printControlPath;

    public String getPrintControlPath() {
        return printControlPath;
    }

    /**
     * Failed sign-in count for this view instance; buttonClick() only increments it.
     */
    public Integer badTryToLogin = 0;

    private static final Logger logger = LoggerFactory.getLogger(SimpleLoginView.class);

    @Autowired
    public SimpleLoginView(MasterUserRepository masterUserRepository, UserService userService, String printControlPath) {
        this.masterUserRepository = masterUserRepository;
        this.userService = userService;
        this.printControlPath = printControlPath;
        setSizeFull();

        user = new TextField("Имя пользователя:");
        user.setId("userNameField");
        user.setWidth("300px");
        user.setRequired(true);
        user.setInputPrompt("Например Иванов И.И.");
        user.setInvalidAllowed(false);

        password = new PasswordField("Пароль:");
        password.setId("passwordField");
        password.setWidth("300px");
        password.setRequired(true);
        password.setValue("");
        password.setNullRepresentation("");

        // Records a LOGOUT entry in the session's stored history before clearing the login
        // attributes. If "user" is unset, String.valueOf stores the text "null" as the name.
        reenter = new Button("Обновить страницу", (Button.ClickListener & Serializable) clickEvent -> {
            ViewService viewService = DefaultService.getViewService();
            String username = String.valueOf(getSession().getAttribute("user"));
            VaadinSessionInformation sessionInformation = DefaultService.getViewService().findSessionsById((Long) getSession().getAttribute("id_sessionInfo"));
            SessionLoginInfo sessionLoginInfo = new SessionLoginInfo(LoginActionType.LOGOUT, username, new Date());
            viewService.save(sessionLoginInfo);
            sessionInformation.getSessions().add(sessionLoginInfo);
            viewService.save(sessionInformation);

            // These three attributes are cleared so the next request is not treated as signed in.
            // The browser is then sent to the relative "logout" address.
            getSession().setAttribute("user", null);
            getSession().setAttribute("user_id", null);
            getSession().setAttribute("dev_user", null);
            Page.getCurrent().setLocation("logout");
        });
        reenter.setWidth("100%");
        reenter.setStyleName(ValoTheme.BUTTON_PRIMARY);
        reenter.setClickShortcut(ShortcutAction.KeyCode.ENTER);

        // Mobile mode here follows the user agent detected earlier and stored in the session, not
        // a user choice.
        loginButton = new Button("Вход", (Button.ClickListener & Serializable) clickEvent -> {
            thisIsMobileAgent = getSession().getAttribute("mobile_device_from_user_agent").equals(true);
            ordinaryLogin(clickEvent, thisIsMobileAgent);
        });

        loginButton.setId("login-btn");

        ordinaryLogin = new Button("Полная версия");
        ordinaryLogin.setWidth("100%");


        // These two buttons force the mode: mobile always true, full version always false,
        // regardless of the user agent.
        mobileInterface.addClickListener((Button.ClickListener & Serializable) clickEvent -> ordinaryLogin(clickEvent, true));
        ordinaryLogin.addClickListener((Button.ClickListener & Serializable) c -> ordinaryLogin(c, false));


        // The layout starts with only the refresh button; the hidden print frame may be added
        // below.
        fields = new VerticalLayout(new Component[]{reenter});
        fields.setCaption("Введите данные для входа");
        fields.setSpacing(true);
        fields.setMargin(new MarginInfo(true, true, true, false));
        fields.setSizeUndefined();

        loginButton.setWidth("100%");
        mobileInterface.setWidth("100%");
        VerticalLayout viewLayout = new VerticalLayout(new Component[]{fields});
        viewLayout.setSizeFull();
        viewLayout.setComponentAlignment(fields, Alignment.MIDDLE_CENTER);
        viewLayout.setStyleName("blue");
        setCompositionRoot(viewLayout);
        user.focus();


        // A zero-height frame loads the configured address in the background without taking
        // visible space.
        if (printControlPath != null && !printControlPath.isEmpty()) {
            BrowserFrame embedded = new BrowserFrame("", new ExternalResource(this.printControlPath));
            embedded.setHeight("0px");
            fields.addComponent(embedded);
        }


        loginButton.setStyleName(ValoTheme.BUTTON_PRIMARY);
        loginButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
    }


    /**
     * A login is refused when the live session count exceeds 50. For example, with 51 active
     * sessions the error is shown; with 50 the login proceeds.
     */
    private void ordinaryLogin(Button.ClickEvent clickEvent, boolean mobileLogin) {
        if (VaadinSessionListener.getActiveSessions() > 50) {
            Notification.show("Невозможно выполнить вход", "В системе достигнуто максимальное количество пользователей для вашей лицензии в 50 одновременных пользователей", Notification.Type.ERROR_MESSAGE);
        } else {
            this.mobileLogin = mobileLogin;
            buttonClick(clickEvent);
        }
    }

    /**
     * The navigator calls this each time the view is shown. Every open sub-window is closed so
     * none stays over the login form.
     */
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        for (Window window : getUI().getWindows()) {
            if (window != null) {
                window.close();
            }
        }
        if (getSession() != null) {
            thisIsMobileAgent = getSession().getAttribute("mobile_device_from_user_agent").equals(true);
            if (thisIsMobileAgent) {
            }
            ActionLogger.logger.info("User from ip {} enters to login screen", getSession().getAttribute("ip_address"));
        } else {
            ActionLogger.logger.info("User from ip {} enters to login screen");
        }
        // Text after the view name in the URL becomes the parameters. For example, "login/123"
        // gives "123", which is stored as the Long 123 under "predefined_division_task".
        String secretNumber = event.getParameters();
        logger.debug("secret number is {} ", secretNumber);

        if (secretNumber != null && !secretNumber.isEmpty()) {
            logger.debug("Has secret number {}", secretNumber);
            try {
                // Non-numeric text throws NumberFormatException, which is swallowed, so nothing is
                // stored.
                Long divisionTaskId = Long.parseLong(secretNumber);
                getSession().setAttribute("predefined_division_task", divisionTaskId);
                logger.debug("Set session to task  id  {} ", divisionTaskId);
            } catch (Exception e) {
                //do nothing
            }
        }
        logger.debug("Enter complete");
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        if (user.isValid() && password.isValid()) {
            String username = user.getValue();
            String password = this.password.getValue();
            boolean isValid = false;


            MasterUser selectedUser = null;

            HttpSession springSession = DefaultService.getSpringSession();

            MasterUser masterUser = null;

            // The loop does not stop at the first match. If several users match, the last one wins
            // and each match overwrites "userForDev".
            for (MasterUser mu : masterUserRepository.findAll()) {
                if (mu != null) {
                    if ((mu.getNickName() != null && mu.getNickName().equals(username) && mu.checkPassword(password)) ||
                            (mu.getEmail() != null && mu.getEmail().toLowerCase().equals(username.toLowerCase()) && mu.checkPassword(password))) {
                        isValid = true;
                        selectedUser = mu;

                        masterUser = mu;

                        // This is stored before the blocked check below, so a blocked user still
                        // leaves "userForDev" in both sessions.
                        UserForDev userForDev = userService.findByMasterUser(mu);

                        getSession().setAttribute("userForDev", userForDev);
                        if (springSession != null) {
                            springSession.setAttribute("userForDev", userForDev);
                        }
                    }
                }

            }

            if (isValid) {
                ActionLogger.logger.info("User with name {} logged in", masterUser.getNickName());
                // A blocked user gets only a warning. The "user" attribute is not set, so the
                // session stays signed out.
                if (selectedUser.isBlocked()) {
                    Notification.show("Пользователь заблокирован", Notification.Type.WARNING_MESSAGE);
                    ActionLogger.logger.error("User with name {} is blocked but would like to log in", masterUser.getNickName());
                } else {
                    // The nickname is also copied to the servlet session when one exists, so code
                    // reading either session sees the same user.
                    getSession().setAttribute("user", masterUser.getNickName());

                    if (springSession != null)
                        springSession.setAttribute("user", masterUser.getNickName());


                    // Only full-version sign-ins append a LOGIN entry to the stored session
                    // history. Mobile sign-ins skip it.
                    if (!mobileLogin) {
                        SessionLoginInfo sessionLoginInfo = new SessionLoginInfo(LoginActionType.LOGIN, masterUser.getNickName(), new Date());
                        ViewService viewService = DefaultService.getViewService();
                        VaadinSessionInformation sessionInformation = viewService.findSessionsById((Long) getSession().getAttribute("id_sessionInfo"));
                        viewService.save(sessionLoginInfo);
                        sessionInformation.getSessions().add(sessionLoginInfo);
                        viewService.save(sessionInformation);

                        getSession().setAttribute("mobile_view", false);

                        // The empty view name sends the user to the navigator's default view.
                        getUI().getNavigator().navigateTo("");
                    } else {

                        getSession().setAttribute("mobile_view", true);
                        getUI().getNavigator().navigateTo("UIMV");

                    }

                }
            } else {
                // Counts 1 to 3 log only a warning; from the fourth failure onward an error is
                // also logged.
                badTryToLogin++;
                if (badTryToLogin > 3) {
                    ActionLogger.logger.error("Three times bad credentials for username {}", username);
                }
                ActionLogger.logger.warn("Bad credentials for username {} ", username);
                Notification.show("Неверный пользователь или пароль",
                        Notification.Type.WARNING_MESSAGE);
                // The null value shows as an empty field because the null representation is "",
                // and focus returns to the password for the next attempt.
                this.password.setValue(null);
                this.password.focus();
            }
        }
    }

    public void setDevEntrance(String devEntrance) {
        this.devEntrance = devEntrance;
    }

    /**
     * Filled by Spring from the named property when this component is created; the setter above
     * replaces it.
     */
    @Value("${ru.selreria.odgassist.simpleLoginView.buttonToEnterInDev}")
    private String devEntrance;


    @Override
    public void attach() {
        logger.debug("Time to attach");
        super.attach();
        logger.debug("Successfully attached");
    }
}
