/*
 * Declares deletion and saving of RegisterColumns objects, with no lookups or return values.
 */
package ru.selreria.odgassist.service;

import ru.selreria.odgassist.model.register.RegisterColumns;

public interface RegisterColumnsService {

    void delete(RegisterColumns registerColumns);

    void save(RegisterColumns registerColumns);
}
