package ru.selreria.odgassist.model;

/**
 * Когда задача дивизиона считается завершённой: после любого назначенного исполнителя или после всех.
 */
public enum DivisionFinishMode {
    ANY_ASSIGNER, ALL_ASSIGNED
}
