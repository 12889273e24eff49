/*
 * Records the results of the device SDK's callbacks in public fields, one field (or one pair) per
 * callback, so other code can read the latest outcome after a request. Each callback only assigns
 * its arguments, and the connect callback also prints its result. No field is reset or guarded by
 * a lock, so a value stays until the next callback of the same kind overwrites it.
 */
package com.valravex.imateinterface.pinpad;

import com.whty.huaxinsmart.api.ICallBackPosInterface;

import java.util.HashMap;

class CallBackPos implements ICallBackPosInterface {
	/**
	 * Until the matching callback runs, boolean fields hold false and reference fields hold null,
	 * so reading false or null can also mean that no callback has arrived yet.
	 */
	public boolean onConnectedDeviceResultIsSuccess;
	/**
	 * Holds the array reference exactly as passed to onUpdateWorkingKey.
	 */
	public boolean[] onUpdateWorkingKeyResultIsSuccess;
	public boolean onDisconnectedDeviceResultIsSuccess;
	public String onUpdateMacResultData;
	public boolean onUpdateMainKeyResultIsSuccess;
	public HashMap onSwipeCardResultData;
	public String onPinBlockResultPinBlock;
	public String onResetCardResultData;
	public boolean onOpenCardResultIsSuccess;
	public boolean onCloseCardResultIsSuccess;
	public String onTransCommandResultData;
	public HashMap onWaitEventResultData;
	public boolean onDisplayResultIsSuccess;
	public String onInputAmountResultInput;
	public String onInputResultInput;
	public String onWaitInputResultInput;
	public String onReceiveErrorCode;
	public String onReceiveErrorMessage;

	public CallBackPos() {
		super();
	}

	public void onConnectedDevice(boolean isSuccess) {
		System.out.println("onConnectedDevice:" + isSuccess);
		onConnectedDeviceResultIsSuccess = isSuccess;
	}

	public void onDisconnectedDevice(boolean isSuccess) {
		onDisconnectedDeviceResultIsSuccess = isSuccess;
	}

	public void onUpdateWorkingKey(boolean[] isSuccess) {
		onUpdateWorkingKeyResultIsSuccess = isSuccess;
	}

	public void onUpdateMac(String data) {
		onUpdateMacResultData = data;
	}

	public void onUpdateMainKey(boolean isSuccess) {
		onUpdateMainKeyResultIsSuccess = isSuccess;
	}

	public void onSwipeCard(HashMap data) {
		onSwipeCardResultData = data;
	}

	public void onPinBlock(String pinBlock) {
		onPinBlockResultPinBlock = pinBlock;
	}

	public void onResetCard(String data) {
		onResetCardResultData = data;
	}

	public void onOpenCard(boolean isSuccess) {
		onOpenCardResultIsSuccess = isSuccess;
	}

	public void onCloseCard(boolean isSuccess) {
		onCloseCardResultIsSuccess = isSuccess;
	}

	public void onTransCommand(String data) {
		onTransCommandResultData = data;
	}

	public void onWaitEvent(HashMap data) {
		onWaitEventResultData = data;
	}

	public void onDisplay(boolean isSuccess) {
		onDisplayResultIsSuccess = isSuccess;
	}

	public void onInputAmount(String amount) {
		onInputAmountResultInput = amount;
	}

	public void onInput(String input) {
		onInputResultInput = input;
	}

	public void onWaitInput(String input) {
		onWaitInputResultInput = input;
	}

	/**
	 * Code and message are written in the same call, so after an error the pair describes one
	 * report.
	 */
	public void onReceiveError(String errorCode, String errorMessage) {
		onReceiveErrorCode = errorCode;
		onReceiveErrorMessage = errorMessage;
	}
}
