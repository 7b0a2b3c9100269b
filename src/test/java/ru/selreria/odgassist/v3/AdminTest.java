/*
 * UI-level tests of the administrator screens. Each opens a VaadinTestSession as ADMIN, clicks
 * through a view and then checks the result in the services, in a new user's menu or through an
 * HTTP login. Names are made unique with System.nanoTime, so runs and tests do not collide on
 * stored users, roles and groups. Menu checks use a fresh session per user through menuOf, so the
 * menu reflects the settings saved before it. Login checks post the form to /login and read only
 * the redirect Location.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Upload;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.odg_components.RoleCleanerViewForAdmin;
import ru.selreria.odgassist.model.MenuGroupProperty;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.ui.StarterType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.DelegateDivisionTaskWindow;
import ru.selreria.odgassist.v3.view.administrator.AddUsersFromXlsController;
import ru.selreria.odgassist.v3.view.administrator.AddUsersFromXlsWindow;
import ru.selreria.odgassist.v3.view.administrator.MasterUserView;
import ru.selreria.odgassist.v3.view.administrator.MenuGroupPropertyView;
import ru.selreria.odgassist.v3.view.administrator.ProcessStarterViewAdministration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The superuser's work from the control panel: users, role-based menu cleaning,
 * menu groups and quick-start settings.
 */
public class AdminTest extends ApplicationTestBase {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private TestRestTemplate restTemplate;

    /**
     * Appends System.nanoTime, so each call gives a distinct name.
     */
    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Posts the login form as URL-encoded fields; the tests judge the result only by the redirect
     * Location, ending in / when let in and /login?error when refused.
     */
    private ResponseEntity<String> postLogin(String user, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", user);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return restTemplate.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }

    /** Clicks the menu item with the caption of the key and returns the tab that it opened. */
    private static Component openMenu(VaadinTestSession vaadin, String key) {
        ((MainView) vaadin.getUi().getContent()).clickOnItemId(I18nSupport.i18n_str(key));
        // The first TabSheet in the session is taken as the main tab area, and its selected tab is
        // what the click opened.
        return vaadin.find(TabSheet.class, t -> true).getSelectedTab();
    }

    private static <T extends Component> T find(Component root, Class<T> type, String caption) {
        // Matches the caption exactly; assertNotNull names the caption, so a missing control fails
        // with that text.
        T found = VaadinTestSession.find(root, type, c -> caption.equals(c.getCaption()));
        assertNotNull(caption, found);
        return found;
    }

    private static Set<String> menuOf(ApplicationContext context, String nick) {
        // The session closes on return, and item ids are turned into strings, so menu entries are
        // compared by caption.
        try (VaadinTestSession vaadin = new VaadinTestSession(context, nick)) {
            Tree tree = vaadin.find(Tree.class, t -> true);
            return tree.getItemIds().stream().map(Object::toString).collect(Collectors.toSet());
        }
    }

    @Test
    public void adminCreatesAUserWithARoleAndBlocksAnother() {
        MasterUserRole role = VaadinTestSession.createRole(unique("role"), null);
        String blockedNick = unique("blocked");
        // A second user exists before the view opens, so it shows up in the grid to be blocked.
        VaadinTestSession.createUser(blockedNick, "secret1", null);
        String nick = unique("created");
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            MasterUserView view = (MasterUserView) openMenu(vaadin, "users");
            find(view, Button.class, "Добавить").click();
            // Fields are found by component id, not caption, with the ids spelled exactly as the
            // view sets them.
            VaadinTestSession.find(view, TextField.class, f -> "nickName".equals(f.getId())).setValue(nick);
            VaadinTestSession.find(view, TextField.class, f -> "masterUSerEmail".equals(f.getId())).setValue(nick + "@test.example");
            VaadinTestSession.find(view, TextField.class, f -> "masterUserPass".equals(f.getId())).setValue("secret1");
            find(view, ComboBox.class, "Роль").setValue(role);
            VaadinTestSession.find(view, Button.class, b -> "saveMasterUser".equals(b.getId())).click();
            MasterUser created = DefaultService.getMasterUserManagementService().getMasterUser(nick);
            assertNotNull(created);
            // The saved user must carry the chosen role and a field user created along with it.
            assertEquals(role, created.getRole());
            assertNotNull(created.getAccessedUser());
            // the role given in the form holds the user's field user (tasks of blocks assigned by role reach it)
            assertTrue(DefaultService.getFieldUserManagementService().getAllRoles().stream().filter(r -> role.getName().equals(r.getName()))
                    .findFirst().get().getUsers().contains(created.getAccessedUser()));

            Grid users = VaadinTestSession.find(view, Grid.class, g -> "masterUserGrid".equals(g.getId()));
            // The row to block is picked from the grid's own item ids by nick, because clickRow
            // needs the item object.
            Object blocked = users.getContainerDataSource().getItemIds().stream()
                    .filter(mu -> blockedNick.equals(((MasterUser) mu).getNickName())).findFirst().orElse(null);
            VaadinTestSession.clickRow(users, blocked);
            find(view, Button.class, "Заблокировать").click();
            // Blocking opens the delegation window; closing it without choosing a delegate still
            // leaves the block in place, as the next assert checks.
            DelegateDivisionTaskWindow delegation = vaadin.find(DelegateDivisionTaskWindow.class, w -> true);
            assertNotNull("blocking asks for a long-term delegate first", delegation);
            delegation.close();
            assertTrue(DefaultService.getMasterUserManagementService().getMasterUser(blockedNick).isBlocked());
        }
        // Logins are checked after the session is closed: with the same password, the created user
        // is let in and the blocked one is refused.
        assertTrue(postLogin(nick, "secret1").getHeaders().getLocation().toString().endsWith("/"));
        assertTrue(postLogin(blockedNick, "secret1").getHeaders().getLocation().toString().endsWith("/login?error"));
    }

    /** A user imported from a list is created with no password that anyone knows. */
    @Test
    public void userImportedFromAListHasNoKnownPassword() throws Exception {
        // The unique part leads the full name, so the nick generated from it differs between runs.
        String fullName = unique("Импортов") + " Пётр Ильич";
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            MasterUserView view = (MasterUserView) openMenu(vaadin, "users");
            find(view, Button.class, "Добавить списком").click();
            Upload upload = VaadinTestSession.find(vaadin.find(AddUsersFromXlsWindow.class, w -> true), Upload.class, u -> true);
            // The workbook is written straight into the receiver's stream, the place Upload would
            // stream the file to.
            try (OutputStream out = upload.getReceiver().receiveUpload("users.xlsx", "application/octet-stream");
                 XSSFWorkbook workbook = new XSSFWorkbook()) {
                XSSFSheet sheet = workbook.createSheet();
                // A header row and one user row with an empty main_role column.
                String[][] rows = {{"fullname", "e-mail", "main_role"}, {fullName, "imported@test.example", ""}};
                for (int i = 0; i < rows.length; i++) {
                    XSSFRow row = sheet.createRow(i);
                    for (int j = 0; j < rows[i].length; j++) {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
                workbook.write(out);
            }
            // Upload listeners are called by hand with a zero-length event, since no upload
            // request runs here.
            Upload.SucceededEvent done = new Upload.SucceededEvent(upload, "users.xlsx", "application/octet-stream", 0);
            for (Object listener : upload.getListeners(Upload.SucceededEvent.class)) {
                ((Upload.SucceededListener) listener).uploadSucceeded(done);
            }
        }
        // The nick is derived with the same generator the import uses, so the lookup finds the
        // imported user.
        String nick = AddUsersFromXlsController.generateNick(fullName);
        assertNotNull(DefaultService.getMasterUserManagementService().getMasterUser(nick));
        // The login with 0000 must fail, a check that the import did not set that simple fixed
        // password.
        assertTrue(postLogin(nick, "0000").getHeaders().getLocation().toString().endsWith("/login?error"));
    }

    /** A new user whose login another user already has is refused and not created. */
    @Test
    public void newUserWithALoginThatIsTakenIsRefused() {
        String nick = unique("taken");
        // The nick is taken before the form is filled, and the form gets a different e-mail, so
        // only the login clashes.
        VaadinTestSession.createUser(nick, "secret1", null);
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            MasterUserView view = (MasterUserView) openMenu(vaadin, "users");
            find(view, Button.class, "Добавить").click();
            VaadinTestSession.find(view, TextField.class, f -> "nickName".equals(f.getId())).setValue(nick);
            VaadinTestSession.find(view, TextField.class, f -> "masterUSerEmail".equals(f.getId())).setValue(unique("other") + "@test.example");
            VaadinTestSession.find(view, TextField.class, f -> "masterUserPass".equals(f.getId())).setValue("secret1");
            VaadinTestSession.find(view, Button.class, b -> "saveMasterUser".equals(b.getId())).click();
            // The recorded notifications are put in the failure message, to show what the view
            // reported instead.
            assertTrue(vaadin.notifications().toString(),
                    vaadin.notifications().stream().anyMatch(n -> n.contains("Пользователь с таким логином уже существует")));
        }
        // Exactly one master user and one field user with the nick remain, so the refused save
        // left no extra record behind.
        assertEquals(1, DefaultService.getMasterUserManagementService().getMasterUsers().stream().filter(u -> nick.equals(u.getNickName())).count());
        assertEquals(1, DefaultService.getFieldUserManagementService().getUsers().stream().filter(u -> nick.equals(u.getName())).count());
    }

    @Test
    public void roleCleanerLimitsTheMenuOfTheRolesUsers() {
        String roleName = unique("cleaned");
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            RoleCleanerViewForAdmin view = (RoleCleanerViewForAdmin) openMenu(vaadin, "настроика.ролеи");
            VaadinTestSession.find(view, TextField.class, f -> "textRole".equals(f.getId())).setValue(roleName);
            find(view, Button.class, "Добавить").click();
            // The new role is taken from the view's grid, which must list it right after Добавить.
            Grid roles = VaadinTestSession.find(view, Grid.class, g -> "registerGridRoleCleanerViewForAdmin_Id".equals(g.getId()));
            Object role = roles.getContainerDataSource().getItemIds().stream()
                    .filter(r -> roleName.equals(((MasterUserRole) r).getName())).findFirst().orElse(null);
            assertNotNull(role);
            VaadinTestSession.clickRow(roles, role);
            // For each label, the Название text field takes the caption and the button captioned
            // Название adds it; both controls share the caption, and find tells them apart by
            // type.
            for (String label : Arrays.asList("my.tasks", "process.start")) {
                find(view, TextField.class, "Название").setValue(I18nSupport.i18n_str(label));
                find(view, Button.class, "Название").click();
            }
            find(view, Button.class, "Сохранить").click();
        }
        // The role is read from the service after the session, so the user is created with the
        // stored role.
        MasterUserRole role = DefaultService.getMasterUserManagementService().getMasterUserRoles().stream()
                .filter(r -> roleName.equals(r.getName())).findFirst().orElse(null);
        String nick = unique("cleaned_user");
        VaadinTestSession.createUser(nick, "secret1", role);
        // Read from the new user's own session, so the stored cleaner is applied to that menu.
        Set<String> menu = menuOf(context, nick);
        // folders of menu groups are added to every menu
        menu.removeAll(DefaultService.getViewService().findAllMenuProperty().stream().map(MenuGroupProperty::getName).collect(Collectors.toSet()));
        // A new user has no tasks, so the My tasks entry ends in ": 0". Only the accepted labels
        // remain, and the process list and the control panel are cut.
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList(I18nSupport.i18n_str("process.start"), I18nSupport.i18n_str("my.tasks") + ": 0")));
        assertFalse(menu.contains(I18nSupport.i18n_str("process.list")));
        assertFalse(menu.contains(I18nSupport.i18n_str("control_panel")));
    }

    @Test
    public void menuGroupGathersItsItemsIntoAFolder() {
        // Unique, so the folder and its deletion below touch only this test's group.
        String group = unique("Reports");
        String analysis = I18nSupport.i18n_str("аналитика");
        String analysisSetUp = I18nSupport.i18n_str("параметры.аналитики");
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            MenuGroupPropertyView view = (MenuGroupPropertyView) openMenu(vaadin, "настроика.групп.меню");
            find(view, Button.class, "Добавить").click();
            find(view, TextField.class, "Имя группы").setValue(group);
            // Each subgroup name is typed in and added with the Подгруппу button before the group
            // is saved.
            for (String item : Arrays.asList(analysis, analysisSetUp)) {
                find(view, TextField.class, "Имя подгруппы").setValue(item);
                find(view, Button.class, "Подгруппу").click();
            }
            find(view, Button.class, "Сохранить").click();
        }
        // The stored group is looked up by name, to confirm the save reached the service.
        MenuGroupProperty saved = DefaultService.getViewService().findAllMenuProperty().stream()
                .filter(g -> group.equals(g.getName())).findFirst().orElse(null);
        assertNotNull(saved);
        // A second session builds a fresh menu in which the group must appear.
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            Tree tree = vaadin.find(Tree.class, t -> true);
            // The folder must hold exactly the two items, compared as sets so their order does not
            // matter.
            assertEquals(new HashSet<>(Arrays.asList(analysis, analysisSetUp)),
                    tree.getChildren(group).stream().map(Object::toString).collect(Collectors.toSet()));

            // The group is then removed through the same view, and the last assert checks that the
            // delete reached the store.
            MenuGroupPropertyView view = (MenuGroupPropertyView) openMenu(vaadin, "настроика.групп.меню");
            Grid groups = VaadinTestSession.find(view, Grid.class, g -> "Список групп меню".equals(g.getCaption()));
            VaadinTestSession.clickRow(groups, groups.getContainerDataSource().getItemIds().stream()
                    .filter(g -> group.equals(((MenuGroupProperty) g).getName())).findFirst().get());
            find(view, Button.class, "Удалить").click();
        }
        assertTrue(DefaultService.getViewService().findAllMenuProperty().stream().noneMatch(g -> group.equals(g.getName())));
    }

    @Test
    public void quickStartSettingShowsToTheRolesUsers() {
        MasterUserRole role = VaadinTestSession.createRole(unique("starter_role"), null);
        String caption = unique("Start ");
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            ProcessStarterViewAdministration view = (ProcessStarterViewAdministration) openMenu(vaadin, "настроики.быстрого.запуска.процессов");
            find(view, Button.class, "Добавить").click();
            find(view, TextField.class, "Заголовок").setValue(caption);
            // The setting is typed as a process starter and bound to the role, which limits who
            // sees its caption.
            find(view, ComboBox.class, "Тип элемента").setValue(StarterType.PROCESS_STARTER);
            find(view, ComboBox.class, "Роль пользователя").setValue(role);
            find(view, Button.class, "Сохранить").click();
        }
        String nick = unique("starter_user");
        VaadinTestSession.createUser(nick, "secret1", role);
        // A user of the role sees the caption among the menu items, while a user of another role,
        // checked next, does not.
        assertTrue(menuOf(context, nick).contains(caption));
        String other = unique("other_user");
        VaadinTestSession.createUser(other, "secret1", VaadinTestSession.createRole(unique("other_role"), null));
        assertTrue(!menuOf(context, other).contains(caption));
    }
}
