// Stand-in for the WHTY (Tianyu) pinpad SDK (not served by any registry): the callbacks through
// which RequestPos reports results (implemented by CallBackPos, which keeps the latest value of
// each).
package com.whty.huaxinsmart.api;

import java.util.HashMap;

public interface ICallBackPosInterface {

	void onConnectedDevice(boolean isSuccess);

	void onDisconnectedDevice(boolean isSuccess);

	void onUpdateWorkingKey(boolean[] isSuccess);

	void onUpdateMac(String data);

	void onUpdateMainKey(boolean isSuccess);

	void onSwipeCard(HashMap data);

	void onPinBlock(String pinBlock);

	void onResetCard(String data);

	void onOpenCard(boolean isSuccess);

	void onCloseCard(boolean isSuccess);

	void onTransCommand(String data);

	void onWaitEvent(HashMap data);

	void onDisplay(boolean isSuccess);

	void onInputAmount(String amount);

	void onInput(String input);

	void onWaitInput(String input);

	void onReceiveError(String errorCode, String errorMessage);
}
