/*
 * Drives a fingerprint module attached to an iMate serial port over the shared BluetoothThread
 * link, wrapping each module command in an iMate pass-through frame. Most capture operations run
 * deviceTest, sound the buzzer and pass a fixed command frame to fingerprintComm. fingerprintComm
 * sends the frame with op 0x03, then polls with op 0x04 until a chunk ends in 0x03, decodes digit
 * pairs into bytes and copies the payload into the caller's buffer. When a command fails, callers
 * send reset before rethrowing. COMM_PORT and POWER_PORT are shared state that keep their defaults
 * (3 and 2) until powerOn or powerOnThroughout calls setupComPort; cancel sets a volatile flag
 * that the polling loop reads.
 */
package com.valravex.imateinterface.fingerprint;

import android.util.Base64;
import android.util.Log;

import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.UtilTools;

public class FingerprintNewZhongZheng implements FingerprintInterface {

	/** 无校验位 */
	public static final int COMM_NONE = 0;
	/** 偶校验  */
	public static final int COMM_EVEN = 1;
	/** 奇校验 */
	public static final int	COMM_ODD = 2;		

	/** 图像大小 */
	public static final int	IMAGE_SIZE = 46080;		

	//=== Data Type ===
	/** One-Two格式 */
	public static final int FLAG_ONETWO = 0;
	/** 3X格式（BCD+0x30）*/
	public static final int FLAG_3X = 1;
	/** 只有base64格式 */
	public static final int FLAG_BASE64 = 2;

	/**<pre> 嵌入式指纹模块所接iMate接口，默认值为接口3，由setupComPort()根据iMate版本配置如下
	 *   iMateIII：接口5，电源管脚4 <br>
	 *	 iMateMini、iMate5.0、iMateIV1.1：接口4，电源管脚4 <br>
	 *   iMateIV2.0：接口 3，电源管脚3<br>
	 *   iMate：接口 3，电源管脚2<br></pre>
	 */
	public int COMM_PORT = 3;

	/** 默认电源管脚2，在专用函数powerOn里调用此管脚接口 */
	public int POWER_PORT = 2;

	//===== 私有变量 =====
	/** 用户取消标志 */
	private volatile boolean mmCancelFlag = false;			
	/** 与指纹模块通讯波特率，默认为57600 */
	private long baund = 57600;								
	/** 二进制数据转换成字符串时的转换类型，默认为2（base64）*/
	private int dataType = FLAG_BASE64;

	/**
	 * 获取捕获的指纹图像
	 * @return 图像数据，<font color=red size=18px>捕获失败抛出异常中</font><br>
	 * @throws Exception 
	 */
	@Override
	public byte[] getFingerImage() throws Exception{

		// deviceTest runs before the buzzer, so an unusable device fails without a beep.
		try{
			deviceTest();
		}
		catch(Exception ex){
			throw ex;
		}

		//beep
		BluetoothThread.getInstance().buzzer();

		int waitTimeout = 30;
		byte[] sendBytes = { 0x02,0x00,0x04,0x2E,0x00,0x00,0x00,0x2A,0x03 };
		byte[] receviceByte = new byte[IMAGE_SIZE];

		int length = 0;
		/********************************
		 * 第一步，发送给指令，并得到反馈数据
		 */
		try{

			// Waits up to 30100 ms. The returned length is only logged, and the caller always gets
			// the whole 46080-byte array, zero-padded past the data.
			length = fingerprintComm(sendBytes, sendBytes.length, receviceByte, waitTimeout);
		}
		catch(Exception ex){

			// The module is reset before rethrowing so the next command is not blocked.
			reset();

			throw ex;
		}

		//beep
		BluetoothThread.getInstance().buzzer();

		Log.i("zbh","数据总长：" + length);

		return receviceByte;
	}

	/**
	 * 生成指纹模板
	 * @return 模板数据的十六进制字符串
	 */
	@Override
	public String GenerateFingerTemplate() throws Exception{

		int waitTimeout = 15;

		try{

			deviceTest();
		}catch(Exception ex){

		    throw ex;
		}

		//beep
		BluetoothThread.getInstance().buzzer();

		byte[] sendBytes = { 0x02,0x30,0x30,0x30,0x34,0x30,0x3B,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x3F,0x03 };
		byte[] receviceByte = new byte[1600];

		int length = 0;
		/********************************
		 * 第一步，发送给指令，并得到反馈数据
		 */
		try{

			length = fingerprintComm(sendBytes, sendBytes.length, receviceByte, waitTimeout);
		}
		catch(Exception ex){

			reset();

            throw ex;
		}

		// All 1600 bytes are converted, including the zero tail beyond the returned length, giving
		// a 3200-character string.
		return UtilTools.Bytes2HexString(receviceByte);
	}

	/**
	 * 用户取消正在进行的操作
	 */
	@Override
	public void cancel() {
		// Only the fingerprintComm polling loop reads this flag, and it clears it there. A cancel
		// issued while no command is polling stays set and aborts the next command on its first
		// poll.
		mmCancelFlag = true;
	}

	/**
	 * 返回最后通讯错误信息，此模块不支持，返回null
	 */
	@Override
	public String fingerExpInfo() throws Exception {

		return null;
	}

	/**
	 * 对指纹模块重新供电
	 */
	@Override
	public void powerOn() throws Exception{

		setupComPort();
		Log.i("zbh", "COMM_PORT:" + COMM_PORT + ",POWER_PORT:" + POWER_PORT);

		try{
			powerOn(COMM_PORT,POWER_PORT,baund,COMM_NONE);
		}catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * iMate::指纹模块上电初始化
	 * @param commPort   【默认】模块通讯接口
	 * @param powerPort  【默认】指纹模块电源控制引脚
	 * @param baund      【默认】波特率
	 * @param checkBit   【默认】校验位 0 无校验 1 偶校验 2 奇校验
	 * @throws Exception 
	 */
	public void powerOn(int commPort, int powerPort, long baund, int checkBit) throws Exception{

		try{
			deviceTest();
		}
		catch(Exception ex){
			throw ex;
		}

		byte[] receviceByte = new byte[50];
		byte[] sendByte = new byte[9];
		sendByte[0] = (byte) 0x6A;
		sendByte[1] = (byte) commPort; // 模块通讯接口
		sendByte[2] = (byte) 0x01; // 上电初始化
		// Baud is split big-endian into four bytes, so 57600 (0xE100) is sent as 00 00 E1 00.
		sendByte[3] = (byte) (((baund >> 24) % 256)); // 波特率
		sendByte[4] = (byte) (((baund >> 16) % 256));
		sendByte[5] = (byte) (((baund >> 8) % 256));
		sendByte[6] = (byte) ((baund % 256));
		sendByte[7] = (byte) checkBit; // 校验位
		sendByte[8] = (byte) powerPort; // 电源控制引脚

		// A reply of zero or fewer bytes counts as an iMate timeout; the reply content is not
		// inspected.
		int len = BluetoothThread.getInstance().sendReceive(sendByte, sendByte.length, receviceByte, 1);
		if (len <= 0) {
			throw new Exception("iMate通讯超时");
		}

		// Blocks the caller for 1.8 s after the init reply before returning.
		delay(1800);
	}

	/**
	 * 对指纹模块断电（此模块不做处理）
	 */
	@Override
	public void powerOff() throws Exception {
	}

	/**
	 * 获取模块版本信息
	 */
	@Override
	public String getVersion() throws Exception {

		try{
			deviceTest();
		}
		catch(Exception ex){
			throw ex;
		}

		byte[] sendBytes = { 0x02,0x30,0x30,0x30,0x34,0x30,0x39,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x3D,0x03 };
		byte[] receviceByte = new byte[100];

		int length = 0;
		/********************************
		 * 第一步：获取版本信息
		 */
		try{
			// Allows a 2-second polling window; the version bytes are turned into text with the
			// platform default charset.
			length = fingerprintComm(sendBytes, sendBytes.length, receviceByte, 2);
		}
		catch(Exception ex){

			reset();

			throw ex;
		}

		if(length <= 0)
			throw new Exception("无版本信息");

		return new String(receviceByte, 0, length);
	}

	/**
	 * 捕获指纹特征
	 */
	@Override
	public String takeFingerprintFeature() throws Exception{

		try{
			deviceTest();
		}catch(Exception ex){
			throw ex;
		}

		//beep
		BluetoothThread.getInstance().buzzer();

		// Gives the finger 8 s, so the polling window is 8100 ms.
		int waitTimeout = 8;

		//getchar
		byte[] sendByte = UtilTools.HexString2Bytes("0230303034303C303030303030303803");

		byte[] receviceByte = new byte[800];

		int length = 0;
		/********************************
		 * 第一步：getChar
		 */
		try{
			length = fingerprintComm(sendByte, sendByte.length, receviceByte, waitTimeout); //发送给指令，并得到反馈数据
		}
		catch(Exception ex){
			reset();

			throw ex;
		}

		// 长度错误
		if(length != 512)
			throw new Exception("指纹特征数据长度错误");

		// Output is the 512 feature bytes plus a 12-byte check code derived from SHA-1. The hash
		// covers the full 800-byte receive buffer, whose last 288 bytes stay zero.
		byte[] finalFeature = new byte[512+12];
		System.arraycopy(receviceByte, 0, finalFeature, 0, length);
		byte[] sha1 = UtilTools.getSHA1(receviceByte);
		byte[] check = UtilTools.get12CheckCode(sha1);
		System.arraycopy(check, 0, finalFeature, length, 12);
		length += 12;

		if(dataType == FLAG_ONETWO){
			return UtilTools.Bytes2HexString(finalFeature);
		}
		else if(dataType == FLAG_3X){
			byte[] one = new byte[length];
			byte[] two = new byte[length*2];
			System.arraycopy(finalFeature, 0, one, 0, length);
			// The 3X form doubles the length, so 524 bytes become a 1048-character string.
			UtilTools.OneTwo3x(one,two);
			return new String(two);
		}
		else if(dataType == FLAG_BASE64){
			byte[] two = new byte[length];
			System.arraycopy(finalFeature, 0, two, 0, length);
			// 524 bytes encode to 700 Base64 characters (175 groups of 4) with no line breaks.
			return Base64.encodeToString(two,Base64.NO_WRAP);
		}

		// Any dataType other than 0, 1 or 2 yields null instead of an exception.
		return null;
	}

	/**
	 * 设置与指纹模块的波特率
	 */
	@Override
	public void setBaund(long baund) {

		this.baund = baund;
	}

	/**
	 * 设置数据转换成字符串的格式（FLAG_ONETWO=0，FLAG_3X=1，FLAG_BASE64=2，默认值=2）
	 */
	@Override
	public void setDataType(int type) {

		this.dataType = type;
	}

	/**
	 * iMate::指纹模块在上电初始化下使用中途修改串口波特率[透传模式用]
	 * @param CustomBaund  所需的波特率值
	 */
	@Override
	public void powerOnThroughout(long CustomBaund) throws Exception{

		try{
			deviceTest();
		}catch(Exception ex){
			throw ex;
		}

		// The port is resolved from the current iMate version before it is written into the frame.
		setupComPort();

		byte[] receviceByte = new byte[50];
		byte[] sendByte = new byte[9];
		sendByte[0] = (byte) 0x6A;
		sendByte[1] = (byte) COMM_PORT; // 模块通讯接口
		// Op 0x05 changes the running baud rate without re-initialising the module, and unlike
		// powerOn there is no delay afterwards.
		sendByte[2] = (byte) 0x05; // 修改实时波特率
		sendByte[3] = (byte) (((CustomBaund >> 24) % 256)); // 波特率
		sendByte[4] = (byte) (((CustomBaund >> 16) % 256));
		sendByte[5] = (byte) (((CustomBaund >> 8) % 256));
		sendByte[6] = (byte) ((CustomBaund % 256));
		sendByte[7] = (byte) COMM_NONE; // 校验位
		sendByte[8] = (byte) POWER_PORT; // 电源控制引脚

		int len = BluetoothThread.getInstance().sendReceive(sendByte, sendByte.length, receviceByte, 1);
		if (len <= 0) {
			throw new Exception("iMate通讯超时");
		}
	}
	
	//===== The following is the function not to be used in this module
	/**
	 * 返回指纹特征验证，不用此函数
	 */
	@Override
	public int VerifyFingerPrint(byte[] featureData1, byte[] featureData2) throws Exception {
		return 0;
	}
	
	/**
	 * 下载指纹特征库到模块
	 */
	@Override
	public void UpdateFingerPrintDB(byte[] db) throws Exception {
	}

	/**
	 * 捕获指纹验证
	 */
	@Override
	public boolean VerifyFingerPrint()throws Exception {
		return false;
	}

	//===== Private function
	/**
	 * This function is to setup the port of finger module according to different versions of iMate
	 */
	private void setupComPort(){
		
		// Order matters: every version string matched here also contains "IMATE", so the generic
		// case must stay last. If nothing matches, COMM_PORT and POWER_PORT keep their previous
		// values.
		if( BluetoothThread.getInstance().deviceVersion().contains("IMATEMINI") || 
			BluetoothThread.getInstance().deviceVersion().contains("IMATE5.0") ||
			BluetoothThread.getInstance().deviceVersion().contains("IMATEIV1.1")){
			
			COMM_PORT = 4;
			POWER_PORT = 4;
		}
		else if( BluetoothThread.getInstance().deviceVersion().contains("IMATEIII")){
			
			COMM_PORT = 5;
			POWER_PORT = 4;
		}
		else if( BluetoothThread.getInstance().deviceVersion().contains("IMATEIV2.0")){
			
			COMM_PORT = 3;
			POWER_PORT = 3;
		}
		else if( BluetoothThread.getInstance().deviceVersion().contains("IMATE")){
			
			COMM_PORT = 3;
			POWER_PORT = 2;
		}
	}
	/**
	 * 发送指纹指令
	 * @param in        指令首地址
	 * @param inLength  指令长度
	 * @param out       返回数据
	 * @param timeout   指纹超时时间
	 * @return 返回数据的长度
	 */
	private int fingerprintComm(byte[] in, int inLength, byte[] out, int timeout) throws Exception{

		// The receive buffer is twice the output size because each payload byte arrives as two
		// characters. The 600-byte send buffer limits inLength to 595.
		byte[] receviceByte = new byte[out.length*2], sendByte = new byte[600];

		sendByte[0] = (byte) 0x6A;
		sendByte[1] = (byte) COMM_PORT; // 模块通讯接口
		sendByte[2] = 0x03; // 通讯 状态1
		// Command length is sent big-endian in two bytes; for example, 16 becomes 00 10.
		sendByte[3] = (byte) (inLength/256); // 数据长度1
		sendByte[4] = (byte) (inLength%256); // 数据长度2
		for(int i=0;i<inLength;i++)
			sendByte[5+i] = in[i];

		int len = BluetoothThread.getInstance().sendReceive(sendByte, inLength+5, receviceByte, 1);
		if (len < 1) {
			throw new Exception("iMate通讯超时");
		}
		// byte[]发送失败
		else if(receviceByte[0] != 0x00){

			//返回出错
			throw new Exception("不支持指纹模块或iMate处理失败");
		} else {
			long start = System.currentTimeMillis();
			int pos = 0;
			boolean successFlag = false;
			// The window is timeout seconds plus 100 ms, measured from the moment the command was
			// accepted; for example, timeout 8 polls until 8100 ms have elapsed.
			while( start + timeout * 1000 + 100 > System.currentTimeMillis() ){

				if(mmCancelFlag){  //用户取消了操作

					mmCancelFlag = false;
					
					reset(); //此时需要重新复位一次，否则将影响下一个指令的执行
					
					throw new Exception("操作取消");
				}

				sendByte[0] = (byte) 0x6A;
				sendByte[1] = (byte) COMM_PORT; // 模块通讯接口
				sendByte[2] = 0x04; // 通讯 状态1

				byte[] resp = new byte[2048];
				// Each poll sends only the three-byte header with op 0x04. The first reply byte is
				// the iMate status, and the remaining len-1 bytes are appended to the stream.
				len = BluetoothThread.getInstance().sendReceive(sendByte, 3, resp, 1);
				if (len <= 0) {
					throw new Exception("iMate通讯超时");
				}
				// byte[]发送失败
				else if(resp[0] != 0x00){
					//返回出错
					throw new Exception("不支持指纹模块或iMate处理失败");
				}

				// Rejects a chunk that would overflow the accumulated buffer instead of writing
				// past it.
				if(len > resp.length || pos + (len-1) > receviceByte.length)
					throw new Exception("指纹模块返回数据长度错误");

				for(int i=0; i<len-1; i++)
					receviceByte[pos+i]=resp[i+1];
				pos +=(len-1);

				// 收到结束符0x03，去掉尾部8字节
				if(len >= 2 && resp[len-1]==0x03)
				{
					// A chunk whose last byte is 0x03 ends the read, and the final 8 accumulated
					// bytes are then excluded from the count.
					successFlag = true;
					pos -= 8;
					break;
				}
			}
			// Two characters make one byte, and the first two decoded bytes are status and a
			// skipped byte. For example, pos 1036 minus 8 gives 1028, so reallength is 1028/2 - 2
			// = 512.
			int reallength = pos/2-2;

			if(successFlag)
			{
				if(out != null)
				{
					if(pos < 2 || reallength > out.length)
						throw new Exception("指纹模块返回数据长度错误");

					byte[] retbyte = new byte[pos/2];
					for(int i=0,j=0;i+1<pos;i+=2,j++)
					{
						// Decoding starts 5 characters into the stream and joins the low nibbles
						// of each pair, so 0x31 0x32 becomes 0x12.
						retbyte[j] = (byte)(((receviceByte[i+5] & 0x0F)<<4)|(receviceByte[i+6] & 0x0F) );
					}
					
					// The first decoded byte is the module status; any nonzero value is mapped to
					// a message by returnErrorString.
					if(retbyte[0] != 0x00)
						throw new Exception(returnErrorString(retbyte[0]));
					
					// 获取指纹数据
					for(int i=0;i<reallength;i++)
						out[i] = retbyte[i+2];
				}
			}
			else 
			{
				// This point is reached only when the time window expired without an end byte.
				throw new Exception("通讯超时");
			}

			Log.i("zbh", "数据长度：" + reallength);
			// When out is null, nothing is copied but the length is still returned.
			return reallength;
		}
	}

	/**
	 * 返回指纹错误信息
	 * @param errorCode
	 * @return
	 */
	private String returnErrorString(byte errorCode){

		switch(errorCode){
			case 0x01:
				return "指令执行失败";
			case 0x08:
				return "采集超时";
			case 0x0A:
				return "设备忙";
			case 0x0C:
				return "未按好指纹";
			default:
				byte[] temp = new byte[1];
				temp[0] = errorCode;
				// Unknown codes are shown as two hex digits, for example 0x0F gives "0F".
				return "指纹模块其它错误码:"+UtilTools.Bytes2HexString(temp);
		}
	}

	/**
	 * 检测设备状态，是否可以使用此设备
	 */
	private void deviceTest()throws Exception{

		 // The null check comes first because every later branch dereferences the instance.
		 if( BluetoothThread.getInstance() == null ){

			throw new Exception("BluetoothThread未创建");
		}
		 else if( BluetoothThread.getInstance().deviceVersion().startsWith("IMATE4.2") ||
					BluetoothThread.getInstance().deviceVersion().startsWith("IGAS") ){
				
				// iMate versions starting with IMATE4.2 or IGAS are refused before any frame is
				// sent.
				throw new Exception("此硬件版本iMate没有此功能");
		}
		else if( BluetoothThread.getInstance().deviceIsWorking() ){

			throw new Exception("设备忙");
		}
        else if( !BluetoothThread.getInstance().deviceIsConnecting() ){
			
			throw new Exception("设备没有连接");
		}
	}

	/**
	 * 延时处理，单位为毫秒(否则将不能上电)
	 * @param milliseconds 延时的时间
	 */
	private void delay(long milliseconds) {

		try {
			// An interrupt is swallowed without restoring the interrupt status, so the wait can
			// end early.
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * 通过指令使得指纹模块复位（否则后面的指令将不能执行）
	 */
	private void reset(){
		
		byte[] receviceByte = new byte[600], sendByte = new byte[100];
		
		byte[] in={0x02,0x30,0x30,0x30,0x34,0x30,0x35,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x31,0x03};
		
		sendByte[0] = (byte) 0x6A;
		sendByte[1] = (byte) COMM_PORT; // 模块通讯接口
		sendByte[2] = 0x03; // 通讯 状态1
		
		sendByte[3] = (byte) (in.length/256); // 数据长度1
		sendByte[4] = (byte) (in.length%256); // 数据长度2
		for(int i=0;i<in.length;i++)
			sendByte[5+i] = in[i];
		
		// Sends the reset frame with op 0x03 only and ignores the reply; no 0x04 polling follows,
		// so reset never throws on a module error.
		BluetoothThread.getInstance().sendReceive(sendByte, in.length+5, receviceByte, 1);
	}
}
