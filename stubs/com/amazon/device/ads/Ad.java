/* Stand-in for Amazon's ad interface (com.amazon.device.ads), which no registry here serves. */
package com.amazon.device.ads;

public interface Ad {
}
