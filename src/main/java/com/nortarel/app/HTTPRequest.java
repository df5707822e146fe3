/*
 * Holds one HTTP request's URL, method, headers, body and timeout, runs it on a background thread
 * through HttpURLConnection, and stores the status code and response bytes for another thread to
 * poll. A caller fills the fields with the setters and calls PreSend, then starts run on a thread.
 * run dispatches on the method string to one of four near-identical executors. Each executor opens
 * the connection, sends the headers (and a body for POST and PUT), reads the whole response into a
 * reused buffer and sets the state to complete or failed. Free wipes the object and marks it
 * available again.
 */
package com.nortarel.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// Runs within the thread created and called by the HTTPRequestManager,
// each instance is acting as a single slot doing one request at a time.

public class HTTPRequest implements Runnable {

	protected static final boolean REQUESTLOGGING = false;

	/**
	 * Request lifecycle; GetValue exposes the numbers 0 to 4 so callers compare plain ints, e.g. a
	 * poller waits for 3 (complete) or 4 (failed).
	 */
	protected enum RequestStateEnum {
		RequestState_None(0),
		RequestState_Init(1),
		RequestState_InProgress(2),
		RequestState_complete(3),
		RequestState_failed(4);

		private int value;

		RequestStateEnum(int value) {
			this.value = value;
		}
		public int GetValue() {
			return value;
		}
	}

	// data for HTTP request
	protected String sURL = "";
	protected String sConnectionMethod = "";
	/**
	 * Header name maps to value; a repeated name overwrites the earlier value.
	 */
	protected HashMap<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Only POST and PUT send this, and both need it non-null because its length is read to set
	 * Content-Length.
	 */
	protected byte[] bodyData = null;

	// response handling
	protected boolean bReserve = false;
	protected RequestStateEnum eState = RequestStateEnum.RequestState_None;
	/**
	 * In seconds; each executor multiplies by 1000 and truncates to int milliseconds for both
	 * connect and read timeouts, so the default 30.0 gives 30000 ms.
	 */
	protected float fTimeOut = 30.0f;
	/**
	 * -1 means no status yet; ResetState restores it.
	 */
	protected int responseCode = -1;
	/**
	 * 4096-byte read buffer, allocated on the first run and reused by every later request on this
	 * slot.
	 */
	protected byte[] byteChunk = null;
	/**
	 * Accumulates the response body; it is reset before each read so successive responses on one
	 * slot don't mix.
	 */
	protected ByteArrayOutputStream baos = new ByteArrayOutputStream();
	protected byte[] receivedData = null;
	protected int receivedDataSize = 0;

	/**
	 * Leaves the state at Init, not None, since ResetState runs last.
	 */
	public HTTPRequest() {
		Reset();
		ResetState();
	}

	/**
	 * Clears request inputs and results but keeps the timeout, the reservation flag and the state.
	 */
	public void Reset() {
		sURL = "";
		sConnectionMethod = "";
		headerMap.clear();
		bodyData = null;
		receivedData = null;
		receivedDataSize = 0;
	}

	public void ResetState() {
		eState = RequestStateEnum.RequestState_Init;
		responseCode = -1;
	}

	public void SetURL(String _sURL) {
		sURL = _sURL;
	}

	public void SetConnectionMethod(String _sConnectionMethod) {
		sConnectionMethod = _sConnectionMethod;
	}

	/**
	 * Value comes first and key second, the reverse of the map's put order.
	 */
	public void AddHeader(String _sValue, String _sKey) {
		headerMap.put(_sKey, _sValue);
	}

	public void SetBodyData(byte[] _byteValue) {
		bodyData = _byteValue;
	}

	public void SetTimeOut(float _fTimeOut) {
		fTimeOut = _fTimeOut;
	}

	public boolean IsAvailable() {
		return !bReserve;
	}

	public int GetState() {
		return eState.GetValue();
	}

	public byte[] GetReceivedData() {
		return receivedData;
	}

	public int GetReceivedDataSize() {
		return receivedDataSize;
	}

	public int GetResponseCode() {
		return responseCode;
	}

	public void SetResponseCode(int code) {
		responseCode = code;
	}

	public void Reserve() {
		bReserve = true;
	}

	/**
	 * Releases the slot and wipes it, so the next holder starts with empty fields, Init state and
	 * code -1; the timeout is kept.
	 */
	public void Free() {
		bReserve = false;
		Reset();
		ResetState();
	}

	/**
	 * Marks the request in progress before its thread starts, so a poller reading the state right
	 * after launch sees 2 rather than a leftover Init or complete.
	 */
	public void PreSend() {
		eState = RequestStateEnum.RequestState_InProgress;
	}

	@Override
	public void run() {
		if(byteChunk == null) {
			byteChunk = new byte[4096];
		}

		// JVM-wide system property, set on every run, that lets HttpURLConnection reuse persistent
		// connections.
		System.setProperty("http.keepAlive", "true");

		eState = RequestStateEnum.RequestState_InProgress;
		// Matching is exact and case-sensitive; any other string runs nothing and the state stays
		// InProgress.
		if(sConnectionMethod.equals("GET")) {
			ExcuteGet();
		} else if(sConnectionMethod.equals("POST")) {
			ExcutePost();
		} else if(sConnectionMethod.equals("PUT")) {
			ExcutePut();
		} else if(sConnectionMethod.equals("DELETE")) {
			ExcuteDelete();
		}
	}

	protected void ExcuteGet() {
		// An empty URL fails at once without opening a connection.
		if(sURL.equals("")) {
			eState = RequestStateEnum.RequestState_failed;
		} else {
			HttpURLConnection con = null;
			try {
				URL url = new URL(sURL);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod(sConnectionMethod);
				con.setConnectTimeout((int)(fTimeOut * 1000.0f));
				con.setReadTimeout((int)(fTimeOut * 1000.0f));
				con.setUseCaches(false);
				for(Map.Entry<String,String> header:headerMap.entrySet()){
					con.setRequestProperty(header.getKey(), header.getValue());
				}
				// Set after the caller's headers, so it replaces any Connection header they added.
				con.setRequestProperty("Connection", "keep-alive");
				con.connect();

				// HttpURLConnection returns -1 when the reply is not valid HTTP, which is treated
				// as failure with no body read.
				responseCode = con.getResponseCode();

				if(responseCode < 0) { // not accessible
					eState = RequestStateEnum.RequestState_failed;
					return;
				}

				baos.reset();
				// Non-2xx bodies are still read, from the error stream, and the state still ends
				// as complete, so callers must check the code.
				BufferedInputStream in;
				// HTTP responses between 200 and 299 are positive
				if((responseCode >= 200) && (responseCode < 300)) {
					in = new BufferedInputStream(con.getInputStream());
				} else {
					in = new BufferedInputStream(con.getErrorStream());
				}
				int n;
				// read returns -1 at end of stream, ending the loop; each pass copies only the n
				// bytes actually filled.
				while ((n = in.read(byteChunk)) > 0) {
					baos.write(byteChunk, 0, n);
				}
				in.close();
				// toByteArray gives a fresh copy, so the next request can reset the shared buffer
				// without touching this result.
				receivedDataSize = baos.size();
				receivedData = baos.toByteArray();
				eState = RequestStateEnum.RequestState_complete;
			} catch (Exception e) {
				// Any failure, such as a malformed URL, a timeout or an I/O error, lands here;
				// responseCode keeps whatever was set before the failure.
				e.printStackTrace();
				eState = RequestStateEnum.RequestState_failed;
			} finally {
				// Runs on every path, including the early return for a negative code.
				if(con != null) {
					con.disconnect();
				}
			}
		}
	}

	protected void ExcutePost() {
		if(sURL.equals("")) {
			eState = RequestStateEnum.RequestState_failed;
		} else {
			HttpURLConnection con = null;
			try {
				URL url = new URL(sURL);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod(sConnectionMethod);
				con.setConnectTimeout((int)(fTimeOut * 1000.0f));
				con.setReadTimeout((int)(fTimeOut * 1000.0f));
				con.setUseCaches(false);
				for(Map.Entry<String,String> header:headerMap.entrySet()){
					con.setRequestProperty(header.getKey(), header.getValue());
				}
				con.setRequestProperty("Connection", "keep-alive");
				// Throws if no body was set, and the catch then marks the request failed.
				con.setRequestProperty("Content-Length", Integer.toString(bodyData.length));
				con.setDoOutput(true);

				// Getting the output stream opens the connection, so the body is fully written
				// before connect, which then has nothing left to do.
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.write(bodyData);
				wr.flush();
				wr.close();

				con.connect();

				responseCode = con.getResponseCode();

				if(responseCode < 0) { // not accessible
					eState = RequestStateEnum.RequestState_failed;
					return;
				}

				baos.reset();
				BufferedInputStream in;
				// HTTP responses between 200 and 299 are positive
				if((responseCode >= 200) && (responseCode < 300)) {
					in = new BufferedInputStream(con.getInputStream());
				} else {
					in = new BufferedInputStream(con.getErrorStream());
				}
				int n;
				while ((n = in.read(byteChunk)) > 0) {
					baos.write(byteChunk, 0, n);
				}
				in.close();
				receivedDataSize = baos.size();
				receivedData = baos.toByteArray();
				eState = RequestStateEnum.RequestState_complete;
			} catch (Exception e) {
				e.printStackTrace();
				eState = RequestStateEnum.RequestState_failed;
			} finally {
				if(con != null) {
					con.disconnect();
				}
			}
		}
	}

	/**
	 * Same sequence as POST: the body is required and is written before the status is read.
	 */
	protected void ExcutePut() {
		if(sURL.equals("")) {
			eState = RequestStateEnum.RequestState_failed;
		} else {
			HttpURLConnection con = null;
			try {
				URL url = new URL(sURL);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod(sConnectionMethod);
				con.setConnectTimeout((int)(fTimeOut * 1000.0f));
				con.setReadTimeout((int)(fTimeOut * 1000.0f));
				con.setUseCaches(false);
				for(Map.Entry<String,String> header:headerMap.entrySet()){
					con.setRequestProperty(header.getKey(), header.getValue());
				}
				con.setRequestProperty("Connection", "keep-alive");
				con.setRequestProperty("Content-Length", Integer.toString(bodyData.length));
				con.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.write(bodyData);
				wr.flush();
				wr.close();

				con.connect();
				responseCode = con.getResponseCode();
				if(responseCode < 0) { // not accessible
					eState = RequestStateEnum.RequestState_failed;
					return;
				}

				baos.reset();
				BufferedInputStream in;
				// HTTP responses between 200 and 299 are positive
				if((responseCode >= 200) && (responseCode < 300)) {
					in = new BufferedInputStream(con.getInputStream());
				} else {
					in = new BufferedInputStream(con.getErrorStream());
				}
				int n;
				while ((n = in.read(byteChunk)) > 0) {
					baos.write(byteChunk, 0, n);
				}
				in.close();
				receivedDataSize = baos.size();
				receivedData = baos.toByteArray();
				eState = RequestStateEnum.RequestState_complete;
			} catch (Exception e) {
				eState = RequestStateEnum.RequestState_failed;
			} finally {
				if(con != null) {
					con.disconnect();
				}
			}
		}
	}

	/**
	 * Same sequence as GET; no body is sent even if one was set.
	 */
	protected void ExcuteDelete() {
		if(sURL.equals("")) {
			eState = RequestStateEnum.RequestState_failed;
		} else {
			HttpURLConnection con = null;
			try {
				URL url = new URL(sURL);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod(sConnectionMethod);
				con.setConnectTimeout((int)(fTimeOut * 1000.0f));
				con.setReadTimeout((int)(fTimeOut * 1000.0f));
				con.setUseCaches(false);
				for(Map.Entry<String,String> header:headerMap.entrySet()){
					con.setRequestProperty(header.getKey(), header.getValue());
				}
				con.setRequestProperty("Connection", "keep-alive");
				con.connect();

				responseCode = con.getResponseCode();

				if(responseCode < 0) { // not accessible
					eState = RequestStateEnum.RequestState_failed;
					return;
				}

				baos.reset();
				BufferedInputStream in;
				// HTTP responses between 200 and 299 are positive
				if((responseCode >= 200) && (responseCode < 300)) {
					in = new BufferedInputStream(con.getInputStream());
				} else {
					in = new BufferedInputStream(con.getErrorStream());
				}
				int n;
				while ((n = in.read(byteChunk)) > 0) {
					baos.write(byteChunk, 0, n);
				}
				in.close();
				receivedDataSize = baos.size();
				receivedData = baos.toByteArray();
				eState = RequestStateEnum.RequestState_complete;
			} catch (Exception e) {
				e.printStackTrace();
				eState = RequestStateEnum.RequestState_failed;
			} finally {
				if(con != null) {
					con.disconnect();
				}
			}
		}
	}

}
