package com.cytavan.utilities.requests;

import java.util.ArrayList;
import java.util.Objects;

/**<pre>
 *
 * Full Response from {@link RequestBase}. 
 * </pre>
 */
public class Response {

	/** Header holding the error message to display. */
	private final static String X_ERROR_MESSAGE = "x-error-message";

	private final int _responseCode;
	private final String _responseMessage, _responseBody, _displayErrorMessage;
	private final ArrayList<String> _responseHeaderKeys, _responseHeaderVals;

	private Integer _hashCode;

	/**
	 * Constructs a Response object.
	 * 
	 * @param responseCode
	 *            (int) HTTP response code (e.g. 200, 401).
	 * @param responseMessage
	 *            (String) HTTP response message (e.g. OK, Forbidden).
	 * @param body
	 *            (String) of the HTTP response collected in a String format.
	 * @param responseHeaderKeys
	 *            (ArrayList of String objects) of the HTTP response collected in a String format objects (headers keys).
	 * @param responseHeaderVals
	 *            (ArrayList of String objects) of the HTTP response collected and corresponding values to keys (headers) in a String format.
	 */
	public Response(int responseCode, String responseMessage, String body, ArrayList<String> responseHeaderKeys, ArrayList<String> responseHeaderVals) {
		this._responseCode = responseCode;
		this._responseMessage = responseMessage;
		this._responseBody = body;
		// Both lists are copied, so later changes by the caller have no effect. Both must be
		// non-null, and vals must be at least as long as keys.
		this._responseHeaderKeys = new ArrayList<> (responseHeaderKeys);
		this._responseHeaderVals = new ArrayList<> (responseHeaderVals);
		// The display message is taken from the first x-error-message header (matched
		// case-insensitively) with a non-empty value, trimmed. It is "" if there is none.
		String temp = "";

		// Get headers iteratively
		for (int i = 0; i < responseHeaderKeys.size(); i++) {
			final String k = responseHeaderKeys.get(i);
			if (k != null && k.equalsIgnoreCase(X_ERROR_MESSAGE)) {
				String val = responseHeaderVals.get(i);
				if (val != null && val.length() != 0) {
					temp = val.trim();
					break;
				}
			}
		}
		_displayErrorMessage = temp;
	}

	/**
	 * Returns a boolean representing whether this {@link Response} is empty.
	 * 
	 * @return (boolean) <code>false</code> if the {@link Response} is not <code>null</code> and the stripped out body of the {@link Response} is not zero-length; otherwise <code>true</code>.
	 */
	public boolean bodyIsEmpty() {
		// A body of only whitespace counts as empty.
		return _responseBody == null || _responseBody.trim().length() == 0;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Response) {
			Response r = (Response) other;
			return	getResponseCode() == r.getResponseCode() &&
					Objects.equals(getResponseMessage(), r.getResponseMessage()) &&
					Objects.equals(getResponseBody(), r.getResponseBody()) &&
					getHeaderKeys().equals(r.getHeaderKeys()) &&
					getHeaderVals().equals(r.getHeaderVals());
		}
		return false;
	}

	/**
	 * Gets any errors that may have occurred during the handling of the relative {@link Response}.
	 * 
	 * Get the error code and infer the message or return null if successful.
	 * 
	 * @return (RequestBase.RequestError) Returns <code>null</code> on success (e.g. 200 code OK etc.).
	 */
	public RequestBase.RequestError getError() {
		// Let the client know if the response body is null
		if(getResponseBody() != null ) {
			// If the response was a success, return null.
			if (getResponseCode() / 100 == 2) {
				// Only a 2xx code (200 to 299) together with a non-null body counts as success.
				// For example a 204 with a null body still produces a RequestError.
				return null;
			}
		}

		// A missing x-error-code header arrives as "", which gives xErrCode {""}.
		return new RequestBase.RequestError(
				getResponseCode(),
				getResponseMessage(),
				_displayErrorMessage,
				getHeaderVal(X_ERROR_MESSAGE),
				getHeaderVal("openid"),
				getHeaderVal("x-error-code"),
				_responseBody);

	}

	/**
	 * Returns a new ArrayList of the response header(s) key(s).
	 * 
	 * @return ArrayList of keys.
	 */
	public ArrayList<String> getHeaderKeys() {
		return new ArrayList<> (_responseHeaderKeys);
	}

	/**
	 * Returns a new ArrayList of the response header(s) value(s) from the keys.
	 * 
	 * @return ArrayList of values.
	 */
	public ArrayList<String> getHeaderVals() {
		return new ArrayList<> (_responseHeaderVals);
	}

	/**
	 * Returns the body of the HTTP response.
	 * 
	 * @return (String) HTTP response data.
	 */
	public String getResponseBody() {
		return _responseBody;
	}

	/**
	 * Returns the response code of the HTTP response.
	 * 
	 * @return (int)
	 */
	public int getResponseCode() {
		return _responseCode;
	}

	/**
	 * Returns the response message of the HTTP response.
	 * 
	 * @return (String)
	 */
	public String getResponseMessage() {
		return _responseMessage;
	}

	@Override
	public int hashCode() {
		// All fields are final and the lists are copied in and out, so the cached value matches
		// later calls.
		if (_hashCode != null) {
			return _hashCode;
		}
		int result = 17;
		int responseCode = getResponseCode();
		String responseMessage = getResponseMessage();
		String responseBody = getResponseBody();
		ArrayList<String> headerKeys = getHeaderKeys();
		ArrayList<String> headerVals = getHeaderVals();
		result = 31 * result + (responseCode);
		result = 31 * result + (responseMessage == null ? 0 : responseMessage.hashCode());
		result = 31 * result + (responseBody == null ? 0 : responseBody.hashCode());
		result = 31 * result + (headerKeys == null ? 0 : headerKeys.hashCode());
		result = 31 * result + (headerVals == null ? 0 : headerVals.hashCode());
		_hashCode = result;
		return _hashCode;
	}

	/**
	 * Makes a copy of this {@link Response} and replaces the headers collection.
	 * 
	 * @param headers
	 *            (ArrayList of Strings) header keys for Response.
	 * @param headerVals
	 *            (ArrayList of Strings) header vals for Response.
	 * 
	 * @return A copy with replaced headers.
	 */
	public Response mutateHeaders(ArrayList<String> headers, ArrayList<String> headerVals) {
		// Going through the constructor recomputes the display message from the new headers.
		return new Response(_responseCode, _responseMessage, _responseBody, headers, headerVals);
	}

	/**
	 * Makes a copy of this Response and replaces the body (String).
	 * 
	 * @param newBody
	 *            (String) Response.
	 * 
	 * @return A copy with a replaced body.
	 */
	public Response mutateResponseBody(String newBody) {
		return new Response(_responseCode, _responseMessage, newBody, _responseHeaderKeys, _responseHeaderVals);
	}

	/**
	 * Makes a copy of this Response and replaces the response code (int).
	 * 
	 * @param newResponseCode
	 *            (int) Response.
	 * 
	 * @return A copy with a replaced response code.
	 */
	public Response mutateResponseCode(int newResponseCode) {
		return new Response(newResponseCode, _responseMessage, _responseBody, _responseHeaderKeys, _responseHeaderVals);
	}

	/**
	 * Makes a copy of this Response and replaces the response message (String).
	 * 
	 * @param newResponseMessage
	 *            (String) Response.
	 * 
	 * @return A copy with a replaced message.
	 */
	public Response mutateResponseMessage(String newResponseMessage) {
		return new Response(_responseCode, newResponseMessage, _responseBody, _responseHeaderKeys, _responseHeaderVals);
	}

	/**
	 * Returns a human-friendly string representation of this Response.
	 */
	@Override
	public String toString() {
		return "{\"ResponseCode\":\"" + getResponseCode() + "\",\"ResponseMessage\":\"" + getResponseMessage() + "\",\"ResponseBody\":\"" + getResponseBody() + "\",\"HeaderKeys\":\"" + getHeaderKeys() + "\",\"HeaderVals\":\"" + getHeaderVals() + "\"}";
	}

	/**
	 * gets the header value with the supplied keyname
	 */
	private String getHeaderVal(String keyName) {
		// Returns "" when no key matches (case-insensitively). Only the first matching key is
		// used.
		String val = "";

		final ArrayList<String> keys = getHeaderKeys();
		final ArrayList<String> vals = getHeaderVals();

		// Get headers
		for (int i = 0; i < keys.size(); i++) {
			final String k = keys.get(i);
			if (k != null && k.equalsIgnoreCase(keyName)) {
				val = vals.get(i);
				break;
			}
		}
		return val;
	}
}
