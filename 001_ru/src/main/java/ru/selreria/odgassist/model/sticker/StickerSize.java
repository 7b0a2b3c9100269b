/*
 * Each constant fixes width then height, in constructor order; for example A is 58 wide and 40
 * high, and ResourceSticker defaults to A.
 */
package ru.selreria.odgassist.model.sticker;

/**
 * Sticker formats; width and height are in millimetres.
 */
public enum StickerSize {
    A(58, 40),
    B(43, 25),
    C(30, 20),
    D(90, 60),
    E(60, 40);

    private final int width;
    private final int height;

    StickerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
