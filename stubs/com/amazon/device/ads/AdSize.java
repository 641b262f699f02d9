/* Stand-in for Amazon's banner sizes (com.amazon.device.ads), which no registry here serves. */
package com.amazon.device.ads;

public class AdSize {

    public static final AdSize SIZE_320x50 = new AdSize();
}
