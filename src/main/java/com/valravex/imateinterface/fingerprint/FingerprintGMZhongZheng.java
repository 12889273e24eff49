/*
 * Drives a fingerprint module attached to an iMate reader through the BluetoothThread singleton.
 * Each capture or query method first runs deviceTest. It then sends a module frame through
 * fingerprintComm and decodes the payload that comes back. If that exchange fails, the method
 * sends the reset frame before rethrowing. COMM_PORT and POWER_PORT are shared by every frame and
 * are changed only by setupComPort, which runs inside powerOn() and powerOnThroughout; until one
 * of those runs, the defaults 3 and 2 apply. cancel sets a volatile flag that the polling loop in
 * fingerprintComm checks, and dataType selects how feature results are encoded.
 */
package com.valravex.imateinterface.fingerprint;

import android.util.Base64;
import android.util.Log;

import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.UtilTools;

import java.util.Arrays;

public class FingerprintGMZhongZheng implements FingerprintInterface {
	// 指纹图像缓冲区大小
	public static final int IMAGE_SIZE = 46080;
	// 取消标志，可在其他线程中由cancel()设置
	private volatile boolean mmCancelFlag = false;

	/**
	 * Public and mutable; the defaults equal the ports setupComPort picks for a version string
	 * that only matches the generic "IMATE" case.
	 */
	public int COMM_PORT = 3,POWER_PORT= 2;
	/**
	 * Used only by the no-argument powerOn; setBaund replaces it.
	 */
	private long baund = 57600;
	public static final int COMM_NONE = 0;
	public static final int COMM_EVEN = 1;
	public static final int COMM_ODD = 2;
	
	//得到指纹特征字数据的返回方式
	 public static final int FLAG_ONETWO = 0;
	 public static final int FLAG_3X = 1;
	 public static final int FLAG_BASE64 = 2;
	/**
	 * The default 2 is FLAG_BASE64; a value outside the three FLAG constants makes fingerExpInfo
	 * and takeFingerprintFeature return null.
	 */
	private int dataType = 2;
	
	/**
	 * 采集指纹图像
	 * 
	 * @return
	 */
	public byte[] getFingerImage() throws Exception {
		try {
			deviceTest();
		} catch (Exception e) {
			 throw e;
			
		}
		// 采集前先蜂鸣提示
		BluetoothThread.getInstance().buzzer();
		// 构造要发送的指令
		byte[] sendCmd=new byte[9];
		sendCmd[0]=0x02;//start
		sendCmd[1]=0x00;
		sendCmd[2]=0x04;
		sendCmd[3]=0x2e;
		sendCmd[4]=0x00;
		sendCmd[5]=0x00;
		sendCmd[6]=0x00;
		sendCmd[7]=0x2A;
		sendCmd[8]=0x03;//结束符
		
		// fingerprintComm sizes its raw buffer at twice this length, because each payload byte
		// arrives as two characters.
		byte[] allReceviceByte = new byte[IMAGE_SIZE];

		// 提交指纹模块处理
		int lRet = 0;
		try {
			// Thirty seconds of polling, to which fingerprintComm adds 100 ms. The full IMAGE_SIZE
			// buffer is returned, and bytes past lRet stay zero.
			lRet = fingerprintComm(sendCmd, sendCmd.length, allReceviceByte, 30);
		} catch (Exception e) {
			// 出错，要恢复到采集图像之前的模式
			reset();
			 throw e;
		}
		
		// 采集后成功要求蜂鸣提示
		BluetoothThread.getInstance().buzzer();
		Log.i("zbh", "数据总长："+lRet);
		return allReceviceByte;
	}

	/**
	 * 生成指纹模板
	 * 
	 * @return
	 */
	public String GenerateFingerTemplate() throws Exception {
		try {
			deviceTest();
		} catch (Exception e) {
			 throw e;
			
		}
		// 采集前先蜂鸣提示
		BluetoothThread.getInstance().buzzer();
		byte[] sendCmd = {0x02,0x30,0x30,0x30,0x34,0x30,0x3b,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x3f,0x03};
		byte[] allReceviceByte = new byte[1600];

		// 提交指纹模块处理
		int lRet = 0;
		try {
			lRet=fingerprintComm(sendCmd, sendCmd.length, allReceviceByte, 15);
		} catch (Exception e) {
			// 出错，要恢复到采集图像之前的模式
			reset();
			 throw e;
		}
		// Converts the whole 1600-byte buffer, not only the first lRet bytes.
		String fingerTemplate = UtilTools.Bytes2HexString(allReceviceByte);
		return fingerTemplate;
	}

	/**
	 * 取消操作，可以在其他线程中调用
	 */
	public void cancel() {
		mmCancelFlag = true;
		return;
	}

	/**
	 * 获取指纹特征参数
	 * 
	 * @return 512字节的特征数据 + SHA1校验码ASCII（12个字节），按dataType编码
	 */
	public String fingerExpInfo() throws Exception {
		try {
			deviceTest();
		} catch (Exception e) {
			 throw e;
			
		}
		// 采集前先蜂鸣提示
		BluetoothThread.getInstance().buzzer();
		// 构造要发送的指令
		byte[] sendCmd={0x02,0x30,0x30,0x30,0x34,0x32,0x3c,0x30,0x30,0x30,0x30,0x30,0x30,0x32,0x38,0x03};

		byte[] allReceviceByte = new byte[800];

		// 提交指纹模块处理
		int lRet = 0;
		try {
			lRet = fingerprintComm(sendCmd, sendCmd.length, allReceviceByte, 8);
		} catch (Exception e) {
			// 出错，要恢复到采集图像之前的模式
			reset();
			 throw e;
		}
		// Any length other than 512 is rejected before the check code is appended.
		if(lRet!=512){
			throw new Exception("指纹特征数据长度错误");
		}

		byte[] fingerTemplate = new byte[512 + 12];// 返回数据包括512字节的特征数据和12个字节的ASCII的SHA1校验
		System.arraycopy(allReceviceByte, 0, fingerTemplate, 0, lRet);
		// The 12 check-code bytes follow the 512 feature bytes, so lRet becomes 524 after the next
		// line.
		byte[] SHA1 = UtilTools.get12CheckCode(UtilTools.getSHA1(allReceviceByte));
		System.arraycopy(SHA1, 0, fingerTemplate, lRet, 12);
		lRet+=12;
		
		if(dataType==FLAG_ONETWO){
				return UtilTools.Bytes2HexString(fingerTemplate);
		}else if(dataType==FLAG_3X){
			byte [] a=new byte[lRet];
			// b is allocated at twice a's length to hold OneTwo3x's output.
			byte [] b=new byte[lRet*2];
			System.arraycopy(fingerTemplate, 0, a, 0, lRet);
			UtilTools.OneTwo3x(a, b);
			return new String(b);
		}else if(dataType==FLAG_BASE64){
			byte [] a=new byte[lRet];
			System.arraycopy(fingerTemplate, 0, a, 0, lRet);
			// NO_WRAP keeps the result on one line; 524 bytes give 175 groups of 4 characters,
			// which is 700 characters.
			return Base64.encodeToString(a, Base64.NO_WRAP);
		}
		return null;
	}

	/**
	 * 指纹模块通电
	 * @throws Exception 
	 */
	public void powerOn() throws Exception {
		setupComPort();
		Log.i("zbh","COMM_PORT:"+COMM_PORT+",POWER_PORT:"+POWER_PORT);
		try{
			// Always uses no parity and the current baund field.
			powerOn(COMM_PORT, POWER_PORT, baund, COMM_NONE);
		}catch(Exception e){
			 throw e;
		}
	}

	/**
	 * 指纹模块通电
	 * @param CommPort 设备启用的串口
	 * @param Powerport  供电端口
	 * @param baund  波特率
	 * @param Parity  校验方式：COMM_NONE，COMM_EVEN，COMM_ODD
	 * @throws Exception 
	 */
	public void powerOn(int CommPort, int Powerport, long baund, int Parity) throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			 throw e;
		}
		byte[] retValue = new byte[50];
		byte[] sendCmd = new byte[9];
		
		sendCmd[0] = 0x6a;
		sendCmd[1] = (byte) (CommPort);
		sendCmd[2] = (byte) 0x01;
		// The baud rate is split big-endian into four bytes; 57600 is 0x0000E100, which gives 00
		// 00 E1 00.
		sendCmd[3] = (byte) ((baund >> 24) % 256);
		sendCmd[4] = (byte) ((baund >> 16) % 256);
		sendCmd[5] = (byte) ((baund >> 8) % 256);
		sendCmd[6] = (byte) (baund % 256);
		sendCmd[7] = (byte) Parity;
		sendCmd[8] = (byte) Powerport;
		// Only checks that some reply arrived; the contents of retValue are not inspected.
		int lRet = BluetoothThread.getInstance().sendReceive(sendCmd, sendCmd.length, retValue, 1);
		if (lRet <= 0) {
			throw new Exception("iMate通讯超时");
		}
		// Blocks the caller for 1800 ms after the power command has been acknowledged.
		delay(1800);
	}

	/**
	 * 指纹模块断电
	 * @throws Exception 
	 */
	public void powerOff() throws Exception {

	}

	/**
	 * 获取指纹模块版本信息
	 * 
	 * @return
	 */
	public String getVersion() throws Exception{
		try{
			deviceTest();
		}catch(Exception e){
			 throw e;
		}
		byte[] retBuf = new byte[100];
		byte[] sendCmd = {0x02,0x30,0x30,0x30,0x34,0x30,0x39,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x3d,0x03};

		int lRet = 0;
		try {
			lRet = fingerprintComm(sendCmd, sendCmd.length, retBuf, 2);
		} catch (Exception e) {
			// 出错，要恢复到采集图像之前的模式
			reset();
			 throw e;
		}
		if (lRet > 0) {
			// Decoded with the platform default charset from the first lRet payload bytes.
			return new String(retBuf, 0, lRet);
		} else{
			throw new Exception("无版本信息");
		}
	}

	/**
	 *采集指纹特征 
	 */
	public String takeFingerprintFeature() throws Exception {
		try{
			deviceTest();
		}catch(Exception  e){
			throw e;
		}
		//采集前先蜂鸣提示
		BluetoothThread.getInstance().buzzer();
		
	
		byte[] sendCmd = {0x02,0x30,0x30,0x30,0x34,0x30,0x3c,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x38,0x03};
		

		byte[] allReceviceByte = new byte[800];

		int dataLen = 0;
		try {
			// Unlike fingerExpInfo, this does not check the length; dataLen is whatever
			// fingerprintComm reported.
			dataLen = fingerprintComm(sendCmd, sendCmd.length, allReceviceByte, 8);
		} catch (Exception e) {
			// 出错，要恢复到采集图像之前的模式
			reset();
			 throw e;
		}


		if (dataType == FLAG_ONETWO) {
			return UtilTools.Bytes2HexString(Arrays.copyOf(allReceviceByte, dataLen));
		} else if (dataType == FLAG_3X) {
			byte[] a = new byte[dataLen];
			byte[] b = new byte[dataLen * 2];
			System.arraycopy(allReceviceByte, 0, a, 0, dataLen);
			UtilTools.OneTwo3x(a, b);
			return new String(b);
		} else if (dataType == FLAG_BASE64) {
			byte[] a = new byte[dataLen];
			System.arraycopy(allReceviceByte, 0, a, 0, dataLen);
			return Base64.encodeToString(a, Base64.NO_WRAP);
		}

		return null;
	}

	/**
	 * 设置特征参数返回类型
	 * 
	 * @param type
	 */
	public void setDataType(int type) {
		dataType = type;
		return;
	}

	/**
	 * 设置波特率
	 * @param _baund
	 */
	@Override
	public void setBaund(long _baund) {
		baund = _baund;
	}

	/**
	 * 指纹模块通电（自定义波特率，无校验）
	 */
	public void powerOnThroughout(long CustomBaund) throws Exception {
		try{
			deviceTest();
		}catch(Exception e){
			 throw e;
		}
		// Refreshes the ports after deviceTest has passed, so the command below targets the ports
		// for the connected device's version.
		setupComPort();

		byte[] retValue = new byte[50];
		byte[] sendCmd = new byte[9];
		
		sendCmd[0] = 0x6a;
		sendCmd[1] = (byte) (COMM_PORT);
		// Subcommand 0x05, where powerOn uses 0x01; no delay follows this command.
		sendCmd[2] = (byte) 0x05;
		sendCmd[3] = (byte) ((CustomBaund >> 24) % 256);
		sendCmd[4] = (byte) ((CustomBaund >> 16) % 256);
		sendCmd[5] = (byte) ((CustomBaund >> 8) % 256);
		sendCmd[6] = (byte) (CustomBaund % 256);
		sendCmd[7] = (byte) COMM_NONE;
		sendCmd[8] = (byte) POWER_PORT;
		int lRet = BluetoothThread.getInstance().sendReceive(sendCmd, sendCmd.length, retValue, 1);
		if (lRet <= 0) {
			throw new Exception("iMate通讯超时");
		}
	}

	/**
	 * 更新指纹数据库（此模块未实现）
	 * 
	 * @param fingerprintBinaryFileData
	 *            指纹数据的二进制内容
	 */
	public void UpdateFingerPrintDB(byte[] fingerprintBinaryFileData) throws Exception {

	}

	/**
	 * 指纹验证（此模块未实现）
	 * 
	 * @return 始终返回false
	 */
	public boolean VerifyFingerPrint() throws Exception {
		return false;
	}

	/**
	 * 验证指纹（此模块未实现）
	 * 
	 * @param idcardFingerIndex
	 * @param fingerIndex
	 * @return 始终返回0
	 */
	public int VerifyFingerPrint(byte[] idcardFingerIndex, byte[] fingerIndex) throws Exception {
		return 0;
	}
	//----------------------------------------------------------------------------------------------------------------
	//管理方法
	// 根据设备版本设置串口和供电端口
	private void setupComPort(){
		// Order matters: "IMATEMINI", "IMATEIII" and the others all contain "IMATE", so the
		// generic case must come last. When no case matches, both ports keep their previous
		// values.
		if (BluetoothThread.getInstance().deviceVersion().contains("IMATEMINI")
				|| BluetoothThread.getInstance().deviceVersion().contains("IMATE5.0")
				|| BluetoothThread.getInstance().deviceVersion().contains("IMATEIV1.1")) {
			COMM_PORT = 4;
			POWER_PORT = 4;
		} else if (BluetoothThread.getInstance().deviceVersion().contains("IMATEIII")) {
			COMM_PORT= 5;
			POWER_PORT = 4;
		} else if (BluetoothThread.getInstance().deviceVersion().contains("IMATEIV2.0")) {
			COMM_PORT= 3;
			POWER_PORT = 3;
		} else if (BluetoothThread.getInstance().deviceVersion().contains("IMATE")) {
				COMM_PORT= 3;
				POWER_PORT = 2;
		} 
	}
	
	/**
	 * Returns the payload length, which is numbyte/2 - 2, and copies that many decoded bytes into
	 * out.
	 */
	private int fingerprintComm(byte[] in, int inLength, byte[] out, int timeout) throws Exception {
		// Twice out's size, because the low nibbles of each pair of received bytes form one
		// payload byte.
		byte[] retValue = new byte[out.length*2];

		// 发送指令给指纹模块
		byte[] sendCmd = new byte[600];

		sendCmd[0] = 0x6a;
		sendCmd[1] = (byte) (COMM_PORT);
		sendCmd[2] = (byte) 0x03;
		// The frame length goes in two bytes, high byte first; a 16-byte frame gives 0x00, 0x10.
		sendCmd[3] = (byte) (inLength / 256);
		sendCmd[4] = (byte) (inLength % 256);
		
		for(int i=0;i<inLength;i++){
			sendCmd[5+i] = in[i];
		}
		int lRet = BluetoothThread.getInstance().sendReceive(sendCmd, 5 + inLength, retValue, 1);
		if (lRet < 1) {
			throw new Exception("iMate通讯超时");
		}
		if (retValue[0] != 0x00) {
			throw new Exception("不支持指纹模块或iMate处理失败");
		}
		// 判断通讯有无超时,从发送开始到接收最长通讯超时时间
		long lEndTiks = System.currentTimeMillis();
		// The deadline counts from the send; for example, a timeout of 8 gives now + 8100 ms.
		lEndTiks += timeout * 1000L + 100L;
		int numbyte = 0;
		boolean bTimeOutFlag = true;

		while (System.currentTimeMillis() < lEndTiks) {
			if (mmCancelFlag) { // 已调用cancel操作
				// The flag is cleared before reset and throw, so the next operation does not start
				// out cancelled.
				mmCancelFlag = false;
				// 出错，要恢复到采集图像之前的模式
				reset();
				 throw new Exception("操作取消");
			}

			sendCmd[0] = 0x6a;
			sendCmd[1] = (byte) (COMM_PORT);
			sendCmd[2] = (byte) 0x04;
			byte retBuf[] = new byte[2048];
			// Each poll reads into a fresh 2048-byte buffer. Its first byte is a status byte, and
			// the rest is appended to retValue at numbyte.
			lRet = BluetoothThread.getInstance().sendReceive(sendCmd, 3, retBuf, 1);
			if (lRet <= 0) {
				throw new Exception("iMate通讯超时");
			}
			if (retBuf[0] != 0x00) {
				throw new Exception("不支持指纹模块或iMate处理失败");
			}

			for (int i = 0; i < lRet - 1; i++) {
				retValue[numbyte + i] = retBuf[i + 1];
			}
			numbyte += lRet - 1;

			// 收到结束符0x03表示接收完成
			if (lRet >= 2) {
				// A chunk ending in 0x03 completes the reply; the last 8 collected bytes are then
				// left out of numbyte.
				if (retBuf[lRet - 1] == 0x03) {
					bTimeOutFlag = false;
					numbyte -= 8;
					break;
				}
			}
		}
		// Worked example: numbyte 1028 decodes to 514 bytes; the first two are skipped, leaving
		// 512, which is the length fingerExpInfo requires.
		lRet = numbyte / 2 - 2;
		if (bTimeOutFlag) {
			throw new Exception("通讯超时");
		} else {
			// 每两个字节取低4位合成一个字节
			if (out != null) {
				byte[] retbyte = new byte[numbyte / 2];
				int j = 0;
				for (int i = 0; i < numbyte; i = i + 2) {
					// Decoding starts at retValue[5]; for example, characters 0x33 and 0x3A give
					// nibbles 3 and A, which combine to 0x3A.
					retbyte[j] = (byte) (((retValue[5 + i] & 0x0f) << 4) | (retValue[5 + i + 1] & 0x0f));
					j++;
				}

				// 检查错误码
				if (retbyte[0] != 0) {
					throw new Exception(returnErrorString(retbyte[0]));
				}
				for(int i=0; i<lRet; i++){
					out[i] = retbyte[i+2];
				}
			}
		}
		Log.i("zbh","数据长度："+lRet);
		return lRet;
	}

	/**
	 * 将错误代码转换成字符串信息
	 * 
	 * @param lErrorCode
	 * @return ErrorCode信息说明
	 */
	private String returnErrorString(byte lErrorCode) {
		switch (lErrorCode) {
		case 1:
			return "指令执行失败";
		case 8:
			return "采集超时";
		case 10:
			return "设备忙";
		case 12:
			return "未按好指纹";
		}

		// Codes without a case are reported as hex.
		return "指纹模块其它错误码:" + UtilTools.Bytes2HexString(new byte[]{lErrorCode});
	}
	
	//-------------------------------------工具方法----------------------------------
	/**
	 * 调用设备方法前的验证
	 * 
	 * @exception 抛出异常
	 */
	private void deviceTest() throws Exception {
		// 此方法将被其它方法调用，只抛出异常
		if (BluetoothThread.getInstance() == null) {
			throw new Exception("BluetoothThread未创建");
		}
		// Uses startsWith, whereas setupComPort matches with contains.
		if (BluetoothThread.getInstance().deviceVersion().startsWith("IMATE4.2") || BluetoothThread.getInstance().deviceVersion().startsWith("IGAS")) { // 不支持指纹
			throw new Exception("此硬件版本iMate没有此功能");
		}
		// Runs after the null check, because this check and the next dereference the instance.
		if (BluetoothThread.getInstance().deviceIsWorking()) { // 忙
			throw new Exception("设备忙");
		}
		if (!BluetoothThread.getInstance().deviceIsConnecting()) { //没有连接设备
			throw new Exception("设备没有连接");
		}
	}
	
	private void delay(long delaytime) {
		try {
			// An interrupt ends the wait early without raising an error.
			Thread.sleep(delaytime);
		} catch (InterruptedException ie) {
		}
	}
	
	/**
	 * Sends the fixed frame once, ignores the reply and does not poll, so the module's answer is
	 * never read.
	 */
	private void reset() {
		byte tmpCmd[] ={0x02,0x30,0x30,0x30,0x34,0x30,0x35,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x31,0x03};
			
		byte[] retValue = new byte[600];
		byte[] sendCmd = new byte[100];

		sendCmd[0] = 0x6a;
		sendCmd[1] = (byte)(COMM_PORT);
		sendCmd[2] = (byte) 0x03;
		sendCmd[3] = (byte) (tmpCmd.length / 256);
		sendCmd[4] = (byte) (tmpCmd.length % 256);
		for(int i=0; i<tmpCmd.length; i++){
			sendCmd[5+i] = tmpCmd[i];
		}

		BluetoothThread.getInstance().sendReceive(sendCmd, 5 + tmpCmd.length, retValue, 1);
	}
}
