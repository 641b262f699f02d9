/* Stand-in for Amazon's ad registration (com.amazon.device.ads), which no registry here serves. */
package com.amazon.device.ads;

public class AdRegistration {

    /**
     * The key is dropped here; the real AdRegistration stores it.
     */
    public static void setAppKey(String appKey) {
    }
}
