/*
 * Drives a card-dispensing box over a Bluetooth link held by a lazily created HairpinBoxThread,
 * reached through the singleton from getInstance. connectBT must run before the box commands,
 * because they dereference that thread. Most commands share one pattern: return -9 when not
 * connected or -8 when the volatile busy flag is set, set the flag, send a fixed hex command
 * through sendReceive, and read the reply. A reply starting with 'N' carries two error-code bytes
 * at offsets 3 and 4, and one starting with 'P' carries payload from offset 5. The card-reading,
 * issuing and field 55 methods switch BluetoothThread to device 2 around their PBOC library calls
 * and switch back to 0 before returning.
 */
package com.FENDAVO.Hairpinbox;

import android.os.Handler;
import android.util.Log;

import com.valravex.imateinterface.ApduExchangeData;
import com.valravex.imateinterface.BluetoothLeListener;
import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.IcCardData;
import com.valravex.imateinterface.UtilTools;
import com.valravex.imateinterface.pbochighsdk.PbocCardData;
import com.valravex.imateinterface.pbochighsdk.PbocHighApi;
import com.valravex.imateinterface.pbocissuecard.PbocIssueCard;

import java.io.UnsupportedEncodingException;

public class HairpinBox {
	
	/**
	 * Busy flag. The box commands other than pbocApdu return -8 while it is set, set it before
	 * sending, and clear it on each return path.
	 */
	private volatile boolean isworking = false;
	/**
	 * Last failure code and message, read together through getErrorMsg(). They are overwritten on
	 * each failure and never cleared on success, so they keep describing the most recent failure
	 * after later successes.
	 */
	private String ErrorCode = "";
	private String ErrorMsg = "";
	/**
	 * One instance serves both readIcCardField55 and RunTlvScript for the lifetime of the
	 * singleton.
	 */
	private PbocHighApi pbocHighApi = new PbocHighApi();
	/**
	 * Holds BluetoothThread.PbocPushApdu between the save and restore in readIcCardField55 and
	 * RunTlvScript.
	 */
	private int savedPushApdu;
	
	private HairpinBox(){
	}
	
	/**
	 * Created eagerly when the class loads, so getInstance always returns this one object.
	 */
	private static final HairpinBox single = new HairpinBox();
	public static HairpinBox getInstance(){
		return single;
	}
	
	/**
	 * Static and null until the first connectBT call, which creates it.
	 */
	private static HairpinBoxThread cardboxThread =  null;
	/**
	 * Can be called repeatedly. The listener is replaced each time, but a connection is started
	 * only when the thread is neither connected nor already searching, so a call made while an
	 * attempt runs does not start a second one.
	 */
	public void connectBT(BluetoothLeListener bluetoothLeListener) {
		
		if ( cardboxThread == null ) {
			cardboxThread = new HairpinBoxThread();
		} 
		cardboxThread.setBluetoothListener(bluetoothLeListener);
		if ( !cardboxThread.isConnected() && !cardboxThread.isInSearching() ) {
			cardboxThread.connectDevice();
		}
	}
	
	/**
	 * The reference is kept after exitThread, so a later connectBT reuses this same thread object
	 * rather than creating a new one.
	 */
	public void closeBT(){
		if ( cardboxThread != null ) {
			cardboxThread.exitThread();
		}
	}
	
	public String getErrorMsg() {
		// Puts the message first and the code in brackets, e.g. ErrorMsg "设备忙" with code "-8"
		// gives "错误:设备忙[-8]".
		return String.format("错误:%s[%s]",ErrorMsg,ErrorCode);
	}
	
	public String GetFirmwareVersion() {
		/*
		 * 获取固件版本
		 * 
		 * */
		if ( !cardboxThread.isConnected() ) {
		    // Not connected: returns null here, whereas the int-returning commands return -9.
		    ErrorCode = "-9";
		    ErrorMsg = "蓝牙未连接";
		    return null;
		}
		if ( isworking ) {
		    ErrorCode = "-8";
		    ErrorMsg = "设备忙";
		    return null;
		}
		isworking = true ;
		
		// cmd is hex text, so cmd.length()/2 is its byte count; six hex digits send 3 bytes.
		String cmd = "43A430";
		byte[] receivedBytes = new byte[300];
		// ret is the reply length. A value of 0 or less, or a reply starting with neither 'N' nor
		// 'P', falls through to the timeout error below.
		int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,2);
		if ( ret > 0 ) {
			// An 'N' reply has its two ASCII error bytes turned into ErrorCode by getErrorNo and
			// into ErrorMsg by getErrorMsg(byte[]).
			if ( receivedBytes[0] == 'N' ) {
			    byte[] errCode = new byte[2];
				errCode[0] = receivedBytes[3];
				errCode[1] = receivedBytes[4];
				ErrorCode = getErrorNo(errCode);
				ErrorMsg = getErrorMsg(errCode);
				isworking = false ;
				return null ;
			} else if ( receivedBytes[0] == 'P' ) {
				byte[] version = new byte[20];
				// Copies at most 20 payload bytes from offset 5. With a 7-byte payload the other
				// 13 stay zero, and new String(version) still decodes all 20.
				System.arraycopy(receivedBytes, 5, version, 0, Math.min(payloadLength(ret, receivedBytes), version.length));
				isworking = false ;
				return new String(version);
			}
		}
		ErrorCode = "-1";
		ErrorMsg = "获取固件版本通讯超时";
		isworking = false ;
		return null ;
	}
	
	public int initDevice() {
		/*
		 * 初始化设备
		 * */
		if ( !cardboxThread.isConnected() ) {
		    ErrorCode = "-9";
		    ErrorMsg = "蓝牙未连接";
		    return -9 ;
		}
		if ( isworking ) {
		    ErrorCode = "-8";
		    ErrorMsg = "设备忙";
		    return -8 ;
		}
		isworking = true ;
		
		String cmd = "43303133323431303431303030303030";
		byte[] receivedBytes = new byte[300];
		// Passes 15 as the last sendReceive argument, the largest value any command in this class
		// uses.
		int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,15);
		if ( ret > 0 ) {
			if ( receivedBytes[0] == 'N' ) {
			    byte[] errCode = new byte[2];
				errCode[0] = receivedBytes[3];
				errCode[1] = receivedBytes[4];
				ErrorCode = getErrorNo(errCode);
				ErrorMsg = getErrorMsg(errCode);
				isworking = false ;
				return -2 ;
			}else if ( receivedBytes[0] == 'P' ) {
				byte[] DeviceInfo = new byte[20];
				// The Log call below prints only the first 16 of the 20 copied bytes.
				System.arraycopy(receivedBytes, 5, DeviceInfo, 0, Math.min(payloadLength(ret, receivedBytes), DeviceInfo.length));
				Log.i("HairpinBox", "DeviceDetect:"+new String(DeviceInfo,0,16) );
				isworking = false ;
				// The device info is only logged; callers get 0 for success, -2 for a device
				// error, or -1 for no usable reply.
				return 0 ;
			}
		}
		ErrorCode = "-1";
		ErrorMsg = "初始化设备通讯超时";
		isworking = false ;
		return -1 ;
	}
	
	public int checkBoxStatus(HairpinBoxStatus Boxstatus){
		/*
		 * 检查设备状态
		 * */
		if ( !cardboxThread.isConnected() ) {
		    ErrorCode = "-9";
		    ErrorMsg = "蓝牙未连接";
		    return -9 ;
		}
		if ( isworking ) {
		    ErrorCode = "-8";
		    ErrorMsg = "设备忙";
		    return -8 ;
		}
		isworking = true ;
		
		String cmd = "433130";
		byte[] receivedBytes = new byte[300];
		// The status reply carries its data directly after the 5-byte header.
		int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,2);
		if ( ret > 0 ) {
			if ( receivedBytes[0] == 'N' ) {
			    byte[] errCode = new byte[2];
				errCode[0] = receivedBytes[3];
				errCode[1] = receivedBytes[4];
				ErrorCode = getErrorNo(errCode);
				ErrorMsg = getErrorMsg(errCode);
				isworking = false ;
				return -2 ;
			}else if ( receivedBytes[0] == 'P' ) {
			    	// Three raw status bytes are read from offsets 5, 6 and 7 and stored in the
			    	// caller's object, which is the only output besides the return code.
			    	Boxstatus.setReaderCode(receivedBytes[5]);
			    	Boxstatus.setCardBoxCode(receivedBytes[6]);
			    	Boxstatus.setRecycleBinCode(receivedBytes[7]);
				isworking = false ;
				return 0 ;
			}
		}
		ErrorCode = "-1";
		ErrorMsg = "检查设备状态通讯超时";
		isworking = false ;
		return -1 ;
	}
	
	public int MoveCardToReader() {
		/*
		 * 移动卡片到读卡器
		 * 
		 * */
		if ( !cardboxThread.isConnected() ) {
		    ErrorCode = "-9";
		    ErrorMsg = "蓝牙未连接";
		    return -9 ;
		}
		if ( isworking ) {
		    ErrorCode = "-8";
		    ErrorMsg = "设备忙";
		    return -8 ;
		}
		isworking = true ;
		String cmd = "43323231";
		byte[] receivedBytes = new byte[300];
		// For this move command only the first reply byte matters: 'P' means success, and any
		// payload is ignored.
		int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,5);
		if ( ret > 0 ) {
			if ( receivedBytes[0] == 'N' ) {
			    byte[] errCode = new byte[2];
				errCode[0] = receivedBytes[3];
				errCode[1] = receivedBytes[4];
				ErrorCode = getErrorNo(errCode);
				ErrorMsg = getErrorMsg(errCode);
				isworking = false ;
				return -2 ;
			}else if ( receivedBytes[0] == 'P' ) {
				isworking = false ;
				return 0 ;
			}
		}
		ErrorCode = "-1";
		ErrorMsg = "移动卡片到读卡器通讯超时";
		isworking = false ;
		return -1 ;
	}
	
	public int moveCardToICC(){
		/*
		 * 接触IC卡片
		 * 
		 * */
		if ( !cardboxThread.isConnected() ) {
		    ErrorCode = "-9";
		    ErrorMsg = "蓝牙未连接";
		    return -9 ;
		}
		if ( isworking ) {
		    ErrorCode = "-8";
		    ErrorMsg = "设备忙";
		    return -8 ;
		}
		isworking = true ;
		String cmd = "434030";
		byte[] receivedBytes = new byte[300];
		// This command has the same return codes as MoveCardToReader: 0, -2, -1, -8 or -9.
		int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,5);
		if ( ret > 0 ) {
			if ( receivedBytes[0] == 'N' ) {
			    byte[] errCode = new byte[2];
				errCode[0] = receivedBytes[3];
				errCode[1] = receivedBytes[4];
				ErrorCode = getErrorNo(errCode);
				ErrorMsg = getErrorMsg(errCode);
				isworking = false ;
				return -2 ;
			}else if ( receivedBytes[0] == 'P' ) {
				isworking = false ;
				return 0 ;
			}
		}
		ErrorCode = "-1";
		ErrorMsg = "接触IC卡片通讯超时";
		isworking = false ;
		return -1 ;
	}
	
	public int takebackCard(){
		/*
		 * 回收卡片
		 * */
		if ( !cardboxThread.isConnected() ) {
		    ErrorCode = "-9";
		    ErrorMsg = "蓝牙未连接";
		    return -9 ;
		}
		if ( isworking ) {
		    ErrorCode = "-8";
		    ErrorMsg = "设备忙";
		    return -8 ;
		}
		isworking = true ;
		String cmd = "433331";
		byte[] receivedBytes = new byte[300];
		// This command uses the same reply handling as the other move commands, with no payload
		// read.
		int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,5);
		if ( ret > 0 ) {
			if ( receivedBytes[0] == 'N' ) {
			    byte[] errCode = new byte[2];
				errCode[0] = receivedBytes[3];
				errCode[1] = receivedBytes[4];
				ErrorCode = getErrorNo(errCode);
				ErrorMsg = getErrorMsg(errCode);
				isworking = false ;
				return -2 ;
			}else if ( receivedBytes[0] == 'P' ) {
				isworking = false ;
				return 0 ;
			}
		}
		ErrorCode = "-1";
		ErrorMsg = "回收卡片通讯超时";
		isworking = false ;
		return -1 ;
	}
	
	public int pbocReset(ApduExchangeData apduData){
		/*
		 * PBOC卡片复位
		 * */
		if ( !cardboxThread.isConnected() ) {
		    ErrorCode = "-9";
		    ErrorMsg = "Box蓝牙未连接";
		    // Unlike the commands above, each failure here also copies the formatted message into
		    // apduData through setErrorString, so the caller can read it from the exchange object.
		    apduData.setErrorString(getErrorMsg());
		    return -9 ;
		}
		if ( isworking ) {
		    ErrorCode = "-8";
		    ErrorMsg = "设备忙";
		    apduData.setErrorString(getErrorMsg());
		    return -8 ;
		}
		isworking = true ;
		int slot = apduData.getSlot();
		// Only slot 0 is handled. Any other slot clears the busy flag and returns -4.
		if( slot == 0 ){
			String cmd = "434930";
			byte[] receivedBytes = new byte[300];
			int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,5);
			if ( ret > 0 ) {
				if ( receivedBytes[0] == 'N' ) {
				    byte[] errCode = new byte[2];
					errCode[0] = receivedBytes[3];
					errCode[1] = receivedBytes[4];
					ErrorCode = getErrorNo(errCode);
					ErrorMsg = getErrorMsg(errCode);
					apduData.setErrorString(getErrorMsg());
					isworking = false ;
					return -2 ;
				}else if ( receivedBytes[0] == 'P' ) {
					// The ATR is sized to the payload, so ret 24 gives a 19-byte ATR from offsets
					// 5 to 23, and ret of 5 or less gives an empty one.
					byte[] ATR = new byte[payloadLength(ret, receivedBytes)];
					System.arraycopy(receivedBytes, 5,ATR, 0, ATR.length);
					apduData.setResetDataBytes(ATR);
					isworking = false ;
					return 0 ;
				}
			}
			ErrorCode = "-1";
			ErrorMsg = "IC卡复位通讯超时";
			isworking = false ;
			apduData.setErrorString(getErrorMsg());
			return -1 ;
		} else {
			ErrorCode = "-4";
			ErrorMsg = "选择slot错误";
			isworking = false ;
			apduData.setErrorString(getErrorMsg());
			return -4 ;
		}
	}
	
	public int pbocApdu(ApduExchangeData apduData){
		/*
		 * PBOC卡片APDU
		 * */
		int slot = apduData.getSlot();
		// Unlike pbocReset, this method checks neither the connection nor the busy flag and does
		// not set the flag; only the timeout and slot-error paths at the end clear it.
		if( slot == 0 ){
			// Only the first getInLength() bytes of the input buffer are sent, appended as hex
			// after the fixed command prefix.
			byte[] apduInTmp = new byte[apduData.getInLength()];
		    	System.arraycopy(apduData.getApduInBytes(),0,apduInTmp,0,apduInTmp.length);
		    
			String cmd = "434939" + UtilTools.Bytes2HexString(apduInTmp);
			byte[] receivedBytes = new byte[300];
			int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,5);
			if ( ret > 0 ) 
			{
				if ( receivedBytes[0] == 'N' ) {
				    byte[] errCode = new byte[2];
					errCode[0] = receivedBytes[3];
					errCode[1] = receivedBytes[4];
					ErrorCode = getErrorNo(errCode);
					ErrorMsg = getErrorMsg(errCode);
					apduData.setErrorString(getErrorMsg());
					return -2 ;
				}else if ( receivedBytes[0] == 'P' ) {
						int outLength = payloadLength(ret, receivedBytes);
						// A card reply must hold at least the two status bytes SW1 and SW2; a
						// shorter payload returns -1.
						if ( outLength < 2 ) {
							ErrorCode = "-1";
							ErrorMsg = "IC卡APDU返回数据错误";
							apduData.setErrorString(getErrorMsg());
							return -1 ;
						}
						byte[] outApduBytes = new byte[outLength];
						System.arraycopy(receivedBytes, 5, outApduBytes, 0, outLength);
						byte[] status = new byte[2];
						// The status word is the last two payload bytes, e.g. a reply ending 90 00
						// sets status {0x90, 0x00}.
						status[0] =  outApduBytes[outApduBytes.length-2];
						status[1] =  outApduBytes[outApduBytes.length-1];
						apduData.setStatus(status);
						
						// SW1 of 0x61 or 0x9F is treated as "more data waiting", with SW2 as its
						// length. A GET RESPONSE (00 C0 00 00 Le) is then sent with Le set to SW2,
						// so a reply of 61 1C sends 00 C0 00 00 1C.
						if( status[0] == 0x61 || status[0] == (byte)0x9F ){
						    	byte[] apduIn = new byte[5];
						    	apduIn[0] = 0x00; 
						    	apduIn[1] = (byte)0xC0;
						    	apduIn[2] = 0x00;
						    	apduIn[3] = 0x00;
						    	apduIn[4] = apduData.getStatus()[1];
						    	cmd = "434939" + UtilTools.Bytes2HexString(apduIn);
						    	// This reuses receivedBytes. On a 'P' reply, the fetched response
						    	// replaces outApduBytes and the status word.
						    	ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,5);
						    	if ( ret > 0 ){
							    	if ( receivedBytes[0] == 'N' ) {
							    	    byte[] errCode = new byte[2];
								    	errCode[0] = receivedBytes[3];
								    	errCode[1] = receivedBytes[4];
								    	ErrorCode = getErrorNo(errCode);
								    	ErrorMsg = getErrorMsg(errCode);
								    	apduData.setErrorString(getErrorMsg());
								    	return -2 ;
							    	}else if ( receivedBytes[0] == 'P' ) {
							    		outLength = payloadLength(ret, receivedBytes);
							    		if ( outLength < 2 ) {
							    			ErrorCode = "-1";
							    			ErrorMsg = "IC卡APDU返回数据错误";
							    			apduData.setErrorString(getErrorMsg());
							    			return -1 ;
							    		}
							    		outApduBytes = new byte[outLength];
							    		System.arraycopy(receivedBytes, 5, outApduBytes, 0, outLength);
									status[0] =  outApduBytes[outApduBytes.length-2];
									status[1] =  outApduBytes[outApduBytes.length-1];
									apduData.setStatus(status);
							    	}
						    	}else{
							    	ErrorCode = "-1";
							    	ErrorMsg = "IC卡APDU执行时通讯超时";
							    	apduData.setErrorString(getErrorMsg());
							    	return -1 ;
						    	}
						}
						
						// The output is reset first, so a reply that holds only the status word
						// leaves outLength 0 and the out bytes null.
						apduData.setOutLength(0);
						apduData.setApduOutBytes(null);
						// The data is everything except the trailing status word, so a 30-byte
						// reply ending in 90 00 yields 28 data bytes.
						if ( outApduBytes.length > 2 ) {
				    			// 如果有返回TLV数据，就设置apduData返回数据
				    			byte[] apduOUT = new byte[outApduBytes.length-2 ];
				    			System.arraycopy(outApduBytes, 0, apduOUT, 0, apduOUT.length);
				    			apduData.setApduOutBytes(apduOUT);
						    apduData.setOutLength(apduOUT.length);
						}
						return 0 ;
				}
			}
			ErrorCode = "-1";
			ErrorMsg = "IC卡APDU执行时通讯超时";
			isworking = false ;
			apduData.setErrorString(getErrorMsg());
			return -1 ;
		} else {
			ErrorCode = "-4";
			ErrorMsg = "选择Slot错误";
			isworking = false ;
			apduData.setErrorString(getErrorMsg());
			return -4 ;
		}
	}
	
	public int pbocCloseCard(int slot){
		/*
		 * 关闭卡
		 * */
		if ( !cardboxThread.isConnected() ) {
		    ErrorCode = "-9";
		    ErrorMsg = "蓝牙未连接";
		    return -9 ;
		}
		if ( isworking ) {
		    ErrorCode = "-8";
		    ErrorMsg = "设备忙";
		    return -8 ;
		}
		isworking = true ;
		
		if( slot == 0 ){
			String cmd = "434931";
			// Ten bytes are enough here because only the first byte and the error bytes at offsets
			// 3 and 4 are read.
			byte[] receivedBytes = new byte[10];
			int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,5);
			if ( ret > 0 ) {
				if ( receivedBytes[0] == 'N' ) {
				    byte[] errCode = new byte[2];
					errCode[0] = receivedBytes[3];
					errCode[1] = receivedBytes[4];
					ErrorCode = getErrorNo(errCode);
					ErrorMsg = getErrorMsg(errCode);
					isworking = false ;
					return -2 ;
				}else if ( receivedBytes[0] == 'P' ) {
					isworking = false ;
					return 0 ;
				}
			}
			ErrorCode = "-1";
			ErrorMsg = "关闭卡片通讯超时";
			isworking = false ;
			return -1 ;
		} else {
			ErrorCode = "-4";
			ErrorMsg = "选择Slot错误";
			isworking = false ;
			return -4 ;
		}
		
	}
	
	public int PushCard(){
		/*
		 * 卡片弹出
		 * */
		if ( !cardboxThread.isConnected() ) {
		    ErrorCode = "-9";
		    ErrorMsg = "蓝牙未连接";
		    return -9 ;
		}
		if ( isworking ) {
		    ErrorCode = "-8";
		    ErrorMsg = "设备忙";
		    return -8 ;
		}
		isworking = true ;
		String cmd = "433330";
		byte[] receivedBytes = new byte[300];
		int ret = cardboxThread.sendReceive(UtilTools.HexString2Bytes(cmd),cmd.length()/2,receivedBytes,6);
		if ( ret > 0 ) {
			if ( receivedBytes[0] == 'N' ) {
			    byte[] errCode = new byte[2];
				errCode[0] = receivedBytes[3];
				errCode[1] = receivedBytes[4];
				ErrorCode = getErrorNo(errCode);
				ErrorMsg = getErrorMsg(errCode);
				isworking = false ;
				return -2 ;
			}else if ( receivedBytes[0] == 'P' ) {
				isworking = false ;
				return 0 ;
			}
		}
		ErrorCode = "-1";
		ErrorMsg = "卡片弹出通讯超时";
		isworking = false ;
		return -1 ;
	}
	
	/**
	 * Turns the two ASCII code bytes into text, e.g. 'A','5' gives "A5", using the platform
	 * default charset.
	 */
	private String getErrorNo(byte[] errorCode) {
		return new String(errorCode);
	}
	
	/**
	 * Gives the data length after the 5-byte reply header, bounded by the buffer size. For
	 * example, ret 12 gives 7, ret 400 with a 300-byte buffer gives 295, and ret 5 or less gives
	 * 0.
	 */
	private static int payloadLength(int ret, byte[] receivedBytes) {
		int end = Math.min(ret, receivedBytes.length);
		return end > 5 ? end - 5 : 0;
	}
	
	/**
	 * Maps a two-character device code to a message in two stages: the letter codes A0 to AD and
	 * B0 to B2 are checked first, then the code is read as a decimal number.
	 */
	private String getErrorMsg(byte[] errorCode) {
		String errMsg = null;
		if ( errorCode[0] == 'A' && errorCode[1] == '0' ) {
		    errMsg = "发卡箱无卡";
		}else if ( errorCode[0] == 'A' && errorCode[1] == '1' ) {
			errMsg = "未定义错误";
		}else if ( errorCode[0] == 'A' && errorCode[1] == '2' ) {
			errMsg = "读卡模块通讯超时";
		}else if ( errorCode[0] == 'A' && errorCode[1] == '3' ) {
			errMsg = "读卡模块通讯重试次数超限";
		}else if ( errorCode[0] == 'A' && errorCode[1] == '4' ) {
			errMsg = "未定义错误";
		}else if ( errorCode[0] == 'A' && errorCode[1] == '5' ) {
			errMsg = "发卡堵塞";
		}else if ( errorCode[0] == 'A' && errorCode[1] == '6' ) {
		    errMsg = "读卡小车移动堵塞";
		}else if ( errorCode[0] == 'A' && errorCode[1] == '7' ) {
		    errMsg = "推卡机构移动失败";
		}else if ( errorCode[0] == 'A' && errorCode[1] == '8' ) {
			errMsg = "未定义错误";
		}else if ( errorCode[0] == 'A' && errorCode[1] == '9' ) {
			errMsg = "发卡钩位置异常";
		}else if ( errorCode[0] == 'A' && errorCode[1] == 'A' ) {
			errMsg = "未定义错误";
		}else if ( errorCode[0] == 'A' && errorCode[1] == 'B' ) {
			errMsg = "回收仓卡满";
		}else if ( errorCode[0] == 'A' && errorCode[1] == 'C' ) {
			errMsg = "发卡模块传感器异常";
		}else if ( errorCode[0] == 'A' && errorCode[1] == 'D' ) {
			errMsg = "发卡箱已移走,未放置在发卡机上";
		}else if ( errorCode[0] == 'B' && errorCode[1] == '0' ) {
			errMsg = "未接收到初始化命令";
		}else if ( errorCode[0] == 'B' && errorCode[1] == '1' ) {
			errMsg = "与蓝牙模块通讯错误";
		}else if ( errorCode[0] == 'B' && errorCode[1] == '2' ) {
			errMsg = "收到蓝牙模块数据校验错误";
		}
		if ( errMsg != null ) {
			return errMsg;
		}
		// A code that is not decimal, such as "C3", makes parseInt fail and becomes -1, which
		// reaches the default message. "07" parses to 7.
		String error = new String(errorCode);
		int errorNum;
		try {
			errorNum = Integer.parseInt(error);
		} catch (NumberFormatException e) {
			errorNum = -1;
		}
		switch ( errorNum ) {
			case 0: 
			    errMsg = "命令编码未定义";
			    break;
			case 1: 
			    errMsg = "参数错误";
			    break;
			case 2: 
			    errMsg = "命令无法执行";
			    break;
			case 3: 
			    errMsg = "功能未实现";
			    break;
			case 4: 
			    errMsg = "命令数据错误";
			    break;
			case 6: 
			    errMsg = "未接收到解密密钥";
			    break;
			case 9: 
			    errMsg = "带超时进卡/拔卡超时";
			    break;
			case 10: 
			    errMsg = "卡堵塞";
			    break;
			case 11: 
			    errMsg = "Shutter 错误";
			    break;
			case 13: 
			    errMsg = "卡片长度过长";
			    break;
			case 14: 
			    errMsg = "卡片长度过短";
			    break;
			case 15: 
			    errMsg = "FLASH 参数区域 CRC 错误";
			    break;
			case 16: 
			    errMsg = "卡位置移动(拔出错误)";
			    break;
			case 17: 
			    errMsg = "重进卡是卡堵塞";
			    break;
			case 18: 
			    errMsg = "两张卡错误";
			    break;
			case 20: 
			    errMsg = "读磁卡错误(VRC校验错)";
			    break;
			case 21: 
			    errMsg = "读磁卡错误(起始符错误,结束符错误或 LRC 错误)";
			    break;
			case 23: 
			    errMsg = "读磁卡错误(没有数据内容,只有起始符,结束符和 LRC)";
			    break;
			case 24: 
			    errMsg = "读磁卡错误(没有磁条或没有编码)";
			    break;
			case 30: 
			    errMsg = "电源掉电";
			    break;
			case 31: 
			    errMsg = "DSR 信号为 OFF";
			    break;
			case 32: 
			    errMsg = "电源电压高于 15V";
			    break;
			case 40: 
			    errMsg = "卡拔出错误";
			    break;
			case 43: 
			    errMsg = "IC 卡位置错误";
			    break;
			case 50: 
			    errMsg = "回收卡计数溢出";
			    break;
			case 60: 
			    errMsg = "IC卡或SAM卡Vcc条件异常";
			    break;
			case 61: 
			    errMsg = "IC卡或SAM卡ATR通讯错误";
			    break;
			case 62: 
			    errMsg = "IC 卡或 SAM 卡在当前激活条件下 ATR 无效";
			    break;
			case 63: 
			    errMsg = "IC 卡或 SAM 卡通讯过程中无响应";
			    break;
			case 64: 
			    errMsg = "IC 卡或 SAM 卡通讯错误(除无响应外)";
			    break;
			case 65: 
			    errMsg = "IC 卡或 SAM 卡未激活";
			    break;
			case 66: 
			    errMsg = "IC 卡或 SAM 卡不支持(仅对于非 EMV 激活)";
			    break;
			case 69: 
			    errMsg = "IC 卡或 SAM 卡不支持(仅对于 EMV 激活)";
			    break;
			case 73: 
			    errMsg = "EEPROM 错误";
			    break;
			case 80: 
			    errMsg = "加密公钥不存在";
			    break;
			case 81: 
			    errMsg = "加密模块硬件错误";
			    break;
			case 82: 
			    errMsg = "操作权限不满足";
			    break;
			// Numbers listed here without a specific message share one "undefined, ask the vendor"
			// text; any number not listed at all falls to default.
			case 5: 
		    case 7: 
		    case 8: 
		    case 12: 
		    case 19: 
		    case 22: 
		    case 25: 
		    case 26: 
		    case 27: 
		    case 28: 
		    case 29: 
		    case 33: 
		    case 34: 
		    case 35: 
		    case 36: 
		    case 37: 
		    case 38: 
		    case 39: 
		    case 41: 
		    case 42: 
		    case 44: 
		    case 45: 
		    case 51: 
		    case 52: 
		    case 67: 
		    case 68: 
		    	errMsg = "未定义错误,咨询发卡箱厂商";
		    	break;
		    default :
		    	errMsg = "未知的错误";
		    	break;
		}
		return errMsg;
	}
	
	public int readIcCard(IcCardData icCardInfo) {
		// 读取IC卡的卡号、持卡人、有效期、二磁道等信息
	    ApduExchangeData apdu = new ApduExchangeData();

	    // IC卡复位
	    apdu.reset();
	    // The card is reset in slot 0 first, and a failed reset returns its code (-9, -8, -2 or
	    // -1) without reading any records.
	    apdu.setSlot(0);
	    // pbocReset sets and clears the busy flag itself, so the flag is not held while
	    // readPbocRecords runs.
	    int retCode = pbocReset(apdu);
	    if ( retCode != 0 ) {
	    		return retCode ;
	    } else {
	    		// Logs the ATR as hex.
	    		Log.i("HairpinBox", UtilTools.Bytes2HexString(apdu.getResetDataBytes()) );
		    // 选择应用并读取记录：与iMate共用BluetoothThread.readPbocRecords，APDU经SetDevice(2)送到发卡箱
		    BluetoothThread.SetDevice(2);
		    retCode = BluetoothThread.readPbocRecords(icCardInfo, 0);
		    // Switches back to device 0 whatever readPbocRecords returned.
		    BluetoothThread.SetDevice(0);
		    // Only -5 gets its own message here; other non-zero results are returned with
		    // ErrorCode and ErrorMsg left unchanged.
		    if ( retCode == -5 ) {
		    		ErrorCode = "-5";
		    		ErrorMsg = "应用不支持";
			    isworking = false ;
		    }
		    return retCode ;
	    }
	}	

	public int issueCard(Handler logViewAppendHandler){
		//发卡

	    BluetoothThread.SetDevice(2);

	    // This value is passed to pbocIssueCard below.
	    int timeout = 20;

	    // A new issuer is built on each call. The SetDevice(2) above is undone on each of the
	    // three return paths.
	    PbocIssueCard pbocIssue = new PbocIssueCard();

	    // 初始化发卡环境
	    if ( pbocIssue.pbocIssueInit() != 0 ) {
			// If initialization fails, -2 is returned before any issuing parameter is set.
			ErrorCode = "-2";
			ErrorMsg = "发卡初始化失败";
			isworking = false ;
			BluetoothThread.SetDevice(0);
			return -2 ;
	    }

	    // The caller's Handler is given to the issuer as its status handler.
	    pbocIssue.setStatusHandler(logViewAppendHandler);
	    pbocIssue.setAppVer(0x20);
	    pbocIssue.setKmcIndex(1);
	    pbocIssue.setAppKeyBaseIndex(3);
	    pbocIssue.setIssuerRsaKeyIndex(2);

	    // The card data below is fixed in the code, so every issued card gets the same PAN, holder
	    // fields and AID.
	    pbocIssue.setPanString("8888800000123456");
	    pbocIssue.setExpireDateString("250802");
	    pbocIssue.setHolderNameString("testholder");
	    pbocIssue.setHolderIdType(0);
	    pbocIssue.setHolderIdString("110101199001011234");
	    pbocIssue.setDefaultPinString("000000");
	    pbocIssue.setPanSerialNo(1);
	    pbocIssue.setAidString("A000000333010101");
	    pbocIssue.setLabelString("debit");
	    pbocIssue.setCaIndex(0x4F);
	    pbocIssue.setIcRsaKeyLen(128);
	    pbocIssue.setIcRsaE(3);
	    pbocIssue.setCountryCode(156);
	    pbocIssue.setCurrencyCode(156);

	    try {
			// Any exception becomes -3, with its message as ErrorMsg; e.getMessage() may be null.
			pbocIssue.pbocIssueCard(timeout);
		} catch (Exception e) {
			ErrorCode = "-3";
			ErrorMsg = e.getMessage();
			isworking = false ;
			BluetoothThread.SetDevice(0);
			return -3 ;
		}

	    isworking = false ;
	    BluetoothThread.SetDevice(0);
	    return 0 ;
	}
	
	public int readIcCardField55(String dateTime, int atc, int transType, int amount, PbocCardData cardData){
		// Saves the current PbocPushApdu in savedPushApdu, then runs with SetDevice(2) and
		// PbocPushApdu 0. Both are restored on every return. A non-zero result from the core is
		// returned as is, with ErrorCode set to that number.
		savedPushApdu = BluetoothThread.PbocPushApdu;	
		BluetoothThread.SetDevice(2);
		BluetoothThread.PbocPushApdu = 0;
		
		// The transaction core is initialized again on every call, with fixed merchant arguments,
		// before the transaction is set up.
		int ret = pbocHighApi.iHxPbocHighInitCore("123456789000001","12345601","示例路1号101",156,156);
	    if(ret != 0){
			ErrorCode = ret + "";
			ErrorMsg = "初始化交易核心失败";
			BluetoothThread.SetDevice(0);
			BluetoothThread.PbocPushApdu = savedPushApdu;
			return ret;
		}   
		
		// This step runs only after the core initialized successfully, and it is given the
		// caller's date-time, ATC, transaction type, amount and cardData.
		ret = pbocHighApi.iHxPbocHighInitTrans(dateTime, atc, transType, amount,cardData);
	    if(ret != 0){
			ErrorCode = ret + "";
			ErrorMsg = "初始化交易失败";
			BluetoothThread.SetDevice(0);
			BluetoothThread.PbocPushApdu = savedPushApdu;
			return ret;
		}   
		  
		BluetoothThread.SetDevice(0);
		BluetoothThread.PbocPushApdu = savedPushApdu;
		return 0 ;	
	}
	
	/**
	 * Runs, like readIcCardField55, with SetDevice(2) and PbocPushApdu 0, and restores both on
	 * every return. The new field 55 is appended to newField55 unless it is null. A non-zero
	 * result from the core is returned as is.
	 */
	public int RunTlvScript(String TlvScript, StringBuilder newField55){
		// The 513-byte buffer receives the new field 55, and the core reports the number of bytes
		// it used in length[0].
		byte[] outField55 = new byte[513];
		int[] length = new int[1];
		savedPushApdu = BluetoothThread.PbocPushApdu;
		BluetoothThread.SetDevice(2);
		BluetoothThread.PbocPushApdu = 0;

		int ret = pbocHighApi.iHxPbocHighDoTrans(TlvScript,outField55,length);
	    if(ret != 0){
			ErrorCode = ret + "";
			ErrorMsg = "初始化交易失败";
			BluetoothThread.SetDevice(0);
			BluetoothThread.PbocPushApdu = savedPushApdu;
			return ret;
		}
		
		if ( newField55 != null ) {
			// Only the first length[0] bytes are decoded, using the platform charset, and
			// appended, so any existing builder content is kept.
			newField55.append(new String(outField55,0,length[0]));
		}
		
		BluetoothThread.SetDevice(0);
		BluetoothThread.PbocPushApdu = savedPushApdu;
		return 0;	
	}
}
