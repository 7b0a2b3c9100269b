/*
 * Two kinds of action that a SessionLoginInfo row records, stored by constant name.
 */
package ru.selreria.odgassist.model;

public enum LoginActionType {
    LOGIN, LOGOUT
}
