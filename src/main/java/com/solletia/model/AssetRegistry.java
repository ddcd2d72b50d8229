/*
 * Describes an asset to be registered: its type, manufacturer, model, estate ID and barcode list,
 * plus a name, a response code, a registration flag and a device fetch ID that are set separately.
 * The default constructor starts with empty strings and an empty list, so isDummy reports true
 * until the fields are filled. equals and hashCode use the four titles, the barcodes and the name,
 * so instances can be kept in hash-based sets. The response code, flag and fetch ID do not affect
 * equality.
 */
package com.solletia.model;

import java.util.ArrayList;
import java.util.Objects;

public class AssetRegistry {

    private int responseCode;
    private boolean canRegisterAsset;
    private int deviceFetchID;

    private String typeTitle;
    private String manufacturerTitle;
    private String modelTitle;
    private String estateID;
    private ArrayList<String> barcodes;

    private String assetName;

    public AssetRegistry ()
    {
        // Every descriptive field starts empty, so a default instance is a dummy.
        this("","","", "", new ArrayList<String>());
    }


    public AssetRegistry (String type, String manufacturer, String model, String serial, ArrayList<String> allBarcodesToUse)
    {
        typeTitle = type;
        manufacturerTitle = manufacturer;
        modelTitle = model;
        estateID = serial;
        // The barcode list is stored as given, not copied, so addBarcode also changes the caller's
        // list.
        barcodes = allBarcodesToUse;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
    public void setResponseCode(int code)
    {
        responseCode = code;
    }

    /**
     * @return true if asset name is empty in any way
     */
    public boolean hasEmptyName()
    {
        // Covers both a null name and an empty one.
        return ((getAssetName() == null) || (getAssetName().equals("")) || (getAssetName().isEmpty()));
    }
    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public boolean isCanRegisterAsset() {
        return canRegisterAsset;
    }

    public void setCanRegisterAsset(boolean canRegisterAsset) {
        this.canRegisterAsset = canRegisterAsset;
    }

    public int getDeviceFetchID() {
        return deviceFetchID;
    }

    public void setDeviceFetchID(int deviceFetchID) {
        this.deviceFetchID = deviceFetchID;
    }

    public String getTypeTitle() {
        return typeTitle;
    }

    public void setTypeTitle(String typeTitle) {
        this.typeTitle = typeTitle;
    }

    public String getManufacturerTitle() {
        return manufacturerTitle;
    }

    public void setManufacturerTitle(String manufacturerTitle) {
        this.manufacturerTitle = manufacturerTitle;
    }

    public String getModelTitle() {
        return modelTitle;
    }

    public void setModelTitle(String modelTitle) {
        this.modelTitle = modelTitle;
    }

    public String getEstateID() {
        return estateID;
    }

    public void setEstateID(String estateID) {
        this.estateID = estateID;
    }

    public ArrayList<String> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(ArrayList<String> barcodes) {
        this.barcodes = barcodes;
    }
    public void addBarcode (String codeToAdd)
    {
        // Duplicates are skipped by equals: adding "A1" twice leaves a single entry.
        if (!barcodes.contains(codeToAdd))
              barcodes.add(codeToAdd);
    }


    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        // Each code is preceded by a space, so ["A", "B"] prints as " A B". The name and response
        // code are left out of the text.
        for (String code : barcodes)
        {
            builder.append(" ");
            builder.append(code);
        }
        return "AssetRegistry{" +
                "canRegisterAsset=" + canRegisterAsset +
                ", deviceFetchID=" + deviceFetchID +
                ", typeTitle='" + typeTitle + '\'' +
                ", manufacturerTitle='" + manufacturerTitle + '\'' +
                ", modelTitle='" + modelTitle + '\'' +
                ", estateID='" + estateID + '\'' +
                ", barcodes=" + builder.toString() +
                '}';
    }

    //returns true if any of the fields is empty
    public  boolean isDummy()
    {
        // The name is not part of this test, so a fully described asset without a name is not a
        // dummy; hasEmptyName checks the name separately.
        return ((modelTitle == null)  || (modelTitle.equals(""))|| manufacturerTitle.equals("") || typeTitle.equals("") || estateID.equals("") ||  barcodes.isEmpty());

    }


    //need this for proper collections like set to work
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        AssetRegistry that = (AssetRegistry) obj;
        // Barcodes are compared as lists, so order matters: ["A", "B"] and ["B", "A"] are not
        // equal.
        return Objects.equals(typeTitle, that.typeTitle) &&
                Objects.equals(manufacturerTitle, that.manufacturerTitle) &&
                Objects.equals(modelTitle, that.modelTitle) &&
                Objects.equals(estateID, that.estateID) &&
                barcodes.equals(that.barcodes) &&
                Objects.equals(assetName, that.assetName);
    }

    @Override
    public int hashCode() {

        // Uses the same six fields as equals, so equal objects always get equal hashes. Changing
        // any of these fields while the object is in a HashSet moves its hash.
        return Objects.hash(typeTitle, manufacturerTitle, modelTitle, estateID, barcodes, assetName);
    }
}
