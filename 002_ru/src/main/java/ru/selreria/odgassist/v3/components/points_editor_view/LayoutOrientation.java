package ru.selreria.odgassist.v3.components.points_editor_view;

//TODO в идеале это должно переехать в базу, как для представления измерений у спецификации, так и для отображения
//TODO этих измерений для тасков
public enum LayoutOrientation {
    HORIZONTAL,
    VERTICAL
}
