/*
 * Integration tests of the signed-in shell. Each opens a VaadinTestSession for a user, acts on
 * components found by caption, id or type, and checks the UI state, the notifications the session
 * recorded and the stored data. Queued UI work is run with runPendingAccess after pollRoutine or
 * clicks, and HTTP checks go through TestRestTemplate logins. Several tests change shared state,
 * such as the environment's property sources, the static test queue of MainUIController, files on
 * disk and the SessionTimeController bean. Those wrapped in try-finally put the sources, queue and
 * files back. Names are suffixed with System.nanoTime, so stored users and processes do not clash.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.event.Action;
import com.vaadin.event.ActionManager;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Video;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.LoginActionType;
import ru.selreria.odgassist.model.MenuGroupProperty;
import ru.selreria.odgassist.model.SessionLoginInfo;
import ru.selreria.odgassist.model.VaadinSessionInformation;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.master_user.RoleViewCleaner;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.ui.MnemoSchematicContainer;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.model.ui.StarterType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.MnemoSchematicContainerRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.RoleViewCleanerRepository;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.servlets_and_controllers.SessionTimeController;
import ru.selreria.odgassist.v3.support.SupportType;
import ru.selreria.odgassist.v3.support.SupportView;
import ru.selreria.odgassist.v3.util_domains.UIExceptionsCollector;
import ru.selreria.odgassist.v3.view.MyOpenProcessesAndTasksComponent;
import ru.selreria.odgassist.v3.view.administrator.MasterUserView;

import standin.support.SupportServiceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in and session work inside the main shell: the menu that MainView assembles on attach, logout,
 * password change, session timeout, fast navigation, process starters, help videos,
 * long-term delegation reset, about, forgotten password view and the UI error
 * handler.
 */
public class MainShellTest extends ApplicationTestBase {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private TestRestTemplate restTemplate;

    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * The assert names the parent, so a missing folder fails with a clear message rather than at
     * the stream call.
     */
    private static Collection<String> captions(Tree tree, Object parent) {
        Collection<?> children = tree.getChildren(parent);
        assertNotNull("no children under " + parent, children);
        return children.stream().map(Object::toString).collect(Collectors.toList());
    }

    private static Set<String> allCaptions(Tree tree) {
        // Collects every item of the tree at any depth as strings, so tests can check a caption
        // without knowing its folder.
        return tree.getItemIds().stream().map(Object::toString).collect(Collectors.toSet());
    }

    private static Button button(VaadinTestSession vaadin, String caption) {
        return vaadin.find(Button.class, b -> caption.equals(b.getCaption()));
    }

    private static void enter(TextField field, String text) {
        // The text is set first, so the shortcut handler reads it.
        field.setValue(text);
        // getActionManager is not public, so it is called by reflection, and its ownActions set is
        // read the same way.
        ActionManager actionManager = (ActionManager) ReflectionTestUtils.invokeMethod(field, "getActionManager");
        Set<Action> actions = (Set<Action>) ReflectionTestUtils.getField(actionManager, "ownActions");
        // Takes the first own action as the field's shortcut; this relies on the field holding a
        // single one, since otherwise set order picks which one fires.
        ShortcutListener enter = (ShortcutListener) actions.iterator().next();
        // Fires the shortcut as if it were pressed in the field, with the field as both sender and
        // target.
        enter.handleAction(field, field);
    }

    private ResponseEntity<String> postLogin(String user, String password) {
        // The same form post as in the admin tests; callers read only the redirect Location.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", user);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return restTemplate.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }

    @Test
    public void superuserMenuHoldsTheControlPanel() {
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            // The session must land on MainView, not on the login or another view, before the menu
            // is checked.
            assertTrue(vaadin.getUi().getContent() instanceof MainView);
            Tree tree = vaadin.find(Tree.class, t -> true);
            String controlPanel = I18nSupport.i18n_str("control_panel");
            assertTrue(tree.containsId(controlPanel));
            Collection<String> settings = captions(tree, controlPanel);
            assertTrue(settings.toString(), settings.contains(I18nSupport.i18n_str("users")));
            assertTrue(settings.contains(I18nSupport.i18n_str("настроика.ролеи")));
            assertTrue(settings.contains(I18nSupport.i18n_str("настроики.быстрого.запуска.процессов")));
            assertTrue(settings.contains(I18nSupport.i18n_str("настроика.групп.меню")));
            assertTrue(settings.contains(I18nSupport.i18n_str("настройка.оповещения")));
            // The My tasks entry carries its count after a colon, so it is matched by prefix.
            assertTrue(captions(tree, I18nSupport.i18n_str("processes")).stream().anyMatch(c -> c.startsWith(I18nSupport.i18n_str("my.tasks") + ": ")));
        }
    }

    @Test
    public void itRoleUserGetsOnlyUsersAndRoleSettings() {
        // RoleType.IT gives the users and role screens, while quick-start and notification
        // settings must stay hidden.
        MasterUserRole itRole = VaadinTestSession.createRole(unique("it"), RoleType.IT);
        String nick = unique("it_user");
        VaadinTestSession.createUser(nick, "secret1", itRole);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, nick)) {
            Set<String> items = allCaptions(vaadin.find(Tree.class, t -> true));
            assertTrue(items.toString(), items.contains(I18nSupport.i18n_str("users")));
            assertTrue(items.contains(I18nSupport.i18n_str("настроика.ролеи")));
            assertFalse(items.contains(I18nSupport.i18n_str("настроики.быстрого.запуска.процессов")));
            assertFalse(items.contains(I18nSupport.i18n_str("настройка.оповещения")));
        }
    }

    @Test
    public void roleWithAcceptedLabelsKeepsOnlyThoseAndMyTasks() {
        MasterUserRole role = VaadinTestSession.createRole(unique("lab"), null);
        // The cleaner is saved through its repository, bypassing the admin screen, with
        // process.start as its one accepted label.
        RoleViewCleaner cleaner = new RoleViewCleaner(role);
        cleaner.getAcceptedLabels().add(I18nSupport.i18n_str("process.start"));
        context.getBean(RoleViewCleanerRepository.class).save(cleaner);
        String nick = unique("lab_user");
        VaadinTestSession.createUser(nick, "secret1", role);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, nick)) {
            Set<String> items = allCaptions(vaadin.find(Tree.class, t -> true));
            // folders of menu groups are added to every menu
            items.removeAll(DefaultService.getViewService().findAllMenuProperty().stream().map(MenuGroupProperty::getName).collect(Collectors.toSet()));
            // registers and schemes that other tests stored are listed for every user
            assertTrue(items.toString(), items.containsAll(Arrays.asList(I18nSupport.i18n_str("process.start"), I18nSupport.i18n_str("my.tasks") + ": 0")));
            // Unlisted items, such as the process list and the control panel, are removed for the
            // role.
            assertFalse(items.contains(I18nSupport.i18n_str("process.list")));
            assertFalse(items.contains(I18nSupport.i18n_str("control_panel")));
        }
    }

    @Test
    public void logoutRecordsTheSessionEndAndLeavesForLogout() {
        String nick = unique("out");
        VaadinTestSession.createUser(nick, "secret1", null);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, nick)) {
            // The session attribute holds the id of the session-info record that the logout must
            // write to.
            Long sessionInfoId = (Long) vaadin.getSession().getAttribute("id_sessionInfo");
            assertNotNull(sessionInfoId);
            button(vaadin, I18nSupport.i18n_str("выход")).click();
            // Only one location was opened, logout, so the click leaves the shell directly.
            assertEquals(Arrays.asList("logout"), vaadin.openedLocations());
            List<SessionLoginInfo> entries = DefaultService.getViewService().findSessionsById(sessionInfoId).getSessions();
            // Exactly one entry, of type LOGOUT and for this user, so the logout is recorded once.
            assertEquals(1, entries.size());
            assertEquals(LoginActionType.LOGOUT, entries.get(0).getLoginActionType());
            assertEquals(nick, entries.get(0).getUserName());
        }
    }

    @Test
    public void forcedPasswordChangeRefusesAWeakPasswordAndTakesAGoodOne() {
        String nick = unique("pw");
        MasterUser user = VaadinTestSession.createUser(nick, "old-secret", null);
        // The flag is saved before the session opens, since the window is expected at login.
        user.setForcePasswordChange(true);
        DefaultService.getMasterUserManagementService().save(user);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, nick)) {
            PasswordChangeWindow window = vaadin.find(PasswordChangeWindow.class, w -> true);
            assertNotNull("the forced change opens the window at login", window);
            vaadin.find(PasswordField.class, f -> "oldPassword".equals(f.getId())).setValue("old-secret");
            // Five characters, below the six that the notification names, so the change is
            // refused.
            vaadin.find(PasswordField.class, f -> "newPassword".equals(f.getId())).setValue("short");
            vaadin.find(PasswordField.class, f -> "confirmNewPassword".equals(f.getId())).setValue("short");
            Button change = vaadin.find(Button.class, b -> "changePswdBtn".equals(b.getId()));
            change.click();
            // The old password still works after the refused attempt, so nothing was saved.
            assertTrue(DefaultService.getMasterUserManagementService().getMasterUser(nick).checkPassword("old-secret"));
            assertTrue(vaadin.notifications().toString(), vaadin.notifications().stream().anyMatch(n -> n.contains("не менее 6 символов")));

            // The old password field keeps its value, and only the new pair is retyped.
            vaadin.find(PasswordField.class, f -> "newPassword".equals(f.getId())).setValue("new-secret");
            vaadin.find(PasswordField.class, f -> "confirmNewPassword".equals(f.getId())).setValue("new-secret");
            // The same button is clicked again; the window must accept the change, clear the flag
            // and close.
            change.click();
            MasterUser changed = DefaultService.getMasterUserManagementService().getMasterUser(nick);
            assertTrue(changed.checkPassword("new-secret"));
            assertFalse(changed.getForcePasswordChange());
            assertFalse(vaadin.getUi().getWindows().contains(window));
        }
        // An HTTP login with the new password redirects to the root, so it is the stored one.
        ResponseEntity<String> login = postLogin(nick, "new-secret");
        assertTrue(login.getHeaders().getLocation().toString().endsWith("/"));
    }

    /** A user made as the first start makes admin (no print-control user) changes its own password. */
    @Test
    public void userMadeAsTheStartMakesAdminChangesItsPassword() {
        String nick = unique("adm");
        // The master user is built directly with its constructor and no role, with its field user
        // saved first so the link points to a stored row.
        FieldUser fieldUser = new FieldUser();
        fieldUser.setName(nick);
        DefaultService.getFieldUserManagementService().saveUser(fieldUser);
        MasterUser user = new MasterUser(nick, nick + "@test.example", nick, nick, nick);
        user.setPassword("old-secret");
        user.setAccessedUser(fieldUser);
        user.setForcePasswordChange(true);
        DefaultService.getMasterUserManagementService().save(user);
        // The password fields are searched across the whole session, so the window opened for the
        // forced change is used without being named.
        try (VaadinTestSession vaadin = new VaadinTestSession(context, nick)) {
            vaadin.find(PasswordField.class, f -> "oldPassword".equals(f.getId())).setValue("old-secret");
            vaadin.find(PasswordField.class, f -> "newPassword".equals(f.getId())).setValue("new-secret");
            vaadin.find(PasswordField.class, f -> "confirmNewPassword".equals(f.getId())).setValue("new-secret");
            vaadin.find(Button.class, b -> "changePswdBtn".equals(b.getId())).click();
        }
        // Checked after the session closes, from the stored user.
        assertTrue(DefaultService.getMasterUserManagementService().getMasterUser(nick).checkPassword("new-secret"));
    }

    @Test
    public void idleSessionIsWarnedThenLoggedOutAndHeartbeatResetsTheTimer() throws Exception {
        String nick = unique("idle");
        VaadinTestSession.createUser(nick, "secret1", null);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, nick)) {
            MainView mainView = (MainView) vaadin.getUi().getContent();
            SessionTimeController timer = context.getBean(SessionTimeController.class);
            // A negative warning threshold is exceeded by any idle time, so the next poll must
            // warn.
            timer.setTimeToNotify(-1L);
            // pollRoutine queues its UI work, and runPendingAccess runs it, so the window is there
            // to find.
            mainView.pollRoutine();
            vaadin.runPendingAccess();
            // The warning is the ConfirmWindow whose label reads the continue_session text.
            assertTrue(vaadin.getUi().getWindows().stream().anyMatch(w -> w instanceof ConfirmWindow
                    && VaadinTestSession.find(w, Label.class, l -> I18nSupport.i18n_str("continue_session").equals(l.getValue())) != null));

            // A negative session time makes the same poll end the session by opening logout.
            timer.setSessionTime(-1L);
            mainView.pollRoutine();
            vaadin.runPendingAccess();
            assertTrue(vaadin.openedLocations().contains("logout"));

            long before = timer.getLastActionTime();
            // Sleeps 5 ms, so a refreshed timestamp differs from the old one at millisecond
            // resolution.
            Thread.sleep(5);
            // Navigating to heartbeat counts as user action and moves the last action time
            // forward.
            vaadin.getUi().getNavigator().navigateTo("heartbeat");
            assertTrue(timer.getLastActionTime() > before);
        }
    }

    @Test
    public void fastNavigationOpensAMenuItemAndRefusesAnUnknownCode() {
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            TextField field = vaadin.find(TextField.class, f -> "fast_navigation_field".equals(f.getId()));
            // The menuclick prefix followed by a menu caption opens that item, here the users
            // view.
            enter(field, "menuclick" + I18nSupport.i18n_str("users"));
            TabSheet tabs = vaadin.find(TabSheet.class, t -> true);
            assertTrue(tabs.getSelectedTab() instanceof MasterUserView);
            // The field is cleared after a successful jump.
            assertEquals("", field.getValue());

            // A unique text can match no code, so the field must report noelementsforcode.
            enter(field, unique("no-such-code-"));
            assertTrue(vaadin.notifications().toString(),
                    vaadin.notifications().stream().anyMatch(n -> n.contains(I18nSupport.i18n_str("noelementsforcode"))));
        }
    }

    @Test
    public void fastNavigationOpensAProcessAndATaskByTheirCodes() {
        String name = unique("codes");
        MasterUser admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        Division block = ProcessTestSupport.newDivision(name, 1);
        // A one-block template with the admin's field user, so the admin gets the opened task.
        ProcessInstance processInstance = DefaultService.getProcessManagementService()
                .startNewProcess(ProcessTestSupport.newTemplate(name, admin.getAccessedUser(), block), name, admin);
        // Waits until the block's task is open for the admin before any code is typed.
        DivisionTask task = ProcessTestSupport.awaitOpenTask(admin.getAccessedUser(), block);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            TextField field = vaadin.find(TextField.class, f -> "fast_navigation_field".equals(f.getId()));
            TabSheet tabs = vaadin.find(TabSheet.class, t -> true);
            enter(field, processInstance.getCodeText());
            // The process code opens a tab captioned with the process's toString.
            assertEquals(processInstance.toString(), tabs.getTab(tabs.getSelectedTab()).getCaption());

            enter(field, task.getCodeText());
            // The task code opens My tasks without the not-found notice.
            assertTrue(tabs.getSelectedTab() instanceof MyOpenProcessesAndTasksComponent);
            assertFalse(vaadin.notifications().toString(),
                    vaadin.notifications().stream().anyMatch(n -> n.contains(I18nSupport.i18n_str("noelementsforcode"))));
        }
    }

    /** A role's process starter, "да": the process starts and its start task opens in My tasks. */
    @Test
    public void processStarterStartsTheProcessAndOpensItsStartTask() throws Exception {
        MasterUserRole role = VaadinTestSession.createRole(unique("starter"), null);
        String nick = unique("starter_user");
        MasterUser user = VaadinTestSession.createUser(nick, "secret1", role);
        Division block = ProcessTestSupport.newDivision(nick, 1);
        // A process-starter setting bound to the role, which starts the new template at its one
        // block.
        ProcessStarterSettings starter = new ProcessStarterSettings();
        starter.setCaption(nick);
        starter.setStarterType(StarterType.PROCESS_STARTER);
        starter.setMasterUserRole(role);
        starter.setProcessTemplateToStart(ProcessTestSupport.newTemplate(nick, user.getAccessedUser(), block));
        starter.setStartDivision(block);
        DefaultService.getViewService().save(starter);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, nick)) {
            MainView mainView = (MainView) vaadin.getUi().getContent();
            // The starter shows in the tree as the settings object itself, so the first item of
            // that type is clicked.
            mainView.clickOnItemId(vaadin.find(Tree.class, t -> true).getItemIds().stream()
                    .filter(item -> item instanceof ProcessStarterSettings).findFirst().get());
            // Confirms the start in the dialog with the да button.
            button(vaadin, I18nSupport.i18n_str("да")).click();
            TabSheet tabs = vaadin.find(TabSheet.class, t -> true);
            // Polls for up to 20 seconds, running queued UI work each round, until My tasks
            // becomes the selected tab.
            long end = System.currentTimeMillis() + 20000;
            while (!(tabs.getSelectedTab() instanceof MyOpenProcessesAndTasksComponent) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                vaadin.runPendingAccess();
            }
            assertTrue(tabs.getSelectedTab() instanceof MyOpenProcessesAndTasksComponent);
            // The notification with the продолжаите.работу text confirms that the start task was
            // opened for the user.
            assertTrue(vaadin.notifications().toString(),
                    vaadin.notifications().stream().anyMatch(n -> n.contains(I18nSupport.i18n_str("продолжаите.работу"))));
        }
    }

    /** A task announced for a user whose id only ends in the viewer's id (as 11 ends in 1) is not announced to the viewer. */
    @Test
    public void taskOfAUserWhoseIdEndsInTheViewersIdIsNotAnnouncedToTheViewer() {
        // The decimal id of the admin's field user, which is the suffix to match.
        String viewerId = String.valueOf(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN).getAccessedUser().getId());
        FieldUser other;
        // Stores new field users until one has a decimal id ending in the viewer's id; being a new
        // user, it is never the viewer itself.
        do {
            other = ProcessTestSupport.newFieldUser(unique("suffix"));
        } while (!String.valueOf(other.getId()).endsWith(viewerId));
        String name = unique("suffix-task");
        Division block = ProcessTestSupport.newDivision(name, 1);
        DefaultService.getProcessManagementService().startNewProcess(ProcessTestSupport.newTemplate(name, other, block), name,
                DefaultService.getMasterUserManagementService().getMasterUser(ADMIN));
        DivisionTask task = ProcessTestSupport.awaitOpenTask(other, block);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            MainView mainView = (MainView) vaadin.getUi().getContent();
            // Announces the other user's task as a delegation would; the poll below must not show
            // it to the admin.
            context.getBean(MessageObtainer.class).delegateDivisionTask(task);
            mainView.pollRoutine();
            vaadin.runPendingAccess();
            // The check is by task name, which is unique to this test.
            assertTrue(vaadin.notifications().toString(), vaadin.notifications().stream().noneMatch(n -> n.contains(name)));
        }
    }

    @Test
    public void helpWindowListsAndPlaysAVideo() throws Exception {
        // A unique folder under the fixed video root; mkdirs must succeed, or the test stops at
        // once.
        File folder = new File("/srv/assist/video", unique("help"));
        File clip = new File(folder, "intro.mp4");
        assertTrue(folder.mkdirs());
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            // Four fixed bytes, compared below with what the server returns.
            Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
            button(vaadin, I18nSupport.i18n_str("video.help")).click();
            VideoHelperView window = vaadin.find(VideoHelperView.class, w -> true);
            Tree tree = VaadinTestSession.find(window, Tree.class, t -> true);
            // The folder appears as a tree item under its name, with the clip listed beneath it
            // without its extension.
            Object item = tree.getChildren(folder.getName()).iterator().next();
            assertEquals("intro", item.toString());
            // Item clicks are delivered to the tree's listeners directly, with the event built by
            // hand.
            for (Object listener : tree.getListeners(ItemClickEvent.class)) {
                ((ItemClickEvent.ItemClickListener) listener).itemClick(new ItemClickEvent(tree, tree.getItem(item), item, null, null));
            }
            Video video = VaadinTestSession.find(window, Video.class, v -> true);
            String url = ((ExternalResource) video.getSources().get(0)).getURL();
            // The source URL is the static host, then /files, the folder name and the file name.
            assertEquals(ApplicationOdgAssist.getStaticHost() + "/files/" + folder.getName() + "/intro.mp4", url);
            // The host prefix is cut off and the path fetched as a logged-in admin; the content
            // type and the bytes must match the file.
            ResponseEntity<byte[]> served = new HttpTestSupport(restTemplate).login(ADMIN, ADMIN_PASSWORD)
                    .getBytes(url.substring(ApplicationOdgAssist.getStaticHost().length()));
            assertEquals("video/mp4", served.getHeaders().getContentType().toString());
            assertArrayEquals(new byte[]{0, 0, 0, 24}, served.getBody());
        } finally {
            // The file goes first, since File.delete removes a folder only when it is empty.
            clip.delete();
            folder.delete();
        }
    }

    /** A dynamic mnemo schematic in the menu opens this application's /mnemo page, which serves it. */
    @Test
    public void dynamicMnemoSchematicOpensTheApplicationsMnemoPage() {
        MnemoSchematicContainer mnemo = new MnemoSchematicContainer();
        mnemo.setTitle(unique("mnemo"));
        mnemo.setDynamicImage(true);
        context.getBean(MnemoSchematicContainerRepository.class).save(mnemo);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            // Several trees may be present, so the one holding the mnemo title is chosen.
            Tree tree = vaadin.find(Tree.class, t -> t.getItemIds().stream().anyMatch(i -> mnemo.getTitle().equals(i.toString())));
            Object item = tree.getItemIds().stream().filter(i -> mnemo.getTitle().equals(i.toString())).findFirst().get();
            for (Object listener : tree.getListeners(ItemClickEvent.class)) {
                ((ItemClickEvent.ItemClickListener) listener).itemClick(new ItemClickEvent(tree, tree.getItem(item), item, null, null));
            }
            String url = "/mnemo?id=" + mnemo.getId();
            // Clicking a dynamic schematic opens only /mnemo with its id, and nothing else.
            assertEquals(Arrays.asList(url), vaadin.openedLocations());
            // The page served at that path must reference the svg of the same id.
            assertTrue(new HttpTestSupport(restTemplate).login(ADMIN, ADMIN_PASSWORD).get(url).getBody().contains("/svg?svg_id=" + mnemo.getId()));
        }
    }

    @Test
    public void activeDelegationIsOfferedForResetAtLogin() {
        String nick = unique("deleg");
        MasterUser user = VaadinTestSession.createUser(nick, "secret1", null);
        MasterUser delegate = VaadinTestSession.createUser(unique("deleg_to"), "secret1", null);
        FieldUser fieldUser = user.getAccessedUser();
        // A long-term delegate is stored on the user's field user before login, which brings up
        // the offer.
        fieldUser.getDelegates().add(delegate.getAccessedUser());
        DefaultService.getFieldUserManagementService().saveUser(fieldUser);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, nick)) {
            ConfirmWindow offer = vaadin.find(ConfirmWindow.class, w -> VaadinTestSession.find(w, Label.class,
                    l -> "Хотите отключить долгосрочное делегирование?".equals(l.getValue())) != null);
            assertNotNull(offer);
            // Yes clears the delegates; the stored user is read after the session to check it.
            VaadinTestSession.find(offer, Button.class, b -> "confirm_dialog_yes_id".equals(b.getId())).click();
        }
        assertTrue(DefaultService.getMasterUserManagementService().getMasterUser(nick).getAccessedUser().getDelegates().isEmpty());
    }

    @Test
    public void aboutAndForgottenPasswordViewsOpenByName() {
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            vaadin.getUi().getNavigator().navigateTo(AboutView.NAME);
            // Each view is reached through the navigator by name and identified by a fixed label
            // it shows.
            assertNotNull(VaadinTestSession.find(vaadin.getUi().getContent(), Label.class, l -> "2024.09".equals(l.getValue())));
            vaadin.getUi().getNavigator().navigateTo("ForgetPasswordView");
            assertNotNull(VaadinTestSession.find(vaadin.getUi().getContent(), Label.class, l -> "Hello world".equals(l.getValue())));
        }
    }

    @Test
    public void uiErrorIsLoggedReportedAndShown() throws Exception {
        // The log sits in the working directory; its line count before the test is kept, so
        // exactly one new line can be checked.
        File log = new File("ui_error_log.txt");
        boolean existed = log.exists();
        // Zero when the file is absent, so the expected count below is one.
        long lines = existed ? Files.readAllLines(log.toPath()).size() : 0;
        // A fresh queue of ten on the static hook receives the support message that the handler
        // sends.
        MainUIController.testMessagesQueueOnlyForTest = new ArrayBlockingQueue<>(10);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            String error = unique("provoked-");
            // Fed straight to the UI's error handler, as a component error would be.
            vaadin.getUi().getErrorHandler().error(new com.vaadin.server.ErrorEvent(new IllegalStateException(error)));
            // poll does not wait, so the handler must have queued the message before returning.
            String support = MainUIController.testMessagesQueueOnlyForTest.poll();
            assertNotNull(support);
            assertTrue(support.contains(error));
            assertTrue(support.contains(ADMIN));
            // One error adds exactly one log line.
            assertEquals(lines + 1, Files.readAllLines(log.toPath()).size());
            assertTrue(vaadin.notifications().stream().anyMatch(n -> n.contains("Внутренняя ошибка")));
            assertTrue(UIExceptionsCollector.hadProblems());
        } finally {
            // The hook is cleared, and a log file this test created is deleted, leaving disk and
            // static state as they were found.
            MainUIController.testMessagesQueueOnlyForTest = null;
            if (!existed) {
                log.delete();
            }
        }
    }

    /** The top bar's support form sends the request with its file to the support service, which takes it. */
    @Test
    @SuppressWarnings("unchecked")
    public void supportRequestWithAFileReachesTheSupportService() throws Exception {
        File folder = Files.createTempDirectory("support").toFile();
        // A local support service given the temp folder and the same e-mail and key that the
        // settings repeat; its base URL feeds the API address.
        SupportServiceStandIn service = SupportServiceStandIn.start(0, "support@localhost", "key", folder);
        Map<String, Object> settings = new HashMap<>();
        // has_online_support enables the support button in the top bar, and the remaining keys
        // point the API at the local service.
        settings.put("ru.selreria.odgassist.has_online_support", "true");
        settings.put("ru.selreria.odgassist.v3.omnidesk.api.uri", service.getBaseUrl() + "/api/cases.json");
        settings.put("ru.selreria.odgassist.v3.omnidesk.api.email", "support@localhost");
        settings.put("ru.selreria.odgassist.v3.omnidesk.api.key", "key");
        MutablePropertySources sources = ((ConfigurableEnvironment) context.getEnvironment()).getPropertySources();
        // addFirst puts these settings ahead of every other source, so they win over the
        // application's own values for the same keys.
        sources.addFirst(new MapPropertySource("support", settings));
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            button(vaadin, I18nSupport.i18n_str("связаться.с.поддержкой")).click();
            SupportView form = vaadin.find(SupportView.class, v -> true);
            // The form needs a type and a text, and the file goes in through its own
            // receiveUpload.
            VaadinTestSession.find(form, ComboBox.class, c -> true).setValue(SupportType.PROCESS_ERROR);
            VaadinTestSession.find(form, RichTextArea.class, a -> true).setValue("<p>Процесс не стартует</p>");
            // Closing the stream ends the upload before Отправить is clicked.
            try (OutputStream upload = form.receiveUpload("trace.txt", "text/plain")) {
                upload.write("stack trace".getBytes());
            }
            VaadinTestSession.find(form, Button.class, b -> "Отправить".equals(b.getCaption())).click();
            // The form is closed after a successful send.
            assertNull(vaadin.find(SupportView.class, v -> true));
        } finally {
            // The settings are removed and the service stopped even when the send fails.
            sources.remove("support");
            service.stop();
        }
        // The service recorded exactly one case, carrying the admin's address, the text and the
        // attachment.
        assertEquals(1, service.getCases().size());
        Map<String, Object> request = service.getCases().get(0);
        assertEquals(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN).getEmail(), request.get("user_email"));
        assertTrue(((String) request.get("content")).contains("Процесс не стартует"));
        // Attachments come back as file paths, and the first must hold the bytes written in the
        // upload.
        assertEquals("stack trace", new String(Files.readAllBytes(new File(((List<String>) request.get("attachments")).get(0)).toPath())));
    }
}
