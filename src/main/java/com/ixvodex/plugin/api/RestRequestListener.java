/*
 * Package-private callback for a REST request, reporting progress, an exception, or a status code
 * with a typed response.
 */
package com.ixvodex.plugin.api;

interface RestRequestListener<T> {
    public void onProgress(int progress, int max);
    public void onError(Exception e);
    public void onFailure(int statusCode, T response);
    public void onSuccess(int statusCode, T response);
}
