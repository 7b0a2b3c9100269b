package ru.selreria.odgassist.model.utils;

/**
 * Параметры подключения к базе данных приложения для мест, открывающих прямое JDBC-соединение
 * (DriverManager). Заполняются при старте приложения из его настроек.
 */
public final class HibernateUtil {

    /**
     * These are mutable statics; they stay null until startup assigns them.
     */
    public static String url;

    public static String username;

    public static String password;

    private HibernateUtil() {
    }
}
