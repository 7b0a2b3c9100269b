/*
 * Declares saving and updating an Anchor; DefaultService hands out one cached
 * SpringAnchorManagementService for it.
 */
package ru.selreria.odgassist.service;

import ru.selreria.wordreportgenerator.domain.Anchor;

public interface AnchorManagementService {

    void saveAnchor(Anchor anchor);

    void updateAnchor(Anchor anchor);
}
