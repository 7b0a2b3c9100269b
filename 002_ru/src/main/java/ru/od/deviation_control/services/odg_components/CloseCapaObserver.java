/*
 * Callback that receives a capa; BasicCloseCapaObserver starts its close process from it.
 */
package ru.od.deviation_control.services.odg_components;

import ru.optimaldrive.odg.deviation.domain.Capa;

public interface CloseCapaObserver{
    void change(Capa capa);
}
