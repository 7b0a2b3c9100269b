/*
 * Where a sticker's text comes from; ResourceSticker defaults to PROCESS.
 */
package ru.selreria.odgassist.model.sticker;

public enum TextSource {
    PROCESS, RESOURCE_INSTALLATION, CUSTOM
}
