package com.norlavik.library;

/**
 * Error passed from the service to the client inside a Bundle, so it is Serializable.
 * A plain message carries no {@link ErrorCode}.
 */
public class IndoorsException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public IndoorsException(String message) {
        super(message);
        this.errorCode = null;
    }

    public IndoorsException(ErrorCode errorCode) {
        super(errorCode.getErrorMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
