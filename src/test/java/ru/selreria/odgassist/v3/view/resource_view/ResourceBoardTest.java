/*
 * Exercises the resource board and its windows on a LIMS resource group created afresh for each
 * test. The @Before method opens a ResourceUi for the ADMIN master user and saves the group;
 * @After closes that UI. Helpers create storage positions, types and lots directly, then tests
 * open the board, pick the group through its picker button, drive grids, buttons and the windows
 * the UI gains, and check stored state through ResourceManagementService. Windows are reached with
 * ui.lastWindow() and components by id or caption through ResourceUi, so a renamed id or caption
 * makes a lookup fail.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.CalibrationType;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypesSettingsImpl;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeCalibrationSettings;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.model.resource.expiration.ExpirationTypeEnum;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The resource board as the menu item `управление.ресурсами` builds it, on a
 * group of its own.
 */
public class ResourceBoardTest extends ApplicationTestBase {

    /**
     * The UI, the admin, the group and the service are set anew before each test and used by all
     * helpers.
     */
    private ResourceUi ui;
    private MasterUser admin;
    private DivGroup group;
    private ResourceManagementService resources;

    @Before
    public void openUi() {
        resources = DefaultService.getResourceManagementService();
        // The admin is loaded by the ADMIN nickname and the UI is opened for that user.
        admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        ui = ResourceUi.open(admin);
        // made as basic.hierarchy makes a group (no supertype chosen)
        group = new DivGroup("lims " + UUID.randomUUID(), "", null);
        // The tag is set before the group is saved; openBoard later finds this group's picker
        // button by id.
        group.setTags(DivGroupTagsEnum.LIMS_RESOURCE_GROUP.name());
        DefaultService.getDivisionGroupManagementService().save(group);
    }

    @After
    public void closeUi() {
        // Closes the UI opened in openUi, after each test.
        ui.close();
    }

    private ResourceStoragePosition position(String name) {
        // The position belongs to the test's own group, so it shows only on that group's board.
        ResourceStoragePosition position = new ResourceStoragePosition();
        position.setPositionName(name);
        position.setDivGroup(group);
        resources.save(position);
        return position;
    }

    private ResourceType type(String name) {
        // Each type is a RAW_MATERIAL measured in ml and belongs to the test's group.
        ResourceType type = new ResourceType();
        type.setName(name);
        type.setDivGroup(group);
        type.setResourceSupertype(ResourceSupertype.RAW_MATERIAL);
        type.setDimensions("ml");
        resources.save(type);
        return type;
    }

    private ResourceInstallation lot(ResourceType type, ResourceStoragePosition position, double value, Date expiry) {
        // The lot is created through ResourceInstallationEditor with the admin set on it, rather
        // than saved straight through the service.
        ResourceInstallationEditor editor = new ResourceInstallationEditor();
        editor.setMasterUser(admin);
        // The serial gets a random UUID so lots never share one; the type name is passed as the
        // lot name and expiry may be null, as firstOperationCountsTheDaysToExpiryFromTheOpening
        // passes.
        return editor.addResourceInstallation(new Date(), "ml", value, "maker", type.getName(), "S-" + UUID.randomUUID(),
                expiry, "", type, position, admin.getAccessedUser(), new ArrayList<>(), new ArrayList<>(), 0f, 0f,
                null, null, null, null);
    }

    /**
     * A date the given number of days from now at the same time of day; negative values give past
     * dates, so days(-1) is yesterday.
     */
    private static Date days(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private MainResourceBoard openBoard() {
        // The board is built with the application context and attached to the UI before the group
        // is picked.
        MainResourceBoard board = new MainResourceBoard(DefaultService.getApplicationContext());
        ui.setContent(board);
        // get() throws if the picker shows no button for the test's group.
        GroupPicker.ButtonWrapper button = ResourceUi.all(board, GroupPicker.ButtonWrapper.class).stream()
                .filter(b -> b.getDivGroup().getId().equals(group.getId())).findFirst().get();
        button.click();
        return board;
    }

    /**
     * The item ids are copied into a new list, so later changes to the grid's container do not
     * alter it; the cast is unchecked, so T must match the grid's item type.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> rows(com.vaadin.ui.Grid grid) {
        return new ArrayList<>((java.util.Collection<T>) grid.getContainerDataSource().getItemIds());
    }

    @Test
    public void boardShowsTheGroupAndFiltersLotsByType() {
        ResourceStoragePosition fridge = position("Fridge 1");
        ResourceType ethanol = type("Ethanol");
        ResourceType buffer = type("Buffer");
        ResourceInstallation ethanolLot = lot(ethanol, fridge, 1000, days(30));
        lot(buffer, fridge, 500, days(30));

        MainResourceBoard board = openBoard();

        // With no filter set the board lists the only position, both types and both lots.
        assertEquals(fridge, rows(board.resourceStoragePositionGrid).get(0));
        assertTrue(rows(board.resourceTypeGrid).containsAll(java.util.Arrays.asList(ethanol, buffer)));
        assertEquals(2, rows(board.resourceInstallationGrid).size());

        // Selecting a type narrows the lot grid to that type's lots: here 2 lots become 1.
        board.resourceTypeGrid.select(ethanol);
        List<ResourceInstallation> lots = rows(board.resourceInstallationGrid);
        assertEquals(1, lots.size());
        assertEquals(ethanolLot.getId(), lots.get(0).getId());
    }

    @Test
    public void storagePositionIsAddedRenamedAndHidden() {
        MainResourceBoard board = openBoard();
        board.addStoragePositionButton.click();
        Window window = ui.lastWindow();
        TextField name = ResourceUi.find(window, "storagePositionNameChange");
        // "  Fridge   7 " is entered so the assertion below can check the name is trimmed and its
        // inner spaces collapsed to "Fridge 7".
        name.setValue("  Fridge   7 ");
        ResourceUi.<Button>find(window, "saveButton").click();

        List<ResourceStoragePosition> positions = rows(board.resourceStoragePositionGrid);
        assertEquals(1, positions.size());
        ResourceStoragePosition fridge = positions.get(0);
        assertEquals("Fridge 7", fridge.getPositionName());

        // The rename goes straight through StoragePositionEditor and is checked in the store, not
        // on the board.
        new StoragePositionEditor(admin).editStoragePosition(fridge, "Fridge 8");
        assertEquals("Fridge 8", resources.getResourceStoragePosition(fridge.getId()).getPositionName());

        board.resourceStoragePositionGrid.select(fridge);
        board.hideResourcePosition.click();
        // Hiding asks for confirmation, accepted with "Да"; afterwards the position is gone from
        // the grid and from the group's stored positions.
        ResourceUi.button(ui.lastWindow(), "Да").click();
        assertTrue(rows(board.resourceStoragePositionGrid).isEmpty());
        assertFalse(resources.getResourceStoragePositions(group).contains(fridge));
    }

    @Test
    public void resourceTypeIsCreatedThroughTheWindow() {
        MainResourceBoard board = openBoard();
        board.addResourceTypeButton.click();
        Window window = ui.lastWindow();
        ResourceUi.<TextField>find(window, "resourceTypeNameChangeForRes").setValue("Ethanol 96%");
        ResourceUi.<ComboBox>find(window, "resourceSupertype").setValue(ResourceSupertype.RAW_MATERIAL);
        ResourceUi.<TextField>find(window, "dimensions").setValue("ml");
        ResourceUi.<TextField>find(window, "irreducibleBalance").setValue("0");
        // Only the first field captioned "Дни" is filled, with 30.
        List<TextField> days = ResourceUi.all(window, TextField.class).stream()
                .filter(f -> "Дни".equals(f.getCaption())).collect(Collectors.toList());
        days.get(0).setValue("30");
        ResourceUi.<Button>find(window, "saveButtonForRes").click();

        List<ResourceType> types = resources.getResourceTypes(group);
        assertEquals(1, types.size());
        assertEquals("Ethanol 96%", types.get(0).getName());
        // The shelf life is stored in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000, larger
        // than Integer.MAX_VALUE, so the 30L literal keeps the product in long arithmetic.
        assertEquals(30L * 24 * 3600 * 1000, types.get(0).getShelfLife());
        assertTrue(rows(board.resourceTypeGrid).contains(types.get(0)));
    }

    /** The change window of a raw material shows the type's stored purity, and its save keeps it. */
    @Test
    public void changeWindowKeepsThePurityOfTheType() {
        // The purity is saved first, then the type is saved again with it set.
        Purity purity = new Purity();
        purity.setName("99.9% " + UUID.randomUUID());
        resources.save(purity);
        ResourceType ethanol = type("Ethanol");
        ethanol.setPurity(purity);
        resources.save(ethanol);
        MainResourceBoard board = openBoard();
        board.resourceTypeGrid.select(ethanol);
        board.changeResourceTypeButton.click();
        Window window = ui.lastWindow();
        // The change window must preselect the stored purity, and saving without touching it must
        // leave that purity on the type.
        assertEquals(purity, ResourceUi.<ComboBox>find(window, "purity").getValue());
        ResourceUi.<Button>find(window, "saveChangesInResourceTypeButton").click();
        assertEquals(purity, resources.getResourceTypes(group).get(0).getPurity());
    }

    @Test
    public void calibrationSettingIsAddedToTheType() {
        ResourceType balance = type("Balance");
        MainResourceBoard board = openBoard();
        board.resourceTypeGrid.select(balance);
        // The button is found by its caption on the board after the type is selected.
        ResourceUi.button(board, "Настройка проверки").click();
        Window window = ui.lastWindow();
        ResourceUi.button(window, "Добавить").click();
        ResourceUi.all(window, TextField.class).stream().filter(f -> "Имя калибровки".equals(f.getCaption()))
                .findFirst().get().setValue("Yearly");
        ResourceUi.button(window, "Сохранить").click();

        List<ResourceTypeCalibrationSettings> settings = resources.findCalibrationSettings(balance);
        assertEquals(1, settings.size());
        assertEquals("Yearly", settings.get(0).getName());
        // The test never picks a calibration type, so BEFORE_USE is the value the window stores by
        // default.
        assertEquals(CalibrationType.BEFORE_USE, settings.get(0).getCalibrationType());
    }

    /** Fixes the expiry in the LIMS lot editor of the window, saves and confirms. */
    private void saveInLimsEditor(Window window, Date expiry) {
        // Sets a FIXED expiration with the given date, then saves through the other overload and
        // ignores the confirmation text it returns.
        ResourceUi.<ComboBox>find(window, "expirationType").setValue(ru.selreria.odgassist.model.resource.expiration.ExpirationTypeEnum.FIXED);
        ResourceUi.<com.vaadin.ui.DateField>find(window, "fixedDate").setValue(expiry);
        saveInLimsEditor(window);
    }

    /** Saves the LIMS lot editor of the window and confirms; gives the text of the confirmation. */
    private String saveInLimsEditor(Window window) {
        // Buttons inside ExpirationEdit components are gathered so that a save button among them
        // is never the one clicked.
        List<Button> expirationButtons = ResourceUi.all(window, ru.selreria.odgassist.v3.view.resource_view.lims.expiration.ExpirationEdit.class)
                .stream().flatMap(e -> ResourceUi.all(e, Button.class).stream()).collect(Collectors.toList());
        ResourceUi.all(window, Button.class).stream()
                .filter(b -> "saveButton".equals(b.getId()) && !expirationButtons.contains(b)).findFirst().get().click();
        // The confirmation's label text is joined with line breaks before "Да" closes the window.
        String confirmation = ResourceUi.all(ui.lastWindow(), com.vaadin.ui.Label.class).stream()
                .map(com.vaadin.ui.Label::getValue).collect(Collectors.joining("\n"));
        ResourceUi.button(ui.lastWindow(), "Да").click();
        return confirmation;
    }

    /** The lot acceptance window of the type and position, with a name, 1000 ml and no water filled in. */
    private Window acceptanceWindow(MainResourceBoard board, ResourceType type, ResourceStoragePosition position) {
        // Type and position are selected first, so the acceptance window opens for them.
        board.resourceTypeGrid.select(type);
        board.resourceStoragePositionGrid.select(position);
        board.addResourceInstallationButton.click();
        Window window = ui.lastWindow();
        ComboBox name = ResourceUi.find(window, "nameOfResource");
        // The name is added as an item before it is set, so the value is one of the combo's items.
        name.addItem("Ethanol abs.");
        name.setValue("Ethanol abs.");
        ResourceUi.<TextField>find(window, "currentValue").setValue("1000");
        ResourceUi.<TextField>find(window, "dimensions").setValue("ml");
        ResourceUi.<TextField>find(window, "waterComponent").setValue("0");
        return window;
    }

    @Test
    public void lotIsAcceptedThroughTheWindow() {
        ResourceStoragePosition fridge = position("Fridge 1");
        ResourceType ethanol = type("Ethanol");
        MainResourceBoard board = openBoard();
        // The expiry is fixed at 30 days from now.
        saveInLimsEditor(acceptanceWindow(board, ethanol, fridge), days(30));

        List<ResourceInstallation> lots = resources.getResourceInstallations(ethanol);
        assertEquals(1, lots.size());
        ResourceInstallation accepted = lots.get(0);
        assertEquals(fridge, accepted.getResourceStoragePosition());
        assertEquals(1000.0, accepted.getCurrentValue(), 1e-9);
        assertNotNull(accepted.getActualityDate());
        // The expiry was taken as now plus 30 days before the save ran, so a little under 30 full
        // days remain and the stored count reads "29".
        assertEquals("29", accepted.getExpireTimeDays());
        assertEquals(1, rows(board.resourceInstallationGrid).size());
    }

    /** A lot whose shelf life counts from opening, with the storage limit on, expires on the limit when that comes
     *  first, and is not warned of as kept too long. */
    @Test
    public void lotCountedFromOpeningExpiresNoLaterThanItsMaximumDate() {
        ResourceStoragePosition fridge = position("Fridge 1");
        ResourceType ethanol = type("Ethanol");
        Window window = acceptanceWindow(openBoard(), ethanol, fridge);
        // Shelf life counts 5000 days from opening, capped by a maximum date 10 days away.
        ResourceUi.<ComboBox>find(window, "expirationType").setValue(ExpirationTypeEnum.FROM_OPENING_DATE);
        ResourceUi.<TextField>find(window, "daysFromFromOpening").setValue("5000");
        ResourceUi.<com.vaadin.ui.CheckBox>find(window, "hasMaxDate").setValue(true);
        ResourceUi.<com.vaadin.ui.DateField>find(window, "maxDate").setValue(days(10));
        String confirmation = saveInLimsEditor(window);

        // The confirmation text is the assertion message, so a failure shows what the window said;
        // the 5000 days must not raise the long shelf-life warning because the maximum date comes
        // first.
        assertFalse(confirmation, confirmation.contains("Очень большой срок годности"));

        ResourceInstallation accepted = resources.getResourceInstallations(ethanol).get(0);
        // The lot's actuality date equals the expiration's maximum date.
        assertEquals(accepted.getExpiration().getMaxDate().getTime(), accepted.getActualityDate().getTime());
    }

    /** A GETTING operation of the amount on the board's first lot, confirmed where the board asks. */
    private void takeFromTheFirstLot(MainResourceBoard board, String amount) {
        // Works on whichever lot is the first row of the board's lot grid.
        board.resourceInstallationGrid.select(rows(board.resourceInstallationGrid).get(0));
        board.addResourceOperationButton.click();
        Window window = ui.lastWindow();
        ResourceUi.all(window, ComboBox.class).stream().filter(c -> "Тип операции".equals(c.getCaption())).findFirst().get()
                .setValue(ResourceOperationType.GETTING);
        ResourceUi.<TextField>find(window, "amountTextField").setValue(amount);
        ResourceUi.<Button>find(window, "saveOperations").click();
        // If the operation window is still open after saving, the board asked for confirmation and
        // "Да" is clicked; otherwise the save went through directly.
        if (ui.getWindows().contains(window)) {
            ResourceUi.button(ui.lastWindow(), "Да").click();
        }
    }

    @Test
    public void writeOffReducesTheLotAndExpiredLotIsRefused() {
        ResourceStoragePosition fridge = position("Fridge 1");
        ResourceType ethanol = type("Ethanol");
        ResourceInstallation lot = lot(ethanol, fridge, 1000, days(30));
        takeFromTheFirstLot(openBoard(), "100");

        ResourceInstallation stored = resources.getResourceInstallation(lot.getId());
        // 1000 − 100 leaves 900 on the lot, and exactly one operation of 100 is stored.
        assertEquals(900.0, stored.getCurrentValue(), 1e-9);
        List<ResourceOperation> operations = resources.getResourceOperations(stored);
        assertEquals(1, operations.size());
        assertEquals(100.0, operations.get(0).getAmount(), 1e-9);

        // A lot that expired yesterday is checked through the service without the UI; the second
        // element of the result holds the refusal message.
        ResourceInstallation expired = lot(ethanol, fridge, 1000, days(-1));
        assertEquals("Срок годности ресурса истек",
                resources.validateResourceInstallation(expired, ResourceOperationType.GETTING, 1.0).getSecond());
    }

    /** The first operation on a lot whose shelf life counts from opening counts its days to expiry anew. */
    @Test
    public void firstOperationCountsTheDaysToExpiryFromTheOpening() {
        // The lot starts with no expiry and is then given one counted 30 days from opening.
        ResourceInstallation lot = lot(type("Ethanol"), position("Fridge 1"), 1000, null);
        Expiration expiration = new Expiration();
        expiration.setExpirationType(ExpirationTypeEnum.FROM_OPENING_DATE);
        expiration.setDaysFromFromOpening(30);
        resources.save(expiration);
        lot.setExpiration(expiration);
        // Installed 20 days and one hour ago: 30 days minus 20 days 1 hour leaves 9 days 23 hours,
        // stored as "9".
        lot.setInstallationDate(new Date(days(-20).getTime() - 3600_000));
        resources.save(lot);
        assertEquals("9", resources.getResourceInstallation(lot.getId()).getExpireTimeDays());

        // After the first taking from the lot, the 30 days count from now, a few moments short of
        // 30 days, so the count becomes "29".
        takeFromTheFirstLot(openBoard(), "100");

        ResourceInstallation stored = resources.getResourceInstallation(lot.getId());
        assertEquals(900.0, stored.getCurrentValue(), 1e-9);
        assertEquals("29", stored.getExpireTimeDays());
    }

    @Test
    public void lotIsMovedAndDisposedLotIsOnlyShownOnRequest() {
        ResourceStoragePosition fridge1 = position("Fridge 1");
        ResourceStoragePosition fridge2 = position("Fridge 2");
        ResourceType ethanol = type("Ethanol");
        ResourceInstallation lot = lot(ethanol, fridge1, 1000, days(30));
        MainResourceBoard board = openBoard();
        // The type is selected first so the lot grid lists its lot as the first row.
        board.resourceTypeGrid.select(ethanol);
        board.resourceInstallationGrid.select(rows(board.resourceInstallationGrid).get(0));

        board.editResourceInstallationButton.click();
        Window edit = ui.lastWindow();
        // The lot is moved to the second fridge and saved with a fixed expiry, since the LIMS
        // editor saves through that path.
        ResourceUi.<ComboBox>find(edit, "resourceStoragePosition").setValue(fridge2);
        saveInLimsEditor(edit, days(30));
        assertEquals(fridge2, resources.getResourceInstallation(lot.getId()).getResourceStoragePosition());

        // The lot is picked again under its new position before disposing of it.
        board.resourceStoragePositionGrid.select(fridge2);
        board.resourceInstallationGrid.select(rows(board.resourceInstallationGrid).get(0));
        board.changeResourceInstallationButton.click();
        // Confirming sets the lot's removal date, and disposed lots drop out of the grid.
        ResourceUi.button(ui.lastWindow(), "Подтвердить").click();
        assertNotNull(resources.getResourceInstallation(lot.getId()).getRemovalDate());
        assertTrue(rows(board.resourceInstallationGrid).isEmpty());

        // Ticking "Отобразить утилизированные" brings the disposed lot back into the grid.
        ResourceUi.all(board, com.vaadin.ui.CheckBox.class).stream()
                .filter(c -> "Отобразить утилизированные".equals(c.getCaption())).findFirst().get().setValue(true);
        assertEquals(1, rows(board.resourceInstallationGrid).size());
    }

    @Test
    public void clearedSelectionLeavesNoLotToRemove() {
        lot(type("Ethanol"), position("Fridge 1"), 1000, days(30));
        MainResourceBoard board = openBoard();
        board.resourceInstallationGrid.select(rows(board.resourceInstallationGrid).get(0));
        // Selecting and then clearing the selection leaves no lot chosen.
        board.resourceInstallationGrid.deselectAll();

        board.removeInstallationButton.click();
        // With no lot selected the remove button opens no window, so lastWindow() gives null.
        assertNull(ui.lastWindow());
    }

    @Test
    public void lotCardOpensOnTheBarcodeTab() {
        ResourceType ethanol = type("Ethanol");
        lot(ethanol, position("Fridge 1"), 1000, days(30));
        MainResourceBoard board = openBoard();
        board.resourceInstallationGrid.select(rows(board.resourceInstallationGrid).get(0));
        // The card opens as a window whose content is an InstallationCard.
        board.installationCard.click();

        Window window = ui.lastWindow();
        assertEquals("Информация о ресурсе", window.getCaption());
        InstallationCard card = (InstallationCard) window.getContent();
        // The tab selected on opening is the "Штрих код" tab, and the card has a "Печать" button.
        assertEquals("Штрих код", card.rootTabSheet.getTab(card.rootTabSheet.getSelectedTab()).getCaption());
        assertNotNull(ResourceUi.button(card, "Печать"));
    }

    @Test
    public void statisticsListSoonExpiringLotsOfTheGroupAndExport() {
        // The lot expires in 3 days, so the statistics view for the group should list it and only
        // it.
        ResourceInstallation soon = lot(type("Ethanol"), position("Fridge 1"), 1000, days(3));
        ConsolidateResourceView view = new ConsolidateResourceView();
        ui.setContent(view);
        // The view picks its group through the same GroupPicker buttons as the board.
        ResourceUi.all(view, GroupPicker.ButtonWrapper.class).stream()
                .filter(b -> b.getDivGroup().getId().equals(group.getId())).findFirst().get().click();
        List<ResourceInstallation> lots = rows(view.resourceInstallationGrid);
        assertEquals(1, lots.size());
        assertEquals(soon.getId(), lots.get(0).getId());

        // The window count is taken before exporting, so the assertion expects exactly one more
        // window.
        int windows = ui.getWindows().size();
        ResourceUi.button(view, "Экспорт в Excel").click();
        assertEquals(windows + 1, ui.getWindows().size());
    }

    /** Dependent resource types added one after the other are stored once each, and a removal is stored. */
    @Test
    public void dependentResourceTypesAreAddedAndRemoved() {
        // Random names keep each search below matching only its own type.
        ResourceType mix = type("mix " + UUID.randomUUID());
        ResourceType water = type("water " + UUID.randomUUID());
        ResourceType salt = type("salt " + UUID.randomUUID());
        // The window gets the type reloaded from the store; the master user is set and the window
        // attached before init builds it.
        ResourceTypeDependencyWindow window = new ResourceTypeDependencyWindow(resources.getResourceType(mix.getId()));
        window.setMasterUser(admin);
        ui.setContent(window);
        window.init();
        // The window's grids, fields and buttons are private, so they are read by reflection under
        // these field names.
        com.vaadin.ui.Grid variants = (com.vaadin.ui.Grid) ReflectionTestUtils.getField(window, "possibleVariantsGrid");
        for (ResourceType source : new ResourceType[]{water, salt}) {
            ((TextField) ReflectionTestUtils.getField(window, "searchResourceTypeTextField")).setValue(source.getName());
            ((Button) ReflectionTestUtils.getField(window, "searchResourceTypeButton")).click();
            // The name search returns only this source, so its first row is the one to add.
            variants.select(variants.getContainerDataSource().getIdByIndex(0));
            ((Button) ReflectionTestUtils.getField(window, "addNewResourceType")).click();
        }
        com.vaadin.ui.Grid selected = (com.vaadin.ui.Grid) ReflectionTestUtils.getField(window, "selectedSourceTypes");
        // Water was added first and is the first selected row, so removing it leaves only salt.
        selected.select(selected.getContainerDataSource().getIdByIndex(0));
        ((Button) ReflectionTestUtils.getField(window, "removeResourceType")).click();

        assertEquals(java.util.Arrays.asList(salt.getName()), resources.getResourceType(mix.getId()).getPreparationResourceTypeSources()
                .stream().map(ResourceType::getName).collect(Collectors.toList()));

        // a new lot of the dependent type asks for a lot of its source; opening the editor again stores no second property
        ResourceStoragePosition shelf = position("Shelf " + UUID.randomUUID());
        MainResourceBoard board = openBoard();
        // The acceptance window for the dependent type is opened twice on the same shelf, and its
        // first ResourceTypesSettingsImpl must each time report not all selected.
        for (int i = 0; i < 2; i++) {
            board.resourceTypeGrid.select(resources.getResourceType(mix.getId()));
            board.resourceStoragePositionGrid.select(shelf);
            board.addResourceInstallationButton.click();
            assertFalse(ResourceUi.all(ui.lastWindow(), ResourceTypesSettingsImpl.class).get(0).isAllSelected());
        }
        // After both openings exactly one resource property links the dependent type to salt.
        assertEquals(1, DefaultService.getDivisionManagementService().getResourceProperties(mix, salt).size());
    }
}
