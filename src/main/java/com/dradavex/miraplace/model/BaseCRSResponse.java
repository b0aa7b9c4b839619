package com.dradavex.miraplace.model;

import com.google.gson.annotations.SerializedName;

/**
 * The CRS reply envelope: status "success" or not, message, and the page's response (on failure an
 * error code string). request and command are stamped on by the app, not sent by the server.
 */
public class BaseCRSResponse<T> {
    @SerializedName("status") public String status;
    @SerializedName("message") public String message;
    @SerializedName("response") public T response;
    public transient Object request;
    public transient String command;

    public boolean isSuccess() {
        return "success".equals(status);
    }
}
