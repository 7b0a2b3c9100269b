package ru.selreria.odgassist.model.resource;

public enum ResourceTypeStatus {
    ACTIVE, PURCHASE, INVALID
}
