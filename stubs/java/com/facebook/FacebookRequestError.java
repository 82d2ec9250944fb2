// Stand-in for the Facebook SDK's FacebookRequestError: the Graph API is an outside service (see
// GraphRequest). Carries the HTTP status (-1 when no answer came) and the answer's text.
package com.facebook;

public final class FacebookRequestError {

    private final int requestStatusCode;
    private final String errorMessage;

    FacebookRequestError(int requestStatusCode, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorMessage = errorMessage;
    }

    public int getRequestStatusCode() {
        return requestStatusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorMessage: " + errorMessage + "}";
    }
}
