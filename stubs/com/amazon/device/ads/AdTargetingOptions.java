/* Stand-in for Amazon's targeting options (com.amazon.device.ads), which no registry here serves. */
package com.amazon.device.ads;

public class AdTargetingOptions {

    /**
     * The flag is ignored here; the real options record it.
     */
    public AdTargetingOptions enableGeoLocation(boolean enable) {
        return this;
    }
}
