/*
 * Keeps a pool of HTTPRequest slots behind a lazily created single instance and lets callers drive
 * each slot by its index. A caller reserves a slot with GetFreeRequestSlot, fills it through the
 * setters and starts it with ExcuteRequest. It then polls GetRequestState until the slot reports
 * complete (3) or failed (4), reads GetResponse and GetResponseCode, and returns the slot with
 * FreeRequestSlot. Each index-taking method first checks the index against the pool size and
 * ignores an out-of-range call or returns a default.
 */
package com.nortarel.app;

import java.util.ArrayList;

public class HTTPRequestManager {

	private static HTTPRequestManager ms_instance = null;
	/**
	 * A slot's position in this list is the number handed to callers; slots are only ever added.
	 */
	protected ArrayList<HTTPRequest> requestSlots = new ArrayList<HTTPRequest>();

	protected HTTPRequestManager() {
	}

	public static HTTPRequestManager getInstance() {
		if (ms_instance == null) {
			ms_instance = new HTTPRequestManager();
		}
		return ms_instance;
	}

	/**
	 * Appends slots rather than replacing them, so calling it twice with 4 gives 8 slots, numbered
	 * 0 to 7.
	 */
	public void Init(int _numRequestSlots) {
		for(int i = 0; i < _numRequestSlots; i++) {
			HTTPRequest request = new HTTPRequest();
			requestSlots.add(request);
		}
	}

	/**
	 * Skips reserved slots, so a request already being prepared or running keeps its own timeout.
	 */
	public void SetOverallTimeout(float _fTimeOut) {
		for(int i = 0; i < requestSlots.size(); i++) {
			if(requestSlots.get(i).IsAvailable()) {
				requestSlots.get(i).SetTimeOut(_fTimeOut);
			}
		}
	}

	public void SetTimeout(int _iRequestSlot, float _fTimeOut) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			requestSlots.get(_iRequestSlot).SetTimeOut(_fTimeOut);
		}
	}

	/**
	 * Starts a new thread per call; PreSend runs first on the calling thread so the state reads 2
	 * before run begins.
	 */
	public void ExcuteRequest(int _iRequestSlot) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			HTTPRequest request = requestSlots.get(_iRequestSlot);
			request.PreSend();

			Thread thread = new Thread(request);
			thread.start();
		}
	}

	/**
	 * Returns null for a bad index, or before a request has finished, since receivedData starts
	 * null.
	 */
	public byte[] GetResponse(int _iRequestSlot) {
		byte[] response = null;
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			HTTPRequest request = requestSlots.get(_iRequestSlot);

			try {
				response = request.GetReceivedData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	public int GetResponseCode(int _iRequestSlot) {
		int responseCode = -1;
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			responseCode = requestSlots.get(_iRequestSlot).GetResponseCode();
		}
		return responseCode;
	}

	public void SetResponseCode(int _iRequestSlot, int code) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			requestSlots.get(_iRequestSlot).SetResponseCode(code);
		}
	}

	public void SetURL(int _iRequestSlot, String _sURL) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			requestSlots.get(_iRequestSlot).SetURL(_sURL);
		}
	}

	public void SetConnectionMethod(int _iRequestSlot, String _sConnectionMethod) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			requestSlots.get(_iRequestSlot).SetConnectionMethod(_sConnectionMethod);
		}
	}

	public void AddHeader(int _iRequestSlot, String _sValue, String _sKey) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			requestSlots.get(_iRequestSlot).AddHeader(_sValue, _sKey);
		}
	}

	public void SetBodyData(int _iRequestSlot, byte[] _value) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			requestSlots.get(_iRequestSlot).SetBodyData(_value);
		}
	}

	public int GetRequestState(int _iRequestSlot) {
		// A bad index reports failed (4), so a polling loop stops instead of waiting forever.
		int iState = HTTPRequest.RequestStateEnum.RequestState_failed.GetValue();
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			iState = requestSlots.get(_iRequestSlot).GetState();
		}
		return iState;
	}

	/**
	 * Scans from slot 0 and reserves the first free one, e.g. with slot 0 reserved and slot 1 free
	 * it returns 1; -1 means every slot is reserved.
	 */
	public int GetFreeRequestSlot() {
		int slotIndex = -1;
		for(int i = 0; i < requestSlots.size(); i++) {
			if(requestSlots.get(i).IsAvailable()) {
				slotIndex = i;
				requestSlots.get(i).Reserve();
				break;
			}
		}
		return slotIndex;
	}

	public void FreeRequestSlot(int _iRequestSlot) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			requestSlots.get(_iRequestSlot).Free();
		}
	}

	/**
	 * Clears inputs and results but leaves the slot reserved and its state untouched.
	 */
	public void ResetRequestSlot(int _iRequestSlot) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			requestSlots.get(_iRequestSlot).Reset();
		}
	}

	/**
	 * Returns the state to Init with code -1 while keeping the request data, so the same request
	 * can be run again.
	 */
	public void ResetStateRequestSlot(int _iRequestSlot) {
		if((_iRequestSlot >= 0) && (_iRequestSlot < requestSlots.size())) {
			requestSlots.get(_iRequestSlot).ResetState();
		}
	}

}
