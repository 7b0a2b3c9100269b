/*
 * Four fault states for a point, mapped to a named JAXB XML enum type.
 */
package ru.selreria.odgassist.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlEnum
@XmlType(name="fault_type_enum", namespace = "http://odgassist.ru/odgassist")
public enum FaultTypeEnum {
    ALARM, OFF, NORMAL, WARNING;
}
