package com.solletia.model;

import java.util.ArrayList;

/**
 * An asset being registered, sent with a REGISTER message. TCPConnectionManager turns it into the
 * asset XML of the message: the SAMS form (type, manufacturer, model, barcodes, trust id and the
 * fetch id) or the store form (store, category, asset name and barcode).
 */
public class Asset {

    private String type;
    private String manufacturer;
    private String model;
    private ArrayList<String> barcodes = new ArrayList<>();
    private String trustID;
    private int deviceFetchID;

    private String store;
    private String category;
    private String assetName;
    private String barcode;
    private String epc;

    /** BLE gateway ("Reader") registrations: nothing in the app makes one, so these keep their defaults. */
    private final boolean reader = false;
    private final String identifier = "";
    private final String description = "";

    public Asset() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Never null: an empty list until barcodes are set.
     */
    public ArrayList<String> getBarcodes() {
        return barcodes;
    }

    /**
     * A null list is stored as an empty one.
     */
    public void setBarcodes(ArrayList<String> barcodes) {
        this.barcodes = barcodes == null ? new ArrayList<String>() : barcodes;
    }

    public String getTrustID() {
        return trustID;
    }

    public void setTrustID(String trustID) {
        this.trustID = trustID;
    }

    /**
     * 0 means none.
     */
    public int getDeviceFetchID() {
        return deviceFetchID;
    }

    public void setDeviceFetchID(int deviceFetchID) {
        this.deviceFetchID = deviceFetchID;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public boolean isReader() {
        return reader;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDescription() {
        return description;
    }
}
