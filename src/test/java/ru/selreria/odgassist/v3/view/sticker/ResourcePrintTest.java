/*
 * Before each test, logs in an HTTP client as admin and creates a uniquely named resource group, a
 * position, a type and a lot through ResourceInstallationEditor. One test fetches the lot's code
 * image over HTTP and decodes it with ZXing. The others drive sticker and text-setting editors in
 * windows of a ResourceUi session, closed in a finally block. They then check what the services
 * stored and, for the sticker page, what the servlet renders. The tests share only the fields set
 * up here.
 */
package ru.selreria.odgassist.v3.view.sticker;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.sticker.ResourceSticker;
import ru.selreria.odgassist.model.sticker.StickerLine;
import ru.selreria.odgassist.model.sticker.StickerLinesSettings;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.HttpTestSupport;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport;
import ru.selreria.odgassist.v3.servlets_and_controllers.ResourceInstallationCodeServlet;
import ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets.ResourceStickerServlet;
import ru.selreria.odgassist.v3.view.resource_view.ResourceInstallationEditor;
import ru.selreria.odgassist.v3.view.resource_view.ResourceUi;
import ru.selreria.odgassist.v3.view.sticker.sticker_line.StickerLineBrowse;
import ru.selreria.odgassist.v3.view.sticker.sticker_line.StickerLinesSettingsEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The lot code image and the sticker page that the print buttons open.
 */
public class ResourcePrintTest extends ApplicationTestBase {

    @Autowired
    private TestRestTemplate restTemplate;

    /**
     * HTTP client logged in as admin, used for the servlet requests.
     */
    private HttpTestSupport admin;
    private DivGroup group;
    private ResourceInstallation lot;

    @Before
    public void createLot() {
        admin = new HttpTestSupport(restTemplate).login(ADMIN, ADMIN_PASSWORD);
        ResourceManagementService resources = DefaultService.getResourceManagementService();
        MasterUser adminUser = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        group = new DivGroup();
        group.setName("print " + UUID.randomUUID());
        group.setTags(DivGroupTagsEnum.LIMS_RESOURCE_GROUP.name());
        group.setResourceSupertype(ResourceSupertype.ANY);
        DefaultService.getDivisionGroupManagementService().save(group);
        ResourceStoragePosition position = new ResourceStoragePosition();
        position.setPositionName("Fridge 1");
        position.setDivGroup(group);
        resources.save(position);
        ResourceType type = new ResourceType();
        type.setName("Ethanol");
        type.setDivGroup(group);
        type.setResourceSupertype(ResourceSupertype.RAW_MATERIAL);
        type.setDimensions("ml");
        resources.save(type);
        // The lot is made through the editor rather than saved directly, with a UUID serial and
        // 1000 ml; the trailing arguments are left null or empty.
        ResourceInstallationEditor editor = new ResourceInstallationEditor();
        editor.setMasterUser(adminUser);
        lot = editor.addResourceInstallation(new Date(), "ml", 1000d, "maker", type.getName(), "S-" + UUID.randomUUID(),
                null, "", type, position, adminUser.getAccessedUser(), new ArrayList<>(), new ArrayList<>(), 0f, 0f,
                null, null, null, null);
    }

    @Test
    public void lotCodeImageDecodesToTheLotCode() throws Exception {
        ResponseEntity<byte[]> response = admin.exchange(HttpMethod.GET,
                ResourceInstallationCodeServlet.getPath(lot) + "png", null, byte[].class);
        assertEquals(200, response.getStatusCodeValue());
        String decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(response.getBody())))))).getText();
        // convertFromString turns the decoded text back into a lot, which must have the same id.
        assertEquals(lot.getId(), ResourceInstallation.convertFromString(decoded).getId());
    }

    /** The sticker editor as настройка.этикеток or the lot card opens it, in a window of an in-process UI. */
    private ResourceStickerEdit openEditor(ResourceUi ui, ResourceSticker sticker) {
        // The editor gets both the sticker and the lot, and is handed its window before the window
        // is added to the UI.
        ResourceStickerEdit edit = new ResourceStickerEdit(sticker, lot);
        Window window = new Window("Редактор", edit);
        edit.setWindow(window);
        ui.addWindow(window);
        return edit;
    }

    @Test
    public void stickerPageCarriesTheLotCode() {
        ResourceSticker sticker = new ResourceSticker();
        ResourceUi ui = ResourceUi.open(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN));
        // The finally block closes the UI even when a step fails, so the lock and current
        // instances do not carry over into later tests.
        try {
            ResourceStickerEdit edit = openEditor(ui, sticker);
            // Fields are found by caption, so their order in the editor is not relied on.
            ResourceUi.all(edit, TextField.class).stream().filter(f -> "Название".equals(f.getCaption())).findFirst().get()
                    .setValue("sticker " + UUID.randomUUID());
            ResourceUi.all(edit, TextField.class).stream().filter(f -> "Размер шрифта".equals(f.getCaption())).findFirst()
                    .get().setValue("14");
            // The check below expects this click to have stored the sticker, with its id set, and
            // its font size.
            ResourceUi.button(edit, "Обновить изображение").click();
        } finally {
            ui.close();
        }
        // Compared as a double within 1e-9: the 14 typed into the field must come back as 14.0.
        assertEquals(14.0, DefaultService.getResourceStickerService().findOneById(sticker.getId()).getFontSize(), 1e-9);
        String path = ResourceStickerServlet.getPath(sticker, lot);
        // Keeps the part from /dynamic/ on, so the request goes to the test server by a relative
        // path, and encodes | as %7C because URI.create rejects a raw |; a path ending in
        // /dynamic/x|y becomes /dynamic/x%7Cy.
        String url = "/dynamic/" + path.substring(path.indexOf("/dynamic/") + "/dynamic/".length()).replace("|", "%7C");
        ResponseEntity<String> response = admin.exchange(HttpMethod.GET, URI.create(url), null, String.class);
        assertEquals(200, response.getStatusCodeValue());
        assertTrue(response.getBody(), response.getBody().contains(lot.getCodeText()));
        // The font size is expected in the page CSS as 14.0px, the default text form of the
        // number.
        assertTrue(response.getBody(), response.getBody().contains("font-size: 14.0px"));
    }

    @Test
    public void stickerTextLinesAreStoredForTheGroup() {
        ResourceSticker sticker = new ResourceSticker();
        sticker.setName("sticker " + UUID.randomUUID());
        sticker.setDivGroup(group);
        // Saved first, with the group, so the editor works on a stored sticker.
        DefaultService.getResourceStickerService().save(sticker);
        ResourceUi ui = ResourceUi.open(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN));
        try {
            // Opens the editor with the lot set up above and clicks the button that updates the
            // line contents.
            ResourceUi.button(openEditor(ui, sticker), "Обновить содержимое строк").click();
        } finally {
            ui.close();
        }
        // The group is new for this test, so its first sticker is the one saved above.
        List<StickerLine> lines = DefaultService.getResourceStickerService().findAllByDivGroup(group).get(0).getLines();
        assertFalse(lines.isEmpty());
        // Every line must have an id, that is, the lines were saved and not just built.
        assertTrue(lines.stream().allMatch(line -> line.getId() != null));
    }

    /** A new text setting (no group, no type) made in "Настройка текста этикеток" is saved with the line added in it. */
    @Test
    public void newTextSettingIsSavedWithItsLine() {
        StickerLinesSettings settings = new StickerLinesSettings();
        ResourceUi ui = ResourceUi.open(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN));
        try {
            StickerLinesSettingsEdit edit = new StickerLinesSettingsEdit(settings);
            Window window = new Window("Редактор", edit);
            edit.setWindow(window);
            ui.addWindow(window);
            // The first text field of the editor takes the setting's name.
            ResourceUi.all(edit, TextField.class).get(0).setValue("lines " + UUID.randomUUID());
            ResourceUi.button(edit, "Добавить").click();
            // Adding opens a separate window for the new line, the last one on the UI.
            Window lineWindow = ui.lastWindow();
            ResourceUi.all(lineWindow, TextField.class).stream().filter(f -> "Название".equals(f.getCaption())).findFirst()
                    .get().setValue("Expires");
            ResourceUi.button(lineWindow, "Сохранить").click();
            // The line window is saved before the setting, so the setting is stored with the line.
            ResourceUi.button(edit, "Сохранить").click();
        } finally {
            ui.close();
        }
        assertEquals("Expires", DefaultService.getResourceStickerService().findAllStickerLinesSettings().stream()
                .filter(s -> settings.getId().equals(s.getId())).findFirst().get().getLines().get(0).getName());
    }

    /** The sticker editor of настройка.этикеток (no lot, so no group) keeps to one text setting without a group. */
    @Test
    public void stickerEditorWithoutGroupReusesItsTextSetting() {
        ResourceSticker sticker = new ResourceSticker();
        sticker.setName("sticker " + UUID.randomUUID());
        DefaultService.getResourceStickerService().save(sticker);
        ResourceUi ui = ResourceUi.open(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN));
        try {
            ui.addWindow(new Window("Редактор", new ResourceStickerEdit(sticker)));
            // The count is taken after the first editor is open, so any setting it creates is
            // included; the second editor must add none.
            int settings = DefaultService.getResourceStickerService().findAllStickerLinesSettings().size();
            ui.addWindow(new Window("Редактор", new ResourceStickerEdit(sticker)));
            assertEquals(settings, DefaultService.getResourceStickerService().findAllStickerLinesSettings().size());
        } finally {
            ui.close();
        }
    }

    /** A line of a text setting is moved up with "Вверх". */
    @Test
    public void lineOfATextSettingIsMovedUp() {
        StickerLine expires = new StickerLine();
        expires.setName("Expires");
        StickerLine batch = new StickerLine();
        batch.setName("Batch");
        StickerLinesSettings settings = new StickerLinesSettings();
        // The lines are only put in the unsaved setting, Expires first, then Batch.
        settings.getLines().addAll(Arrays.asList(expires, batch));
        ResourceUi ui = ResourceUi.open(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN));
        try {
            StickerLineBrowse browse = new StickerLineBrowse(settings);
            ui.setContent(browse);
            // Batch, the second line, is selected before clicking Вверх.
            EditorUiSupport.clickGridItem(browse.getGrid(), batch);
            ResourceUi.button(browse, "Вверх").click();
            // Grid items are the line objects themselves, so after the move the order must be
            // Batch, Expires.
            assertEquals(Arrays.asList(batch, expires), new ArrayList<>(browse.getGrid().getContainerDataSource().getItemIds()));
        } finally {
            ui.close();
        }
    }
}
