/*
 * Holds one cached HTTP response: body text, status code and message, and parallel header key and
 * value lists. The full constructor stamps creation and last-update time with the same instant and
 * sets the lifespan in milliseconds; getValue returns the body, and the size estimate is computed
 * once.
 */
package com.cytavan.powerup;

import java.util.ArrayList;
import java.util.Date;

/**
 * A cached HTTP response: body, status code, status message and headers.
 */
public class RestResource extends ResourceBase {

    private static final long serialVersionUID = 3L;
    private ArrayList<String> _headerKeys;
    private ArrayList<String> _headerVals;
    private String _stringValue = "";
    private int _responseCode = 0;
    private String _responseMessage = "";
    /**
     * -1 marks the size estimate as not yet computed; the body is only set during construction, so
     * a computed figure stays valid.
     */
    private int _byteCount = -1;

    public RestResource() {
    }

    // lifespan is in milliseconds
    public RestResource(
            String uri,
            int protocolType,
            String stringValue,
            int lifespan,
            int responseCode,
            String responseMessage,
            ArrayList<String> headerKeys,
            ArrayList<String> headerVals) {
        setUri(uri);
        setResourceType(protocolType);
        setStringValue(stringValue);
        setCreationDate(new Date());
        setLastUpdateDate( getCreationDate() );
        setLifespan(lifespan);
        _responseCode = responseCode;
        _responseMessage = responseMessage;
        // The lists are kept as passed; RestClient hands in fresh copies.
        _headerKeys = headerKeys;
        _headerVals = headerVals;
    }

    @Override
    public String getValue() {
        return getStringValue();
    }

    @Override
    public int getEstimatedByteCount() {
        // Two bytes per char plus overhead, aligned to 8 bytes, plus a fixed 200 bytes.
        if (_byteCount == -1)
            _byteCount = (((_stringValue.length() * 2) + 45) / 8 * 8) + 200;
        return _byteCount;
    }

    public ArrayList<String> getHeaderKeys() {
        return _headerKeys;
    }

    public ArrayList<String> getHeaderValues() {
        return _headerVals;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    public String getResponseMessage() {
        return _responseMessage;
    }

    private void setStringValue(String stringValue) {
        _stringValue = stringValue;
    }

    private String getStringValue() {
        return _stringValue;
    }
}
