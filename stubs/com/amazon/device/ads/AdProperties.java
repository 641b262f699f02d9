/* Stand-in for Amazon's ad properties (com.amazon.device.ads), which no registry here serves. */
package com.amazon.device.ads;

public class AdProperties {
}
