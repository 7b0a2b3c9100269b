/*
 * Service contract for storing IsikawaDataElementJson records, fetching one by id, and listing
 * them all.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.List;

import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;

public interface IsikawaService {

    void add (IsikawaDataElementJson isikawaDataElementJson);
    IsikawaDataElementJson findIsikawaById(Long id);
    List <IsikawaDataElementJson> findAll();
}
