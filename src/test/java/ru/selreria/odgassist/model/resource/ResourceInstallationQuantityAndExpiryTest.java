/*
 * Checks how a lot's current quantity follows its operations and how its expiry is worked out. A
 * GETTING write-off subtracts, a FILLING adds, and a CHECK leaves the quantity alone, yet all
 * three are recorded. An expiry counted from the opening date starts at the first operation and
 * gives a day count and a status for a given moment. A maximum date sets the expiry of an
 * otherwise unlimited lot.
 */
package ru.selreria.odgassist.model.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.model.resource.expiration.ExpirationTypeEnum;

public class ResourceInstallationQuantityAndExpiryTest {

    /**
     * clear resets every field, milliseconds included, so two calls with the same day give equal
     * Dates. The month is reduced by one because Calendar months start at 0, and the time is fixed
     * at 10:00.
     */
    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, 10, 0);
        return calendar.getTime();
    }

    private static ResourceInstallation lot(double value) {
        ResourceType type = new ResourceType();
        type.setName("Ethanol");
        type.setResourceSupertype(ResourceSupertype.RAW_MATERIAL);
        ResourceInstallation lot = new ResourceInstallation();
        lot.setResourceType(type);
        lot.setCurrentValue(value);
        lot.setInstallationDate(date(2024, 3, 10));
        return lot;
    }

    private static ResourceOperation operation(ResourceOperationType type, double amount, Date when) {
        ResourceOperation operation = new ResourceOperation();
        operation.setResourceOperationType(type);
        operation.setAmount(amount);
        operation.setOperationDate(when);
        return operation;
    }

    @Test
    public void writeOffReducesAndFillingAddsToTheCurrentValue() {
        ResourceInstallation lot = lot(1000);
        ResourceOperation writeOff = operation(ResourceOperationType.GETTING, 100, date(2024, 3, 11));
        lot.applyOperation(writeOff);
        assertEquals(900.0, lot.getCurrentValue(), 1e-9);
        // The operation keeps the quantity left after it was applied, here 1000 − 100 = 900.
        assertEquals(900.0, writeOff.getCurrentValue(), 1e-9);
        lot.applyOperation(operation(ResourceOperationType.FILLING, 50, date(2024, 3, 12)));
        assertEquals(950.0, lot.getCurrentValue(), 1e-9);
        // A CHECK does not change the quantity but is still stored, which makes three recorded
        // operations.
        lot.applyOperation(operation(ResourceOperationType.CHECK, 10, date(2024, 3, 13)));
        assertEquals(950.0, lot.getCurrentValue(), 1e-9);
        assertEquals(3, lot.getResourceOperation().size());
    }

    @Test
    public void fromOpeningDateCountsFromTheFirstOperationAndMarksExpiry() {
        ResourceInstallation lot = lot(1000);
        Expiration expiration = new Expiration();
        expiration.setExpirationType(ExpirationTypeEnum.FROM_OPENING_DATE);
        expiration.setDaysFromFromOpening(30);
        lot.setExpiration(expiration);
        // This first operation, on 20 March, is the opening date: 30 days later is 19 April.
        lot.applyOperation(operation(ResourceOperationType.GETTING, 1, date(2024, 3, 20)));

        // now is 09:00 on 1 April, one hour before 10:00. That leaves 18 days and 1 hour until 19
        // April 10:00, shown as "18", so part days are dropped.
        Date now = new Date(date(2024, 4, 1).getTime() - 60L * 60 * 1000);
        lot.recalculateExpiration(now);
        assertEquals(date(2024, 4, 19), lot.getActualityDate());
        assertEquals("18", lot.getExpireTimeDays());
        assertEquals(ResourceInstallationStatus.VALID, lot.getStatus(now));

        // Once the expiry has passed, the day count becomes a text message, the remaining time is
        // 0 and the status turns to TIME_EXPIRED.
        lot.recalculateExpiration(date(2024, 5, 1));
        assertEquals("Истек срок годности", lot.getExpireTimeDays());
        assertEquals(0L, lot.getExpireTime());
        assertEquals(ResourceInstallationStatus.TIME_EXPIRED, lot.getStatus(date(2024, 5, 1)));
    }

    @Test
    public void maximumDateCapsTheExpiry() {
        Expiration expiration = new Expiration();
        expiration.setExpirationType(ExpirationTypeEnum.UNLIMITED);
        expiration.setHasMaxDate(true);
        expiration.setMaxDate(date(2025, 1, 1));
        // An UNLIMITED expiry has no date of its own, so the maximum date is what comes back.
        Date expiry = expiration.calculateExpiryDate(date(2024, 3, 10), null, 0L, date(2024, 3, 10));
        assertNotNull(expiry);
        assertEquals(date(2025, 1, 1), expiry);
    }
}
