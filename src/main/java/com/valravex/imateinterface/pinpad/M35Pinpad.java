/*
 * Implements PinpadInterface over a Bluetooth PIN pad driven by the LandiMPos reader. It finds a
 * bonded device whose name contains "M35-" or "M36-" and opens it. It then loads master, PIN and
 * MAC keys, reads device info, takes PIN entry, encrypts or decrypts data and computes MACs. Every
 * reader call is asynchronous, so a method resets the shared static threadController and starts
 * the call with a listener that stores a flag (0 success, 1 error), any result in exchangeObject,
 * and the error code and text in fields; it then waits on the latch and turns the flag into a
 * return value or an exception. keyAlgorithm 1 selects the reader's international routines and 2
 * its national (SM4) ones, while getPinPlain decrypts a PIN block locally with 3DES.
 */
package com.valravex.imateinterface.pinpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.valravex.imateinterface.BluetoothThread;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.android.mpos.reader.model.ENCTYPT_TYPE_ENUM;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.SM4KeyTypeEnum;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.security.Key;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class M35Pinpad  implements PinpadInterface {
	private BluetoothDevice currentDevice;
	/**
	 * Obtained at construction from BluetoothThread's context, so BluetoothThread.getInstance()
	 * must already return an instance when an M35Pinpad is created.
	 */
	private LandiMPos reader = LandiMPos.getInstance(BluetoothThread.getInstance().mContext);
	private boolean mIsConnected = false;
	/**
	 * Cached device info filled by getSerialNo or getVersion; powerOff and connect2M35 set it back
	 * to null so the next read asks the device again.
	 */
	private MPosDeviceInfo deviceInfo;
	/**
	 * Static, so every M35Pinpad instance shares one latch, flag and exchangeObject; each device
	 * call must get past waitLatch before another starts, or their flags and results mix.
	 */
	private static ThreadController threadController = new ThreadController(); 
	/**
	 * Written by the listeners' onError callbacks and read only to build exception messages after
	 * waitLatch.
	 */
	private String mErrorMessage;
	private int    mErrorCode;
	
	public M35Pinpad() {
		Log.i("zbh", "reader = "+reader);
	}
	@Override
	public void setKeyMode(int data) {
	}

	@Override
	public void setBaund(long data) {
	}

	@Override
	public void powerOn() throws Exception {
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		
		// A reader that reports connected is probed with a MAC over eight zero bytes: flag 0
		// returns without reconnecting, while an error closes the device and falls through to
		// connect2M35 below. A reader that is not connected goes straight to connect2M35.
		if(reader.isConnected()){
			// 用一次MAC计算检测连接是否真正可用
			threadController.resetLatch();
			byte mByte[] = new byte[8];
				reader.calculateMac(mByte,new BasicReaderListeners.CalcMacListener() {
					@Override
					public void onError(int errCode, String message) {
						threadController.setFlag(1);
						threadController.countDown();
						System.out.println("calculateMac err");
					}
					@Override
					public void onCalcMacSucc(byte[] mac) {
						threadController.setFlag(0);
						threadController.countDown();
						System.out.println("calculateMac ok");
					}
				});
			threadController.waitLatch();
			if(threadController.getFlag()!=0){
				reader.closeDevice(null);
				// Pause of 500 ms after closeDevice before connect2M35 opens the link again.
				Thread.sleep(500);
				System.out.println("link real error，need to poweron again");
			}
			else{
				System.out.println("M35 has Linked");
				return;
			}
				
		}
		else{
			System.out.println("link error，need to poweron again");
		}
		connect2M35();
		
	}
	
	/**
	 * Clears cached device info, picks the paired device via LDbluetoothSearch, opens it in duplex
	 * mode over Bluetooth and blocks until openSucc or openFail reports back.
	 */
	private void connect2M35() throws Exception {
		deviceInfo = null;
		currentDevice = LDbluetoothSearch();
		
		// No bonded device with a matching name: fail before touching the reader.
		if(currentDevice == null){
			throw new Exception("M35 bluetooth didn't pair");
		}
		// 建立连接
		DeviceInfo deviceinfo = new DeviceInfo();
		deviceinfo.setName(currentDevice.getName());
		deviceinfo.setIdentifier(currentDevice.getAddress());
		deviceinfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		threadController.resetLatch();
	    // openSucc sets mIsConnected and calls BluetoothThread.M35Connected before counting down,
	    // so both are done by the time waitLatch returns here.
	    reader.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, deviceinfo, new BasicReaderListeners.OpenDeviceListener() {
			@Override
			public void openSucc() {
				System.out.println("open success");
				mIsConnected = true;
				BluetoothThread.getInstance().M35Connected();
				threadController.setFlag(0);
				threadController.countDown();
			}
			
			@Override
			public void openFail() {
				System.out.println("open fail");
				threadController.setFlag(1);
				threadController.countDown();
			}
		});
		threadController.waitLatch();
		Log.i("zbh", "threadController.getFlag():"+threadController.getFlag());
	    // A nonzero flag means openFail was reported.
	    if(threadController.getFlag()!=0){
	    	throw new Exception("蓝牙手柄连接失败"); // 连接M35的蓝牙手柄失败
	    }
		
	}

	@Override
	public void powerOff() throws Exception {
		// Only drops the cached device info; nothing is sent to the reader and the link stays
		// open.
		deviceInfo = null;
	}

	@Override
	public void pinpadSetup(String initScript, byte[] key) {
	}

	@Override
	public void cancel() {
		// Goes straight to the reader without deviceTest, unlike the other device calls.
		reader.cancleTrade();
	}

	@Override
	public byte[] getSerialNo() throws Exception {
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		
		// Device info is fetched once and reused until cleared; pinpadSN is turned into bytes with
		// the platform default charset.
		if(deviceInfo == null){
			threadController.resetLatch();
			reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
				            @Override
				            public void onError(int errCode, String message) {
				            	mErrorCode = errCode;
				            	mErrorMessage = message;
				            	threadController.setFlag(1);
								threadController.countDown();
				            }
				            @Override
				            public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
				            	deviceInfo = mPosDeviceInfo;
				            	System.out.println("GetDeviceInfoSucc");
				            	threadController.setFlag(0);
								threadController.countDown();
				            }
				        });		
			threadController.waitLatch();
			Log.i("zbh", "threadController.getFlag():"+threadController.getFlag());
		    if(threadController.getFlag()!=0){
		    	throw new Exception("获取序列号信息失败:"+mErrorMessage+"["+mErrorCode+"]"); 
		    }
			return deviceInfo.pinpadSN.getBytes();
		}
		else
		{
			return deviceInfo.pinpadSN.getBytes();
		}
	}

	@Override
	public void reset(boolean isClearKey) throws Exception {
		// Succeeds whenever deviceTest passes; nothing is sent to the device.
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		
		return;
	}

	@Override
	public byte[] getVersion() throws Exception {
		
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		
		if(deviceInfo == null){
			threadController.resetLatch();
			reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
				            @Override
				            public void onError(int errCode, String message) {
				            	mErrorCode = errCode;
				            	mErrorMessage = message;
				            	threadController.setFlag(1);
								threadController.countDown();
				            }
				            @Override
				            public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
				            	deviceInfo = mPosDeviceInfo;
				            	System.out.println("GetDeviceInfoSucc");
				            	threadController.setFlag(0);
								threadController.countDown();
				            }
				        });		
			threadController.waitLatch();
			Log.i("zbh", "threadController.getFlag():"+threadController.getFlag());
		    if(threadController.getFlag()!=0){
		    	throw new Exception("获取版本信息失败:"+mErrorMessage+"["+mErrorCode+"]"); 
		    }
		    // Version bytes are hardwareVer and userSoftVer joined by a comma, e.g. hardware "H1"
		    // and software "S2" give "H1,S2".
		    String strVersion =	deviceInfo.hardwareVer+","+deviceInfo.userSoftVer;
			return strVersion.getBytes();
		}
		else
		{
			String strVersion =	deviceInfo.hardwareVer+","+deviceInfo.userSoftVer;
			return strVersion.getBytes();
		}
	}

	@Override
	public void updateMasterKey(int keyAlgorithm, int keyIdx, byte[] keyValue, int keyLen) throws Exception {
		// 先用设备解密新主密钥，再下载
		byte[] result = encrypt(keyAlgorithm, 2, keyIdx,-1, keyValue, keyLen);
		// The key is decrypted on the device with cryptMode 2 under master index keyIdx, and that
		// plaintext is loaded at the same index, so its length must still pass downloadMasterKey's
		// check.
		downloadMasterKey(keyAlgorithm, keyIdx, result, result.length);
	}

	@Override
	public void downloadMasterKey(int keyAlgorithm, int keyIdx, byte[] keyValue, int keyLen) throws Exception {
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		
		// keyLen must equal 20, or 24 when keyAlgorithm is 2; the check uses keyLen, not
		// keyValue.length.
		int length = 20;
		if (keyAlgorithm == 2)
			length = 24;
		if (keyLen != length) {
			throw new Exception("密钥长度错误");
		}
		// Cast to one byte, so only the low 8 bits reach the device, e.g. 257 becomes 1.
		byte bkeyIdx = (byte) keyIdx;
		threadController.resetLatch();
		if(keyAlgorithm == 1){
			reader.loadMasterKey(bkeyIdx, keyValue, new BasicReaderListeners.LoadMasterKeyListener() {
							@Override
				            public void onError(int errCode, String message) {
								mErrorCode = errCode;
				            	mErrorMessage = message;
				            	threadController.setFlag(1);
								threadController.countDown();
				            }
							
							@Override
							public void onLoadMasterKeySucc() {
								threadController.setFlag(0);
								threadController.countDown();
							}
							
							
				        });
		}
		else if(keyAlgorithm == 2){
			// SM4 master keys go through the generic loadSm4Key, with key ID 0 and the slot given
			// as the master index.
			LoadKeyParameter kp = new LoadKeyParameter();
			kp.setKeyType(SM4KeyTypeEnum.SM4_KEYTYPE_MKEY);
			kp.setKey(keyValue);
			kp.setMasterKeyIndex(bkeyIdx);
			kp.setKeyID((byte) 0);
			reader.loadSm4Key(kp, new BasicReaderListeners.LoadSm4KeyListener() {
				@Override
	            public void onError(int errCode, String message) {
					mErrorCode = errCode;
	            	mErrorMessage = message;
	            	threadController.setFlag(1);
					threadController.countDown();
	            }
				
				@Override
				public void onLoadSm4KeySucc() {
					threadController.setFlag(0);
					threadController.countDown();
				}
			});
		}
		// Reached after either branch has started its call; the flag left by the listener decides
		// between returning and throwing.
		threadController.waitLatch();
	    if(threadController.getFlag()!=0){
	    	throw new Exception("下载主密钥失败:"+mErrorMessage+"["+mErrorCode+"]"); 
	    }
		
	}

	@Override
	public void downloadWorkingKey(int keyAlgorithm, int keyMasterIdx, int keyIdx, byte[] keyValue, int keyLen) throws Exception {
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		
		// Same length rule as downloadMasterKey: 20, or 24 for keyAlgorithm 2.
		int length = 20;
		if (keyAlgorithm == 2)
			length = 24;
		if (keyLen != length) {
			throw new Exception("密钥长度错误");
		}
		
		byte bMasterIdx = (byte) keyMasterIdx;
		threadController.resetLatch();
		
		if(keyAlgorithm == 1){
			// Loaded as a PIN key under master index keyMasterIdx at slot keyIdx, both truncated
			// to bytes.
			reader.loadPinKey(bMasterIdx, (byte) keyIdx, keyValue, new BasicReaderListeners.LoadPinKeyListener() {
				@Override
	            public void onError(int errCode, String message) {
					Log.e("zbh","workingKey errCode:"+errCode+" msg:"+message);
					mErrorCode = errCode;
	            	mErrorMessage = message;
	            	threadController.setFlag(1);
					threadController.countDown();
	            }
				
				@Override
				public void onLoadPinKeySucc() {
					threadController.setFlag(0);
					threadController.countDown();
				}
	        });	
		}
		else if(keyAlgorithm == 2){
			// For SM4 the working key is a PIN-type key, with keyIdx as its key ID under the given
			// master index.
			LoadKeyParameter kp = new LoadKeyParameter();
			kp.setKeyType(SM4KeyTypeEnum.SM4_KEYTYPE_PIN);
			kp.setKey(keyValue);
			kp.setMasterKeyIndex(bMasterIdx);
			kp.setKeyID((byte) keyIdx);
			reader.loadSm4Key(kp, new BasicReaderListeners.LoadSm4KeyListener() {
				@Override
	            public void onError(int errCode, String message) {
					mErrorCode = errCode;
	            	mErrorMessage = message;
	            	threadController.setFlag(1);
					threadController.countDown();
	            }
				
				@Override
				public void onLoadSm4KeySucc() {
					threadController.setFlag(0);
					threadController.countDown();
				}
			});
		    
		}
		threadController.waitLatch();
	    if(threadController.getFlag()!=0){
	    	throw new Exception("下载工作密钥失败:"+mErrorMessage+"["+mErrorCode+"]"); 
	    }
		
	}

	@Override
	public byte[] inputPinblock(int keyAlogirythm, boolean isAutoReturn, int keyMasterIdx, int keyIdx, String cardNo, int pinLen,
			int timeout) throws Exception {
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		
		// A null cardNo skips the check; a non-null one needs at least 13 characters, so 12 digits
		// are rejected.
		if(cardNo!=null){ // 卡号可以为 null
			if(cardNo.length()<13)
				throw new Exception("卡号/帐号长度错误");	
		}
		threadController.resetLatch();
		InputPinParameter inputPinParameter = new InputPinParameter(); 
		inputPinParameter.setCardNO(cardNo);  
		// The timeout goes to the device as one byte, so only its low 8 bits count.
		inputPinParameter.setTimeout((byte)timeout);
		inputPinParameter.setAmount(null);
		// Min and max are both pinLen, so the device asks for exactly pinLen digits.
		inputPinParameter.setMaxPinLen(pinLen);
		inputPinParameter.setMinPinLen(pinLen);
		inputPinParameter.setMasterKeyIndex((byte)keyMasterIdx);
		inputPinParameter.setPinKeyIndex((byte) keyIdx);
		
		if(keyAlogirythm == 1)
		{
			// The two branches differ only in encrypt type; both return the PIN block through
			// exchangeObject.
			inputPinParameter.setEncryptType(ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION);
			reader.inputPin(inputPinParameter,new BasicReaderListeners.InputPinListener() {
				@Override
	            public void onError(int errCode, String message) {
					Log.e("zbh","pin input errCode:"+errCode+" msg:"+message);
					mErrorCode = errCode;
	            	mErrorMessage = message;
	            	threadController.setFlag(1);
					threadController.countDown();
	            }
				@Override
				public void onInputPinSucc(byte[] pin) {
					threadController.exchangeObject = pin;
					threadController.setFlag(0);
					threadController.countDown();
					
				}
	        });
			
		}
		else if(keyAlogirythm == 2)
		{
			inputPinParameter.setEncryptType(ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL);
			reader.inputPin(inputPinParameter,new BasicReaderListeners.InputPinListener() {
				@Override
	            public void onError(int errCode, String message) {
					Log.e("zbh","pin input errCode:"+errCode+" msg:"+message);
					mErrorCode = errCode;
	            	mErrorMessage = message;
	            	threadController.setFlag(1);
					threadController.countDown();
	            }
				@Override
				public void onInputPinSucc(byte[] pin) {
					threadController.exchangeObject = pin;
					threadController.setFlag(0);
					threadController.countDown();
					
				}
	        });
		}
		
		// Flag 0 returns the block stored by onInputPinSucc; otherwise the stored error text and
		// code go into the exception.
		threadController.waitLatch();
	    if(threadController.getFlag()==0){
	    	return (byte[]) threadController.exchangeObject;
	    }
	    else{
	    	throw new Exception("密码输入失败:"+mErrorMessage+"["+mErrorCode+"]"); 	
	    }
		
	}

	@Override
	public byte[] encrypt(int ketAlgorithm, int cryptMode, int keyMasterIdx,int keyIdx, byte[] srcData, int dataLen)
			throws Exception {
		
		// Copies the first dataLen bytes, so srcData may be longer than dataLen; a dataLen above
		// srcData.length makes arraycopy throw.
		byte[] srcdata = new byte[dataLen];
		System.arraycopy(srcData, 0, srcdata, 0, dataLen);
		ENCTYPT_TYPE_ENUM  encryptype = ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION;
		if(ketAlgorithm == 2)
		{
			encryptype =  ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL;
		}
		
		// encrypt runs no deviceTest of its own, and the device key slot it uses is keyMasterIdx
		// cast to a byte.
		threadController.resetLatch();
		
		// cryptMode 1 encrypts with the device's key and 2 decrypts; both hand the result back
		// through exchangeObject.
		if(cryptMode == 1)
		{
			reader.encrypeDataByMpos(srcdata, (byte)keyMasterIdx, encryptype, new BasicReaderListeners.EnctyprDataByMposListener() {
				@Override
	            public void onError(int errCode, String message) {
					mErrorCode = errCode;
	            	mErrorMessage = message;
	            	threadController.setFlag(1);
					threadController.countDown();
	            }
				
				@Override
				public void onEncryptDataByMposSucc(byte[] encrypt) {
					threadController.exchangeObject = encrypt;
					threadController.setFlag(0);
					threadController.countDown();
					
				}
	        });
		}
		else if(cryptMode == 2)
		{
			reader.decrypeDataByMpos(srcdata, (byte)keyMasterIdx, encryptype, new BasicReaderListeners.DecryptDataByMposListener() {
				@Override
	            public void onError(int errCode, String message) {
					mErrorCode = errCode;
	            	mErrorMessage = message;
	            	threadController.setFlag(1);
					threadController.countDown();
	            }
				
				@Override
				public void onDecryptDataByMposSucc(byte[] decrypted) {
					threadController.exchangeObject = decrypted;
					threadController.setFlag(0);
					threadController.countDown();
					
				}
	        });
		}
		
		threadController.waitLatch();
	    if(threadController.getFlag()==0){
	    	return (byte[]) threadController.exchangeObject;
	    }
	    else{
	    	throw new Exception("数据加解密失败:"+mErrorMessage+"["+mErrorCode+"]"); 	
	    }
	}

	@Override
	public byte[] mac(int keyAlgorithm, int keyMasterIdx, int keyIdx, byte[] srcData, int dataLen) throws Exception {
		// Length is checked before deviceTest: dataLen must lie in 4..246 inclusive, so 3 or 247
		// fail without reaching the device.
		if (dataLen < 4 || dataLen > 246) {
			throw new Exception("数据长度错误");
		}
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		
		ENCTYPT_TYPE_ENUM  encryptype = ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION;
		if(keyAlgorithm == 2)
		{
			encryptype = ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL;
		}
		
		threadController.resetLatch();
		// Only the first dataLen bytes are sent; Arrays.copyOf pads with zeros if srcData is
		// shorter.
		reader.calculateMac(Arrays.copyOf(srcData, dataLen),encryptype,(byte)keyIdx,(byte) keyMasterIdx,new BasicReaderListeners.CalcMacListener() {
			@Override
            public void onError(int errCode, String message) {
				mErrorCode = errCode;
            	mErrorMessage = message;
            	threadController.setFlag(1);
				threadController.countDown();
            }
			
			@Override
			public void onCalcMacSucc(byte[] Mac) {
				threadController.exchangeObject = Mac;
				threadController.setFlag(0);
				threadController.countDown();
				
			}
        });
		threadController.waitLatch();
	    if(threadController.getFlag()==0){
	    	return (byte[]) threadController.exchangeObject;
	    }
	    else{
	    	throw new Exception("MAC加密失败:"+mErrorMessage+"["+mErrorCode+"]"); 	
	    }
	    
		
	}

	@Override
	public byte[] hash(int hashAlgorithm, byte[] srcData, int dataLen) throws Exception {
		// 目前不支持此接口的使用
		throw new Exception("不支持此功能");
	}

	@Override
	public void downloadMacKey(int keyAlgorithm, int keyMasterIdx, int keyIdx, byte[] keyValue, int keyLen) throws Exception {
		
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		
		// Same key length rule as the master and PIN key loaders.
		int length = 20;
		if (keyAlgorithm == 2)
			length = 24;
		if (keyLen != length) {
			throw new Exception("密钥长度错误");
		}
		
		threadController.resetLatch();
		
		if(keyAlgorithm == 1)
		{
			reader.loadMacKey((byte)keyMasterIdx, (byte) keyIdx, keyValue, new BasicReaderListeners.LoadMacKeyListener() {
				@Override
	            public void onError(int errCode, String message) {
					Log.e("zbh","MacKey errCode:"+errCode+" msg:"+message);
					mErrorCode = errCode;
	            	mErrorMessage = message;
	            	threadController.setFlag(1);
					threadController.countDown();
	            }
				
				@Override
				public void onLoadMacKeySucc() {
					threadController.setFlag(0);
					threadController.countDown();
				}
	        });
		}
		else if(keyAlgorithm == 2){
			// SM4 MAC key: the same loadSm4Key path as master and PIN keys, told apart by
			// SM4_KEYTYPE_MAC.
			LoadKeyParameter kp = new LoadKeyParameter();
			kp.setKeyType(SM4KeyTypeEnum.SM4_KEYTYPE_MAC);
			kp.setKeyID((byte) keyIdx);
			kp.setMasterKeyIndex((byte)keyMasterIdx);
			kp.setKey(keyValue);
			reader.loadSm4Key(kp, new BasicReaderListeners.LoadSm4KeyListener() {
				@Override
	            public void onError(int errCode, String message) {
					mErrorCode = errCode;
	            	mErrorMessage = message;
	            	threadController.setFlag(1);
					threadController.countDown();
	            }
				
				@Override
				public void onLoadSm4KeySucc() {
					threadController.setFlag(0);
					threadController.countDown();
				}
			});
		}
		threadController.waitLatch();
	    if(threadController.getFlag()!=0){
	    	throw new Exception("下载MAC密钥失败:"+mErrorMessage+"["+mErrorCode+"]"); 
	    }
	}
	
	/**
	 * Checks in order that BluetoothThread exists, is not busy and reports a connection; the first
	 * check that fails throws.
	 */
	private void deviceTest() throws Exception {
        if(BluetoothThread.getInstance() == null)
    		throw new Exception("BluetoothThread未创建");
        if (BluetoothThread.getInstance().deviceIsWorking())
            throw new Exception("设备忙");
        if(!BluetoothThread.getInstance().deviceIsConnecting())
        	throw new Exception("设备没有连接");
    }
	
	/**
	 * Scans bonded devices and returns the first whose name contains "M35-" or "M36-", or null if
	 * none does; when several match, the set's iteration order decides which one is returned.
	 */
	private BluetoothDevice LDbluetoothSearch() {
	    BluetoothDevice device = null;
	    //蓝牙手柄识别
	    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	    if (pairedDevices.size() > 0) {
	        for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext();) {
	            BluetoothDevice BTdevice = it.next();
	            String BTname = BTdevice.getName();
	            String MAC = BTdevice.getAddress();

	
	            Log.v("ValraVex_BluetoothThread", "" + BTname);
	            // Null names are skipped, since an unnamed device cannot match.
	            if((BTname != null) && (BTname.contains("M35-") || BTname.contains("M36-")))
	            {
	                device = BTdevice;
	                break;
	            }
	        }
	    }
	    return device;
	}
	
	// 解密数据 3des ede ecb
	private byte[] decrypt(byte[] crypt, byte[] key) throws Exception {
		Key k = toKey(key);
		// NoPadding, so crypt must be a multiple of 8 bytes; getPinPlain passes exactly 8.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		// 用密钥初始化Cipher对象
		cipher.init(Cipher.DECRYPT_MODE, k);
		// 执行解密操作
		return cipher.doFinal(crypt);
	}

	// 生成密钥
	private javax.crypto.SecretKey toKey(byte[] key) throws Exception {
		// DESedeKeySpec uses the first 24 bytes of key and throws InvalidKeyException if fewer are
		// given.
		KeySpec dks = new DESedeKeySpec(key);// 创建一个密钥工厂，然后用它把DESKeySpec转换
												// 成一个SecretKey对象
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey secretKey = keyFactory.generateSecret(dks);
		return secretKey;
	}
	
	

    /*********************************************************************
     *                                                                   *
     *                             数据运算                               *
     *                                                                   *
     *********************************************************************/
    /**
     * 字节数组模二加；</br>
     * 说明：长度必须相等；</br>
     * 例如：byte[] a = {0x31,0x32}; byte[] b = {0x33,0x34}，则ByteXOR(a,b) = {0x02,0x06}；</br>
     * @param parameter1 字节数组
     * @param parameter2 字节数组
     * @return 运算后的字节数组
     */
    public byte[] ByteXOR(byte[] parameter1,byte[] parameter2){

        // Unequal lengths print a message and return null rather than throwing.
        if (parameter1.length != parameter2.length)
        {
            System.out.println("不能进行模二加！");
            return null;
        }
        byte[] ByteXOR = new byte[parameter1.length];
        for (int i = 0; i < parameter1.length; i++)
        {

            byte temp1 = parameter1[i];
            byte temp2 = parameter2[i];
            byte temp3 = (byte) (temp1 ^ temp2);
            ByteXOR[i] = temp3;

        }
        return ByteXOR;
    }
    
    /**将十六进制数字转换成相同的字节数*/
    public byte[] toByteArray(String hex) {
        byte[] bytes = null;
        if (hex == null) {
            return null;
        }
        // Null or odd-length input returns null, e.g. "0A1B" gives {0x0A, 0x1B} while "ABC" gives
        // null; a non-hex pair makes Integer.valueOf throw NumberFormatException.
        if (hex.length() % 2 != 0) {
            return null;
        }
        int byteLen = hex.length() / 2;
        bytes = new byte[byteLen];
        int index = 0;
        for (int i = 0; i < byteLen; i++) {
            index = i * 2;
            String oneByte = hex.substring(index,index + 2);
            bytes[i] = (byte) (Integer.valueOf(oneByte, 16) & 0xFF);
        }
        return bytes;
    }
    
    /**
	* 把字节(Hex)数组转换成String
	*
	*/
	public String bytesToHexString(byte[] src,int len) {
	StringBuilder stringBuilder = new StringBuilder("");
	// Returns null for null input or len <= 0; otherwise the first len bytes become two lowercase
	// hex digits each, e.g. {0x05, (byte) 0xAB} gives "05ab".
	if (src == null || len <= 0) {
		return null;
	}
	for (int i = 0; i < len; i++) {
		int v = src[i] & 0xFF;
	
		String hv = Integer.toHexString(v);
		if (hv.length() < 2) {
			stringBuilder.append(0);
		}
		stringBuilder.append(hv);
	}
	return stringBuilder.toString();
    }

	@Override
	public String getPinPlain(String cardNo, byte[] PinKey2Dec, byte[] pinblockCipher) throws Exception {
		// 内部做3des解密
		if(PinKey2Dec.length != 24 && PinKey2Dec.length != 16 )
		{
			throw new Exception("pinkey长度不是24，3des解密出错");
		}
		
		// A 16-byte key is stretched to 24 by repeating its first 8 bytes at the end (K1 K2 K1); a
		// 24-byte key is copied as is.
		byte[] pinkey24 = new byte[24];
		if (PinKey2Dec.length == 16){
			System.arraycopy(PinKey2Dec, 0, pinkey24, 0, PinKey2Dec.length);
			System.arraycopy(PinKey2Dec, 0, pinkey24, PinKey2Dec.length, 8);	
		}
		else if(PinKey2Dec.length == 24) {
			System.arraycopy(PinKey2Dec, 0, pinkey24, 0, PinKey2Dec.length);
		}
		// PINBLOCK
		// ^ "0000" + 卡号(去除校验位右边12位) = PIN
		if(cardNo.length() < 13)
		{
			throw new Exception("卡号至少13位");
		}
		
		if(pinblockCipher.length != 8)
		{
			throw new Exception("pinblock的长度不为8");
		}
		
		byte[] plain = decrypt(pinblockCipher, pinkey24);
		// The first decrypted byte is the PIN length; the card block's first byte is 0x00, so the
		// XOR leaves it unchanged.
		int pinlen = plain[0];
		// 密码长度不合理时视为3des解密错误
		if(pinlen > 14)
		{
			throw new Exception("3des解密出错，可能key不对");
		}
				
		// Takes the 12 digits before the last one: for "6222021234567890123" (19 chars),
		// substring(6, 18) is "123456789012", and "0000" is prepended to make 16 hex digits, i.e.
		// 8 bytes.
		String cardNO12 = cardNo.substring(cardNo.length() - 1 - 12,cardNo.length() -1);
		String cardNO16 = "0000" + cardNO12;
		byte[] pinblockOut= ByteXOR(toByteArray(cardNO16),plain);
		// Hex of the XOR result with the length byte skipped: a block reading "06123456FFFFFFFF"
		// with pinlen 6 yields "123456".
		String pin = bytesToHexString(pinblockOut, pinblockOut.length).substring(2, 2 +pinlen);
		return pin;
	}
	@Override
	public void setKeyPressLisenner(Handler autoInputPinHandler) {
		
	}
	@Override
	public byte[] inputPlainPin(int pinLen, int timeout) throws Exception {
		try {
            deviceTest();
        } catch (Exception e) {
            throw e;
        }
		

		threadController.resetLatch();
		// pinLen is passed in both length positions with the international encrypt type; the bytes
		// from onInputPinSucc are returned unchanged through exchangeObject.
		reader.inputPinForValraVex(timeout, pinLen, ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION, pinLen,new BasicReaderListeners.InputPinListener() {
					@Override
		            public void onError(int errCode, String message) {
						Log.e("zbh","MacKey errCode:"+errCode+" msg:"+message);
						mErrorCode = errCode;
		            	mErrorMessage = message;
		            	threadController.setFlag(1);
						threadController.countDown();
		            }
					
					@Override
					public void onInputPinSucc(byte[] pin) {
						threadController.exchangeObject = pin;
						threadController.setFlag(0);
						threadController.countDown();
					}
		        });
		
		
		threadController.waitLatch();
	    if(threadController.getFlag()==0){
	    	return (byte[]) threadController.exchangeObject;
	    }
	    else{
	    	throw new Exception("获取明文失败:"+mErrorMessage+"["+mErrorCode+"]"); 	
	    }
		
	}

}
