/*
 * Lists the kinds of support request; each constant carries a Russian caption that toString
 * returns, so combo boxes show the caption and not the constant name.
 */
package ru.selreria.odgassist.v3.support;

public enum SupportType {
    QUESTION("Вопрос"),
    SYSTEM_SET_UP("Настройка системы"),
    UI_ERROR("Ошибка отображения пользовательского интерфейса"),
    PROCESS_ERROR("Ошибка процесса");
    private String name;

    SupportType(String name) {
        this.name = name;
    }


    @Override
    public String toString() {
        return name;
    }
}
