package ru.od.odg_assist.resource_type_process_ui.util;

import com.google.zxing.BarcodeFormat;

/**
 * Kind of code drawn on a label. The constant name appears in code image URLs, so it is matched there by name.
 */
public enum CodeType {
    /**
     * Renaming a constant breaks code image URLs that still carry the old name.
     */
    QR(BarcodeFormat.QR_CODE, true),
    AZTEC(BarcodeFormat.AZTEC, true),
    DATA_MATRIX(BarcodeFormat.DATA_MATRIX, true),
    BAR(BarcodeFormat.CODE_128, false);

    private final BarcodeFormat barcodeFormat;
    /**
     * False only for BAR, the one linear format.
     */
    private final boolean twoDimensional;

    CodeType(BarcodeFormat barcodeFormat, boolean twoDimensional) {
        this.barcodeFormat = barcodeFormat;
        this.twoDimensional = twoDimensional;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public boolean isTwoDimensional() {
        return twoDimensional;
    }
}
