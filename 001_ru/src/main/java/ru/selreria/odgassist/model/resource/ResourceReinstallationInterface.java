/*
 * Contract to reinstall a resource installation, returning a boolean result, and to accept a
 * master user.
 */
package ru.selreria.odgassist.model.resource;

import ru.selreria.odgassist.model.master_user.MasterUser;

public interface ResourceReinstallationInterface {

    boolean reinstallResource(ResourceInstallation resourceInstallation);

    void setMasterUser(MasterUser masterUser);
}
