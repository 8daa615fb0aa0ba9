/*
 * Built by Ixvodex.uploadImage from upload's status code and body text; the body is an empty
 * string when the service sent none.
 */
package com.ixvodex.plugin.api;

/**
 * The print service's answer: its HTTP status and its body, the order id on success.
 */
public class IxvodexResult {
    int statusCode;
    String response;

    public IxvodexResult(int statusCode, String response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }
}
