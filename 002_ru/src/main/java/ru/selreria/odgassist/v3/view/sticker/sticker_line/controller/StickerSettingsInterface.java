/*
 * Contract for building sticker lines from an object's fields and later refreshing their values
 * from that object.
 */
package ru.selreria.odgassist.v3.view.sticker.sticker_line.controller;

import ru.selreria.odgassist.model.sticker.StickerLinesSettings;

public interface StickerSettingsInterface {

    void createLines(StickerLinesSettings stickerLinesSettings, Object object) throws IllegalAccessException;

    void updateLines(StickerLinesSettings stickerLinesSettings, Object object) throws IllegalAccessException;

}
