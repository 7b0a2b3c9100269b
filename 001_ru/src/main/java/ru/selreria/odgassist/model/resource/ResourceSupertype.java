/*
 * Broad resource categories for ResourceType, saved by constant name; keep names stable.
 */
package ru.selreria.odgassist.model.resource;

public enum ResourceSupertype {
    RAW_MATERIAL, FEED_MEDIA, PREPARED_MATERIAL, EQUIPMENT, ANY
}
