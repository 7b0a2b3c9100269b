/*
 * Declares six constants, UNDEFINED first, with no fields or methods, so a constant carries only
 * its name and ordinal.
 */
package ru.selreria.odgassist.model.resource.expiration;

public enum ExpirationTypeEnum {
    UNDEFINED, FIXED, FIXED_BY_RESOURCE_TYPE, FROM_OPENING_DATE, DETERMINED_BY_THE_MANUFACTURER, UNLIMITED
}
