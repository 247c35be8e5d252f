/*
 * Carries the server's error code, or the status line, as the message. The decoded error body is
 * kept as a map, so callers can read further fields such as errInfo.
 */
package com.dalbevio.android.util;

import java.util.HashMap;

/**
 * Thrown by WebServiceUtil when the server answers with a status other than 200. The info map is
 * the parsed error body, e.g. {"code":"CheckinIntervalError","errInfo":["30","12"]}; it is empty
 * when the body is not a JSON object.
 */
public class WebServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> info;

    public WebServiceException(String message, HashMap<String, Object> info) {
        super(message);
        this.info = info;
    }

    public HashMap<String, Object> getInfo() {
        return info;
    }
}
