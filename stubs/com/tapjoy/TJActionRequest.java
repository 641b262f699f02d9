/*
 * Stand-in for Tapjoy's TJActionRequest (com.tapjoy), which no registry here serves. The program
 * only receives it in TJPlacementListener callbacks; the stand-in never makes one.
 */
package com.tapjoy;

public interface TJActionRequest {
}
