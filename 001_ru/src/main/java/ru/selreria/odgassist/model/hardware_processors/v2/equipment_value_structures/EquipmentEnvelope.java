package ru.selreria.odgassist.model.hardware_processors.v2.equipment_value_structures;

import java.io.Serializable;
import java.util.Date;

/**
 * One reading received from a piece of equipment: the raw text, its numeric value when it has
 * one, the unit and the time it arrived.
 */
public class EquipmentEnvelope implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String rawData;
    /**
     * Null when the raw text has no number, so check it before unboxing.
     */
    private final Double value;
    private final String unit;
    /**
     * The Date is mutable and is stored and returned without a copy.
     */
    private final Date receivedDate;

    public EquipmentEnvelope(String rawData, Double value, String unit, Date receivedDate) {
        this.rawData = rawData;
        this.value = value;
        this.unit = unit;
        this.receivedDate = receivedDate;
    }

    public String getRawData() {
        return rawData;
    }

    public Double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }
}
