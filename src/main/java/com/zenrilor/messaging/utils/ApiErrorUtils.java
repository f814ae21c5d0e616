/*
 * Turns a failed network call into a user-facing message from its HTTP status code or the
 * exception it threw. getErrorMessage checks the status code first through isClientError and, on a
 * match, uses httpMessage's text. Otherwise it walks an ordered chain of exception types, and the
 * first match picks a localized string. If nothing matches, the generic unexpected-error string is
 * kept.
 */
package com.zenrilor.messaging.utils;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ApiErrorUtils extends ApiErrorUtilsI {

    /**
     * Order matters: ConnectException, SocketTimeoutException, UnknownHostException and all SSL
     * exceptions are IOExceptions, and SSLHandshakeException is an SSLException, so the specific
     * branches must come before the broader ones or they would never be reached. Example: code 404
     * with any throwable gives "Request Not Found (Code 47)", while code 200 with a
     * ConnectException gives the broken-connection string.
     */
    public String getErrorMessage(Throwable throwable, int httpCode) {
        // Kept when the code is not one of the listed statuses and the throwable matches no branch
        // below.
        String message = MessagingApp.application.getString(R.string.unexpected_error);
        if (isClientError(httpCode)) {
            message = httpMessage(httpCode) + " (Code 47)";
        } else if (throwable instanceof ConnectException) {
            message = MessagingApp.application.getString(R.string.network_connection_broken);
        } else if (throwable instanceof SocketTimeoutException) {
            // A timeout while the device reports connectivity is blamed on the server, and one
            // without connectivity on a slow network.
            if (QuickCommonAPIs.isConnected(MessagingApp.application.getApplicationContext())) {
                message = MessagingApp.application.getString(R.string.server_unavailable_message);
            } else {
                message = MessagingApp.application.getString(R.string.slow_network_connection);
            }
        } else if (throwable instanceof UnknownHostException) {
            message = MessagingApp.application.getString(R.string.network_connection_broken);
        } else if (throwable instanceof NoHttpResponseException) {
            message = MessagingApp.application.getString(R.string.server_unavailable_message);
        } else if (throwable instanceof ConnectTimeoutException) {
            message = MessagingApp.application.getString(R.string.server_unavailable_message);
        } else if (throwable.getCause() instanceof ConnectException && throwable.getCause().getMessage().contains("Connection refused")) {
            message = MessagingApp.application.getString(R.string.server_unavailable_message);
        } else if (throwable instanceof SSLHandshakeException && throwable.getMessage().contains("Software caused connection abort")) {
            message = MessagingApp.application.getString(R.string.network_connection_down);
        } else if (throwable instanceof SSLException && throwable.getMessage().contains("Software caused connection abort")) {
            message = MessagingApp.application.getString(R.string.network_connection_down);
        } else if (throwable instanceof SSLHandshakeException || throwable instanceof SSLPeerUnverifiedException) {
            message = MessagingApp.application.getString(R.string.server_unavailable_message);
        } else if (throwable instanceof SSLException) {
            message = MessagingApp.application.getString(R.string.server_unavailable_message);
        } else if (throwable instanceof IOException && throwable.getMessage() != null && throwable.getMessage().contains(UnknownHostException.class.getSimpleName())) {
            message = MessagingApp.application.getString(R.string.network_connection_broken);
        } else if (throwable instanceof IOException) {
            // Any remaining IOException is treated as the network being down.
            message = MessagingApp.application.getString(R.string.network_connection_down);
        }
        return message;
    }

    /**
     * Gives fixed English text for each listed status, while 502 and 503 share the localized
     * maintenance string, and any other code is shown as "Error code: " followed by the number.
     */
    private String httpMessage(int httpCode) {
        String message;
        if (httpCode == HttpStatus.SC_BAD_REQUEST) {
            message = "Bad Request";
        } else if (httpCode == HttpStatus.SC_UNAUTHORIZED) {
            message = "Not Authorized Access";
        } else if (httpCode == HttpStatus.SC_FORBIDDEN) {
            message = "Forbidden Access";
        } else if (httpCode == HttpStatus.SC_NOT_FOUND) {
            message = "Request Not Found";
        } else if (httpCode == HttpStatus.SC_METHOD_NOT_ALLOWED) {
            message = "Request Not Allowed";
        } else if (httpCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            message = "Proxy Authentication Required";
        } else if (httpCode == HttpStatus.SC_REQUEST_TIMEOUT) {
            message = "Data Request Expired";
        } else if (httpCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            message = "Internal Server Error Occurred";
        } else if (httpCode == HttpStatus.SC_BAD_GATEWAY) {
            message = MessagingApp.application.getString(R.string.server_maintenance_message);
        } else if (httpCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            message = MessagingApp.application.getString(R.string.server_maintenance_message);
        } else {
            message = "Error code: " + httpCode;
        }
        return message;
    }

    /**
     * Returns true for exactly the ten codes that httpMessage names. These include 500, 502 and
     * 503 as well as the 4xx codes, so those server errors also take the status-message path in
     * getErrorMessage.
     */
    public boolean isClientError(int httpCode) {
        boolean isClientError = false;
        if (httpCode == HttpStatus.SC_BAD_REQUEST) {
            isClientError = true;
        } else if (httpCode == HttpStatus.SC_UNAUTHORIZED) {
            isClientError = true;
        } else if (httpCode == HttpStatus.SC_FORBIDDEN) {
            isClientError = true;
        } else if (httpCode == HttpStatus.SC_NOT_FOUND) {
            isClientError = true;
        } else if (httpCode == HttpStatus.SC_METHOD_NOT_ALLOWED) {
            isClientError = true;
        } else if (httpCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            isClientError = true;
        } else if (httpCode == HttpStatus.SC_REQUEST_TIMEOUT) {
            isClientError = true;
        } else if (httpCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            isClientError = true;
        } else if (httpCode == HttpStatus.SC_BAD_GATEWAY) {
            isClientError = true;
        } else if (httpCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            isClientError = true;
        }
        return isClientError;
    }
}
