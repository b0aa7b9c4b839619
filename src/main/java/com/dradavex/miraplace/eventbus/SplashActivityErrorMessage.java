/*
 * Wraps a single error message string in a simple public-field event object.
 */
package com.dradavex.miraplace.eventbus;

public class SplashActivityErrorMessage {

    public String errorMessage;

    public SplashActivityErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
