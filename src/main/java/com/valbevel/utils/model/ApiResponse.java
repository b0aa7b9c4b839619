package com.valbevel.utils.model;

/**
 * The reply envelope of every garage API call: {status, message, response}. Gson reads response as
 * a Map, a List or a String, depending on the page.
 */
public class ApiResponse {
    private String status;
    private String message;
    private Object response;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getResponse() {
        return response;
    }
}
