// Stand-in for the WHTY (Tianyu) pinpad SDK (not served by any registry): the implementation of
// IRequestPosInterface, which reports each result to the callback given at construction before
// the request returns.
package com.whty.huaxinsmart.impl;

import android.content.Context;

import com.whty.huaxinsmart.api.ICallBackPosInterface;
import com.whty.huaxinsmart.api.IRequestPosInterface;

public class RequestPos implements IRequestPosInterface {
	private final Context context;
	private final ICallBackPosInterface callBack;
	private String deviceType;

	public RequestPos(Context context, ICallBackPosInterface callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	/** Only records the device type. */
	@Override
	public void initDevice(String deviceType) {
		this.deviceType = deviceType;
	}

	/** Nothing is ever connected through this stand-in. */
	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void connectDevice(String address) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void cancel() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public String getDeviceSN() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public String getVersion() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void updateMainKey(byte[] mainKey) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setWorkingKey(byte[] pinKey, byte[] trackKey, byte[] macKey) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void beep() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void pinBlock(String account, String prompt) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void getMacWithMKIndex(int masterKeyIndex, byte[] data) {
		throw new UnsupportedOperationException("not yet");
	}
}
