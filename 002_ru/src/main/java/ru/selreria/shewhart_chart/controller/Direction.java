/*
 * Three-way direction value: no direction, falling or rising.
 */
package ru.selreria.shewhart_chart.controller;

public enum Direction {
    NONE,
    FALLING,
    RISING
}
