package com.solletia.model;

import java.util.ArrayList;

/**
 * A workflow task carried by a message (the &lt;task&gt; element of a SmapSMS, parsed by
 * XmlUtil.parseTask). The status is kept as the server's status string; getStatus maps it to the
 * Status.StatusInt codes.
 */
public class Task {

    private long taskID = -1;
    private int type;
    private String statusString;
    private int priority;
    /** -1 until known; XmlUtil then falls back to the message timestamp. */
    private long timestamp = -1;
    private String message;
    /** The last barcode of the task's &lt;Code&gt; elements. */
    private String barcode;
    private final ArrayList<String> barcodes = new ArrayList<>();
    private boolean acceptedAlready = false;
    private boolean onHold = false;

    public Task() {
    }

    public long getTaskID() {
        return taskID;
    }

    public void setTaskID(long taskID) {
        this.taskID = taskID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A wire string such as "ACCEPT", "In Progress" or "Completed"; null is allowed and reads as
     * not responded.
     */
    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    /**
     * The status code of the status string (see Status.StatusInt): -1 when there is none or it is
     * unknown.
     */
    public int getStatus() {
        if (statusString == null)
            return Status.StatusInt.NOT_RESPONDED;
        return Status.getStatusFromString(statusString);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void addBarcodeToList(String barcode) {
        barcodes.add(barcode);
    }

    /**
     * Every barcode of the task, in the order received; never null.
     */
    public ArrayList<String> getAllBarcodes() {
        return barcodes;
    }

    public boolean isAcceptedAlready() {
        return acceptedAlready;
    }

    /**
     * Set when the task is loaded from the database (DbUtil.setTaskAcceptedAlready stores it).
     */
    public void setAcceptedAlready(boolean acceptedAlready) {
        this.acceptedAlready = acceptedAlready;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }
}
