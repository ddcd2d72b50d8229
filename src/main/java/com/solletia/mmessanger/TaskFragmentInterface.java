/*
 * Contract for task screens: receive a message, scanned barcodes and cancellation.
 */
package com.solletia.mmessanger;

import com.solletia.model.Message;

public interface TaskFragmentInterface {
    void setActiveMessage(Message activeMessage);
    void barcodeFound(String barcode);
    void taskCancelled();
}
