/*
 * Stand-in for Tapjoy's TJError (com.tapjoy), which no registry here serves: why a content request
 * failed.
 */
package com.tapjoy;

public class TJError {

    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
