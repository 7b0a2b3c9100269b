/*
 * Holds the seven raw string values of a transfer request; each field name is also the point tag
 * that TransferTaskController uses to find where the value goes. The values stay as strings here,
 * and the controller converts them according to the target point's type.
 */
package ru.selreria.odgassist.v3.integration;

public class TransferTaskParameters {

    private String lot;
    /**
     * Parsed as a double when the tagged point is FLOAT.
     */
    private String volume;
    private String supplier;
    /**
     * This and the other two date fields are parsed as dd.MM.yyyy when the tagged point is DATE or
     * DATE_ONLY.
     */
    private String proddate;
    private String receivedate;
    private String identnum;
    private String expirydate;

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getProddate() {
        return proddate;
    }

    public void setProddate(String proddate) {
        this.proddate = proddate;
    }

    public String getReceivedate() {
        return receivedate;
    }

    public void setReceivedate(String receivedate) {
        this.receivedate = receivedate;
    }

    public String getIdentnum() {
        return identnum;
    }

    public void setIdentnum(String identnum) {
        this.identnum = identnum;
    }

    public String getExpirydate() {
        return expirydate;
    }

    public void setExpirydate(String expirydate) {
        this.expirydate = expirydate;
    }
}
