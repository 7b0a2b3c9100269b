/*
 * Contract to refill installations by division group, optionally showing removed ones.
 */
package ru.selreria.odgassist.model.resource;

public interface MainResourceBoardInterface {

    void fillResourceInstallationGrinByDivGroup(Boolean showRemoved);
}
