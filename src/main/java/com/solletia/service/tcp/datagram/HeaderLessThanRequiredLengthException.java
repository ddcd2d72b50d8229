package com.solletia.service.tcp.datagram;

/**
 * Thrown for any header length mismatch, including input that is too long and IV or MAC arrays of
 * the wrong size.
 */
public class HeaderLessThanRequiredLengthException extends Exception {
    private static final long serialVersionUID = -3343196666960531131L;

    /**
     * Class to manage error when data lenght can't be converted into Header due to lack of data.
     */
    public HeaderLessThanRequiredLengthException() {
        super();
    }

}
