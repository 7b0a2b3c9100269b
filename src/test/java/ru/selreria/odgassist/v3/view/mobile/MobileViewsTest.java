/*
 * Tests the mobile views, each inside a fresh MobileUi opened as admin before each test and closed
 * after it. Every view is registered under its name, with TargetView standing in for the views it
 * moves to, and is driven through the navigator, button clicks and field values. Assertions read
 * the recorded navigation names, notifications, session attributes and components found in the
 * view tree. Lots come from newLot, and the task test reopens the session as a new user. The
 * settings test instead calls the QR generator directly and decodes the PNG it writes with ZXing.
 */
package ru.selreria.odgassist.v3.view.mobile;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.PlainTestUI;
import ru.selreria.odgassist.v3.ProcessTestSupport;
import ru.selreria.odgassist.v3.view.administrator.SettingsAndQrView;
import ru.selreria.odgassist.v3.view.mobile.installations.ResourceInstallationInfoCardMobile;
import ru.selreria.odgassist.v3.view.mobile.operations.ResourcesMobileViewOp;
import ru.selreria.odgassist.v3.view.mobile.primary_views.MobileView;
import ru.selreria.odgassist.v3.view.mobile_view.FillingView;
import ru.selreria.odgassist.v3.view.mobile_view.UIMobileView;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;
import ru.selreria.odgassist.v3.view.resource_view.ResourceInstallationInfoCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J-MOB-*: the mobile views, entered through a navigator in an in-process Vaadin session of admin.
 */
public class MobileViewsTest extends ApplicationTestBase {

    @Autowired
    private ApplicationContext applicationContext;

    private MobileUi mobileUi;

    /** Stands for the views the mobile views navigate to. */
    public static class TargetView extends VerticalLayout implements View {
        @Override
        public void enter(ViewChangeListener.ViewChangeEvent event) {
        }
    }

    @Before
    public void openUi() {
        mobileUi = new MobileUi(ADMIN);
    }

    @After
    public void closeUi() {
        mobileUi.close();
    }

    private static Button button(com.vaadin.ui.Component root, String caption) {
        // First button with exactly this caption; get throws NoSuchElementException when there is
        // none.
        return MobileUi.findAll(root, Button.class).stream().filter(b -> caption.equals(b.getCaption())).findFirst().get();
    }

    private ResourceInstallation newLot() {
        // nanoTime makes the group, type, position and serial names unique for each call.
        String name = "mob" + System.nanoTime();
        DivGroup divGroup = new DivGroup();
        divGroup.setName(name);
        DefaultService.getDivisionGroupManagementService().save(divGroup);
        ResourceType resourceType = new ResourceType();
        resourceType.setName(name);
        resourceType.setDivGroup(divGroup);
        resourceType.setResourceSupertype(ResourceSupertype.RAW_MATERIAL);
        DefaultService.getResourceManagementService().save(resourceType);
        ResourceStoragePosition position = new ResourceStoragePosition();
        position.setPositionName(name);
        position.setDivGroup(divGroup);
        DefaultService.getResourceManagementService().save(position);
        ResourceInstallation lot = new ResourceInstallation();
        lot.setSerialNumber(name);
        lot.setResourceType(resourceType);
        lot.setResourceStoragePosition(position);
        lot.setDivGroup(divGroup);
        lot.setCurrentValue(100.0);
        lot.setInstallationDate(new Date());
        // The actuality date is set one month after now, so a lot saved on the 10th of one month
        // gets the 10th of the next.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        lot.setActualityDate(calendar.getTime());
        DefaultService.getResourceManagementService().save(lot);
        return lot;
    }

    @Test
    public void mobileHomeOffersSixButtonsAndReturnsToPcMode() {
        MobileView mobileView = new MobileView();
        mobileUi.view(MobileView.NAME, mobileView).view("", new TargetView()).view("ResourceBoardView", new TargetView());
        // Entering, leaving and re-entering the view runs its enter twice, so the count of six
        // below also shows that the second entry added no buttons.
        mobileUi.ui.getNavigator().navigateTo(MobileView.NAME);
        mobileUi.ui.getNavigator().navigateTo("");
        mobileUi.ui.getNavigator().navigateTo(MobileView.NAME);

        List<String> captions = MobileUi.findAll(mobileView, Button.class).stream().map(Button::getCaption).collect(Collectors.toList());
        assertEquals(6, captions.size());
        assertTrue(captions.contains("Перейти к ресурсам"));

        // Cleared so that the size check counts only the navigation the click causes.
        mobileUi.navigations.clear();
        button(mobileView, "Перейти к ресурсам").click();
        assertEquals(1, mobileUi.navigations.size());
        // Goes back to the home view, which the previous click left.
        mobileUi.ui.getNavigator().navigateTo(MobileView.NAME);
        mobileUi.navigations.clear();
        button(mobileView, "Перейти к режиму ПК").click();
        // The empty name is the one registered with a TargetView above.
        assertEquals("", mobileUi.navigations.get(0));
        assertEquals(1, mobileUi.navigations.size());
    }

    /** The mobile task view (its design) lists the user's open task; a click on it opens the filling view. */
    @Test
    public void mobileTaskViewListsTheOpenTaskAndOpensIt() {
        String name = "mobtask" + System.nanoTime();
        MasterUser user = ProcessTestSupport.newMasterUser(name);
        Division block = ProcessTestSupport.newDivision(name, 1);
        DefaultService.getProcessManagementService().startNewProcess(ProcessTestSupport.newTemplate(name, user.getAccessedUser(), block), name, user);
        // Waits until the started process has opened a task in the block for the user.
        DivisionTask task = ProcessTestSupport.awaitOpenTask(user.getAccessedUser(), block);
        // The admin session is closed first, releasing its lock and clearing the current
        // instances, so the new user's session can become current.
        mobileUi.close();
        mobileUi = new MobileUi(name);

        UIMobileView view = new UIMobileView(applicationContext);
        mobileUi.view(UIMobileView.NAME, view).view(FillingView.NAME, new TargetView());
        mobileUi.ui.getNavigator().navigateTo(UIMobileView.NAME);
        Grid taskGrid = MobileUi.findAll(view, Grid.class).get(0);
        // The grid must list exactly the one task, compared by the ids of its DivisionTask items.
        assertEquals(Collections.singletonList(task.getId()), taskGrid.getContainerDataSource().getItemIds().stream()
                .map(item -> ((DivisionTask) item).getId()).collect(Collectors.toList()));

        // Clicks the first row as the user would.
        PlainTestUI.clickItem(taskGrid, taskGrid.getContainerDataSource().getIdByIndex(0), false);
        assertEquals(FillingView.NAME, mobileUi.navigations.get(mobileUi.navigations.size() - 1));
        // The view must also leave the clicked task's id in the session under currentTaskId.
        assertEquals(task.getId(), mobileUi.session.getAttribute(UIMobileView.currentTaskId));
    }

    @Test
    public void resourceOperationByScannedCode() {
        ResourceInstallation lot = newLot();
        ResourcesMobileViewOp view = new ResourcesMobileViewOp(applicationContext);
        mobileUi.view(ResourcesMobileViewOp.NAME, view);
        mobileUi.ui.getNavigator().navigateTo(ResourcesMobileViewOp.NAME);
        // The code field is picked by its caption among the view's text fields.
        TextField field = MobileUi.findAll(view, TextField.class).stream()
                .filter(f -> "Быстрый переход".equals(f.getCaption())).findFirst().get();

        // A code of the same form but with an id no lot is expected to have, which must end in a
        // not-found notification.
        field.setValue("r_i_999999999");
        button(view, "Перейти").click();
        assertEquals("Не найдена установка ресурса", lastNotification());

        mobileUi.navigations.clear();
        // The same form with the real lot id must lead to a navigation.
        field.setValue("r_i_" + lot.getId());
        button(view, "Перейти").click();
        assertEquals("ResourceOperationMobileViewdata", mobileUi.navigations.get(0));
    }

    private String lastNotification() {
        List<Notification> notifications = mobileUi.notifications();
        // Caption of the most recent notification; with none shown, get(-1) throws
        // IndexOutOfBoundsException.
        return notifications.get(notifications.size() - 1).getCaption();
    }

    @Test
    public void lotCardOpensFromItsUrl() {
        ResourceInstallation lot = newLot();
        ResourceInstallationInfoCardMobile card = new ResourceInstallationInfoCardMobile();
        mobileUi.view(ResourceInstallationInfoCardMobile.NAME, card);
        // The lot id is passed as the navigation parameter after the slash, so lot 42 is opened as
        // NAME + "/" + 42.
        mobileUi.ui.getNavigator().navigateTo(ResourceInstallationInfoCardMobile.NAME + "/" + lot.getId());
        ResourceInstallationInfoCard infoCard = MobileUi.findAll(card, ResourceInstallationInfoCard.class).get(0);
        // The inner card keeps its installation in a private field, which is read by reflection to
        // check the id.
        assertEquals(lot.getId(), ((ResourceInstallation) ReflectionTestUtils.getField(infoCard, "resourceInstallation")).getId());
        // button already throws when the caption is missing, so this asserts that the button is
        // present.
        assertNotNull(button(card, "В главное меню"));
    }

    @Test
    public void resourceBoardIsShownOnceOnReentry() {
        ResourceBoardView boardView = new ResourceBoardView();
        mobileUi.view(ResourceBoardView.NAME, boardView).view("", new TargetView());
        // Enter, leave, enter: the board must appear once, so the second entry must not add a
        // second MainResourceBoard.
        mobileUi.ui.getNavigator().navigateTo(ResourceBoardView.NAME);
        mobileUi.ui.getNavigator().navigateTo("");
        mobileUi.ui.getNavigator().navigateTo(ResourceBoardView.NAME);
        assertEquals(1, MobileUi.findAll(boardView, MainResourceBoard.class).size());
    }

    @Test
    public void settingsQrEncodesTheFtpSettings() throws Exception {
        SettingsAndQrView view = new SettingsAndQrView();
        // generationOfQR returns a file name, which is used below to find the written PNG under
        // /srv/ftp.
        String file = view.generationOfQR("/sdcard/odg", "5000", "5001", "jab", "jabhost", "ju", "jp", "peer",
                "ftp.example", "22", "fu", "fp", "/psp_sync", "/local", false, "", "", true, true, false, false,
                false, false, false, "rmq", "ru", "rp");
        byte[] png = Files.readAllBytes(Paths.get("/srv/ftp/" + file + ".png"));
        // Decodes the PNG with ZXing and checks that the text carries the FTP server and directory
        // passed in, as semicolon-separated entries.
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))))).getText();
        assertTrue(text, text.contains(";FTP_SERVER;String;ftp.example;"));
        assertTrue(text, text.contains(";FTP_DIR;String;/psp_sync;"));
        // The image is removed once the assertions pass.
        Files.delete(Paths.get("/srv/ftp/" + file + ".png"));
    }
}
