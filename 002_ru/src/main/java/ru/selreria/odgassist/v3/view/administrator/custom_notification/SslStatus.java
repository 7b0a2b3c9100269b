/*
 * Two sender states shown in the status combo box, where toString supplies the Russian display
 * text instead of the constant name.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification;

public enum SslStatus {
    RUN("Запущено"), STOP("Остановлено");

    private final String name;

    SslStatus(String name) {
        this.name = name;
    }
    @Override
    public String toString() {
        return name;
    }
}
