package ru.od.print_control.entity;

/**
 * Placement of the watermark on printed copies.
 */
public enum WatermarkType {
    /**
     * The only placement defined, so any non-null value equals it.
     */
    UPSIDE
}
