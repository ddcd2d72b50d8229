package com.solletia.service.tcp.datagram;

/**
 * Checked exception with no message or cause, so callers must declare or catch it.
 */
public class BitSetOverFlowException extends Exception {
    private static final long serialVersionUID = 410331270274869778L;

    /**
     * Class to manage bitset overflow exceptions.
     */
    public BitSetOverFlowException() {
        super();
    }

}
