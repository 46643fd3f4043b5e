package com.norlavik.library;

/**
 * Errors that the service reports with a code; licence errors among them end the client's session.
 */
public enum ErrorCode {
    AUTH_LICENSE_EXCEEDED("The license has expired."),
    AUTH_LICENSE_NOTEXISTING("The license key does not exist."),
    AUTH_OBLIGATORY_IO_REQUEST("The license could not be checked: the server is not reachable."),
    GENERAL_BUILDING_NOT_FOUND("The building was not found."),
    LOCATING_DEVICE_NOT_CALIBRATED("This device is not calibrated for locating.");

    private final String errorMessage;

    ErrorCode(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
