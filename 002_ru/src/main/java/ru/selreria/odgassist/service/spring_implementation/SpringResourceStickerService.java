/*
 * Finds and saves sticker definitions and the per-line sticker settings with the JpaServiceSupport
 * helpers: lookups by id, name, div group or resource type, and save overloads that pass each
 * entity to store() unchanged.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.List;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.sticker.ResourceSticker;
import ru.selreria.odgassist.model.sticker.StickerLine;
import ru.selreria.odgassist.model.sticker.StickerLinesSettings;
import ru.selreria.odgassist.service.ResourceStickerService;

public class SpringResourceStickerService extends JpaServiceSupport implements ResourceStickerService {

    public SpringResourceStickerService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public List<ResourceSticker> findAllStickers() {
        return all(ResourceSticker.class);
    }

    @Override
    public ResourceSticker findOneById(Long id) {
        return byId(ResourceSticker.class, id);
    }

    @Override
    public List<ResourceSticker> findStickerByName(String name) {
        // Exact name match, returned as a list since more than one sticker may carry the name.
        return where(ResourceSticker.class, "where e.name = ?1", name);
    }

    @Override
    public List<ResourceSticker> findStickersByDivGroup(DivGroup divGroup) {
        return where(ResourceSticker.class, "where e.divGroup = ?1", divGroup);
    }

    @Override
    public List<StickerLinesSettings> findAllByDivGroup(DivGroup divGroup) {
        // A null group asks for settings bound to no group; it needs its own clause because "= ?1"
        // with a null parameter matches no row in SQL.
        if (divGroup == null) {
            return where(StickerLinesSettings.class, "where e.divGroup is null");
        }
        return where(StickerLinesSettings.class, "where e.divGroup = ?1", divGroup);
    }

    @Override
    public List<StickerLinesSettings> findAllByResourceType(ResourceType resourceType) {
        // No null branch here, so a null resource type finds nothing rather than the settings
        // without a type.
        return where(StickerLinesSettings.class, "where e.resourceType = ?1", resourceType);
    }

    @Override
    public List<StickerLinesSettings> findAllStickerLinesSettings() {
        return all(StickerLinesSettings.class);
    }

    @Override
    public void save(ResourceSticker resourceSticker) {
        store(resourceSticker);
    }

    @Override
    public void save(StickerLine stickerLine) {
        store(stickerLine);
    }

    @Override
    public void save(StickerLinesSettings stickerLinesSettings) {
        store(stickerLinesSettings);
    }
}
