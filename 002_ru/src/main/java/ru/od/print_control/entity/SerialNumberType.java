package ru.od.print_control.entity;

/**
 * How serial numbers of printed copies of a document are given.
 */
public enum SerialNumberType {
    /**
     * The only constant, so every non-null value equals it.
     */
    CAN_CREATE_NEW
}
