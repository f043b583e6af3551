package com.ralmeza.adobeconnect.bridge;

import java.util.Vector;

/**
 * Bridge Proxy Exception
 */
public class BridgeProxyException extends Exception {
    
    private static final long serialVersionUID = 4277174241329113514L;
    /**
     * Reason codes in the order they were added. Every constructor adds one, so the first entry is
     * the primary reason.
     */
    private Vector<Integer> reasons;
    
    /**
     * BridgeProxyException constructor
     * @param reason A reason code
     * @param msg A message
     * @param t A throwable 
     */
    public BridgeProxyException(int reason, String msg, Throwable t) {
        super(msg, t);
        this.reasons = new Vector<Integer>();
        addReason(reason);
    }
    
    /**
     * BridgeProxyException constructor
     * @param reason A reason code
     * @param msg A message
     */
    public BridgeProxyException(int reason, String msg) {
        super(msg);
        this.reasons = new Vector<Integer>();
        addReason(reason);
    }
    
    /**
     * BridgeProxyException constructor
     * @param reason A reason code
     * @param t A throwable
     */
    public BridgeProxyException(int reason, Throwable t) {
        super(t);
        this.reasons = new Vector<Integer>();
        addReason(reason);
    }
    
    /**
     * Returns the reason codes for this exception
     * @return an array of reason codes for this exception
     */
    public Integer[] getReasons() {
        // With a zero-length array, toArray allocates one of the right size, so callers get a copy
        // rather than the live list.
        return reasons.toArray(new Integer[0]);
    }
    
    /**
     * Returns the reason code for this exception
     * @return an integer for the reason code of this exception, 0 if none is present
     */
    public int getReason() {
        // Returns the first code added, not the latest. It falls back to 0 only when the list is
        // empty or its first entry is null.
        Integer temp = 0;
        if (reasons.size() > 0 && reasons.get(0) != null) {
            temp = reasons.get(0);
         }
        return temp;
        
    }
    
    /**
     * Adds a reason code to the list of reason codes for the exception
     * @param reason an integer of the reason code to add
     */
    public void addReason(int reason) {
        // Codes only accumulate, so a later code never changes what getReason returns.
        reasons.add(reason);
    }

}
