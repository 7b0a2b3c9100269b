/*
 * Declares lookups and saves for resource stickers and the settings of their lines. Stickers can
 * be found all at once, by id, by name or by DivGroup. StickerLinesSettings can be found all at
 * once, by DivGroup or by ResourceType.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.sticker.ResourceSticker;
import ru.selreria.odgassist.model.sticker.StickerLine;
import ru.selreria.odgassist.model.sticker.StickerLinesSettings;

public interface ResourceStickerService {

    List<ResourceSticker> findAllStickers();

    ResourceSticker findOneById(Long id);

    List<ResourceSticker> findStickerByName(String name);

    List<ResourceSticker> findStickersByDivGroup(DivGroup divGroup);

    List<StickerLinesSettings> findAllByDivGroup(DivGroup divGroup);

    List<StickerLinesSettings> findAllByResourceType(ResourceType resourceType);

    List<StickerLinesSettings> findAllStickerLinesSettings();

    /**
     * save is overloaded for three entity types.
     */
    void save(ResourceSticker resourceSticker);

    void save(StickerLine stickerLine);

    void save(StickerLinesSettings stickerLinesSettings);
}
