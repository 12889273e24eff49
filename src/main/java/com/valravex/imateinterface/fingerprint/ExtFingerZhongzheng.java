/*
 * Drives a fingerprint module through a Bluetooth-linked iMate by wrapping module frames in iMate
 * commands sent with BluetoothThread.sendReceive. Every public operation first runs deviceTest. It
 * then either sends a short iMate command (power on, power off, baud change) or passes a module
 * frame through fingerprintComm or ImagefingerprintComm. Those send the frame with subcommand 3,
 * then poll with subcommand 4 until a reply ends in 0x3 or the timeout passes. Replies are
 * reassembled and checked for a module error code, and on any exchange failure the caller sends
 * reset and rethrows. cancel sets a shared flag that the polling loops check, and dataType chooses
 * how feature data is rendered as text.
 */
package com.valravex.imateinterface.fingerprint;

import android.util.Log;

import com.valravex.imateinterface.BluetoothThread;

public class ExtFingerZhongzheng implements FingerprintInterface
{
	/**
	 * Volatile so a cancel() from another thread is seen by the polling loops; they clear it back
	 * to false before powering off and throwing, so one cancel aborts one operation.
	 */
	private volatile boolean mmCancelFlag = false;
	/**
	 * Default 1 equals FLAG_3X, so feature results come back as nibble digits unless
	 * setDataType(FLAG_ONETWO) is called; any other value makes those methods return null.
	 */
	private int dataType = 1;
	public static final int FLAG_ONETWO = 0;
	public static final int FLAG_3X = 1;
	
	public static final int IMAGE_SIZE = 15200;
	
	/**
	 * Baud used only by the no-argument powerOn, always with parity 0.
	 */
	private long baund = 115200;
	
	public void setBaund(long b)
	{
		baund = b; 
	}
	
	public void cancel()
	{
		mmCancelFlag = true;
	}
	public void setDataType(int type)
	{
		dataType = type;
	}
	
	public void powerOn(long baud, int parity)throws Exception
	{
		setSerialPort(0x1, baud, parity);
		
		delay(800);//上电延时
	}
	
	//iMate串口上电(subCommand 1)或修改波特率(subCommand 5)
	private void setSerialPort(int subCommand, long baud, int parity)throws Exception
	{
	         try 
	         {
			deviceTest();
                 }
                 catch(Exception e)
                 {
        	   	       throw e;
                 }		 

		byte recvPr[] = new byte[50];
		byte [] sendPr = new byte[6];
		
		// Request is 0x69 0x00, subcommand, baud high byte, baud low byte, parity; e.g. 9600 gives
		// 9600/256 = 37 (0x25) and 9600 % 256 = 128 (0x80). Only the low 8 bits of each result
		// survive the byte cast.
		sendPr[0] = 0x69;
		sendPr[1] = 0x0;
		sendPr[2] = (byte)subCommand;
		sendPr[3] = (byte)(baud / 256);
		sendPr[4] = (byte)(baud % 256);
		sendPr[5] = (byte)(parity);
		
		// Only a reply of at least one byte is required; its content is not checked here.
		int rtnLen = BluetoothThread.getInstance().sendReceive(sendPr, 6, recvPr, 1);
		if(rtnLen <= 0)
			throw new Exception("iMate通讯超时");
	}
	
	public void powerOn()throws Exception
	{
		try
		{
			powerOn(baund, 0); 
		}
	        catch(Exception e)
	        {
	        	throw e;
	        }
	}
	
	//上电状态下修改串口实时波特率[透传模式用]
	public void powerOnThroughout(long CustomBaund)throws Exception
	{
		setSerialPort(0x5, CustomBaund, 0);
	}
	
	//此模块不用以下函数
	public int VerifyFingerPrint(byte[] featureData1, byte[] featureData2) throws Exception
	{
		return 0;
	}
	
	public void UpdateFingerPrintDB(byte[] db) throws Exception
	{
	}
	
	public boolean VerifyFingerPrint() throws Exception
	{
		return false;
	}
	
	public void powerOff()throws Exception
	{
                try 
		{
			deviceTest();
		}
		catch(Exception e)
		{
			throw e;
		}
		
		byte recvPr[] = new byte[50];
		byte [] sendPr = new byte[3];
		
		// Three-byte iMate command with subcommand 2; like setSerialPort it fails only when no
		// reply byte arrives.
		sendPr[0] = 0x69;
		sendPr[1] = 0x0;
		sendPr[2] = 0x2;
		
		int rtnLen = BluetoothThread.getInstance().sendReceive(sendPr, 3, recvPr, 1);
		if(rtnLen <= 0)
			throw new Exception("iMate通讯超时");
	}

   //结束指令不检查回复，发完就退出
	public void reset()
	{
		byte recvPr[] = new byte[600];
		byte [] sendPr = new byte[100];
		// Module frame sent through the same subcommand-3 wrapper that fingerprintComm uses, 5 +
		// 16 = 21 bytes in all.
		byte [] rsg = { 2, 0x30, 0x30, 0x30, 0x34, 0x30, 0x34, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 3 };
		
		sendPr[0] = 0x69;
		sendPr[1] = 0x0;
		sendPr[2] = 0x3;
		sendPr[3] = (byte)(rsg.length/256);
		sendPr[4] = (byte)(rsg.length%256);
		
		for(int i = 0; i < rsg.length; i++)
			sendPr[5 + i] = rsg[i];
		
		// Return value ignored and no deviceTest first, so this can run from the error paths of
		// the other methods.
		BluetoothThread.getInstance().sendReceive(sendPr, 5 + rsg.length, recvPr, 1);
	}
	
	public String getVersion()throws Exception
	{
		try 
		{
			deviceTest();
		}
		catch(Exception e)
		{
			throw e;
		}
		
		byte[] sendPr = { 2, 0x30, 0x30, 0x30, 0x34, 0x30, 0x39, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x3D, 3 };
		byte recvPr[] = new byte[100];
		
		int rtnLen = 0;
		
		try
		{
			// One-second poll window; the returned length counts the decoded bytes after the two
			// leading ones.
			rtnLen = fingerprintComm(sendPr, sendPr.length, recvPr, 1);
		}
		catch(Exception e)
		{
			// Sends reset before rethrowing, so a failed exchange still ends with the module told
			// to stop.
			reset();
			throw e;
		}
		
		if(rtnLen <= 0)
		{
			throw new Exception("无版本信息");
		}		
		// Decoded bytes become a String using the platform default charset.
		return new String(recvPr, 0, rtnLen);
	}
	
	public String takeFingerprintFeature()throws Exception
	{
		try 
		{
			deviceTest();
		}
		catch(Exception e)
		{
			throw e;
		}
		
		byte [] fpTake = { 2, 0x30, 0x30, 0x30, 0x34, 0x31, 0x3C, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x38, 3 };
		byte recvPr[] = new byte[600];
		
		int rtnLen = 0;
		
		try
		{
			// Polls up to 5 seconds plus 100 ms for the module's reply.
			rtnLen = fingerprintComm(fpTake, fpTake.length, recvPr, 5);
		}
		catch(Exception e)
		{
			reset();
			throw e;
		}
		
		// Same decoded bytes, two text forms: e.g. 0xAB gives "ab" under FLAG_ONETWO and the
		// characters 0x3A, 0x3B under FLAG_3X.
		if(dataType == FLAG_ONETWO)
		{
			return bytesToHexString(recvPr, rtnLen);
		}
		else if(dataType == FLAG_3X)
		{
			byte [] in = new byte[rtnLen];
			byte [] out = new byte[rtnLen * 2];
			System.arraycopy(recvPr, 0, in, 0, rtnLen);
			// Fills out exactly because out is twice in's length; a zero-length reply yields an
			// empty string here, but null on the hex path.
			OneTwo3x(in, out);
			return new String(out);
		}
		
		return null;
	}
	
	public String GenerateFingerTemplate() throws Exception
	{
		try 
		{
			deviceTest();
		}
		catch(Exception e)
		{
			throw e;
		}
		// Buzzer sounds before the frame is sent; the result is lowercase hex whatever dataType
		// is, and a zero-length reply gives null.
		BluetoothThread.getInstance().buzzer();
		byte [] fpGen = { 2, 0x30, 0x30, 0x30, 0x34, 0x30, 0x3B, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x3F, 3 };
		byte recvPr[] = new byte[600];
		
		int rtnLen = 0;
		try
		{
			// Longest poll window in this class, 15 seconds.
			rtnLen = fingerprintComm(fpGen, fpGen.length, recvPr, 15);
		}
		catch(Exception e)
		{
			reset();
			throw e;
		}
		
		return bytesToHexString(recvPr, rtnLen);
	}
	
	public String fingerExpInfo() throws Exception
	{
		try 
		{
			deviceTest();
		}
		catch(Exception e)
		{
			throw e;
		}
		
		BluetoothThread.getInstance().buzzer();
		
		byte [] fpExp = { 2, 0x30, 0x30, 0x30, 0x34, 0x30, 0x3C, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x38, 3 };
		byte recvPr[] = new byte[600];
		
		int rtnLen = 0;
		try
		{
			// Polls up to 8 seconds.
			rtnLen = fingerprintComm(fpExp, fpExp.length, recvPr, 8);
		}
		catch(Exception e)
		{
			reset();
			throw e;
		}
		
		if(dataType == FLAG_ONETWO)
		{
			return bytesToHexString(recvPr, rtnLen);
		}
		else if(dataType == FLAG_3X)
		{
			byte [] in = new byte[rtnLen];
			byte [] out = new byte[rtnLen * 2];
			System.arraycopy(recvPr, 0, in, 0, rtnLen);
			OneTwo3x(in, out);
			return new String(out);
		}
		return null;
	}

	public static String bytesToHexString(byte[] src, int lenth) 
	{   
	    StringBuilder stringBuilder = new StringBuilder("");   
	    // Returns null, not an empty string, for null input or a non-positive length.
	    if (src == null || lenth <= 0) 
	    {   
	        return null;   
	    }
	    
	    for (int i = 0; i < lenth; i++) 
	    {   
	        // Masks to 0..255 so negative bytes do not print as ffffff..; single digits get a
	        // leading zero, e.g. 0x0F gives "0f".
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);  
	        if (hv.length() < 2) 
	        {   
	          stringBuilder.append(0);   
	        }  
	        stringBuilder.append(hv);  
	    }  
	    return stringBuilder.toString();   
	}
	
	private void delay(long ms)
   {
   	try
   	{
   		// Interruption is swallowed, so the wait may end early and the thread's interrupt status
   		// is left cleared.
   		Thread.sleep(ms);
   	}
   	catch(InterruptedException e)
   	{
   	}
   }
	
	/**
	 * Sends the frame wrapped as 0x69 0x00 0x03 plus a two-byte length, then repeatedly sends 0x69
	 * 0x00 0x04 to collect the reply, stripping each piece's status byte; decoded payload bytes
	 * after the first two go into out and their count is returned.
	 */
	private int fingerprintComm(byte[] in, int inLength, byte[] out, int inTimeOut)throws Exception//inTimeOut的单位为秒
	{
		byte [] recvPr = new byte[600];
		byte [] sendPr = new byte[600];
		//命令请求
		sendPr[0] = 0x69;
		sendPr[1] = 0x0;
		sendPr[2] = 0x3;
		sendPr[3] = (byte)(inLength / 256);
		sendPr[4] = (byte)(inLength % 256);
		for(int i = 0; i < inLength; i++)
			sendPr[5 + i] = in[i];
		
		int rtnLen = BluetoothThread.getInstance().sendReceive(sendPr, 5 + inLength, recvPr, 1);
		if(rtnLen < 1)
			throw new Exception("iMate通讯超时");
		
		// First reply byte is a status; any nonzero value aborts before polling starts.
		if(recvPr[0] != 0)
			throw new Exception("不支持指纹模块或iMate处理失败");
		
		//获取指纹数据
		long doneTimer = System.currentTimeMillis() + inTimeOut * 1000L + 100L;//增加100毫秒冗余
		    boolean restFlag = false;//是否接收完毕
		int  datOff = 0;//数据偏移
		
		while(System.currentTimeMillis() < doneTimer)
		{
			if(mmCancelFlag)
			{
				mmCancelFlag = false;
				powerOff();
				throw new Exception("操作取消");
			}
			//接收指纹数据
			sendPr[0] = 0x69;
			sendPr[1] = 0x0;
			sendPr[2] = 0x4;
			//发送一条命令用于循环接收
			byte [] recvOnePack = new byte[600];
			int rtnLenOne = BluetoothThread.getInstance().sendReceive(sendPr, 3, recvOnePack, 1);
			if(rtnLenOne <= 0)
				throw new Exception("iMate通讯超时");
			if(recvOnePack[0] != 0)
				throw new Exception("不支持指纹模块或iMate处理失败");
			// Rejects a piece that would overflow the 600-byte assembly buffer.
			if(rtnLenOne > recvOnePack.length || rtnLenOne - 1 > recvPr.length - datOff)
				throw new Exception("指纹数据长度错误");
			
			//拼包
			for(int i = 0; i < rtnLenOne - 1; i++)
				recvPr[datOff + i] = recvOnePack[1 + i];
			
			datOff += (rtnLenOne - 1);
			
			if(rtnLenOne >= 2)
			{
				//结束标志
				{
					// A piece whose last byte is 0x3 ends the reply; 8 bytes are then dropped from
					// the count before decoding.
					if(recvOnePack[rtnLenOne - 1] == 0x3)
					{
						restFlag = true;
						datOff-=8; 
						break;
					}
				}
			}
		}
		
		//去掉起始、结尾、校验等 
	
	        int reallength=(datOff/2)-2;
		// Decoding reads digit pairs from recvPr[5] on, keeping each low nibble; e.g. 30 collected
		// bytes become datOff 22 after the trim, giving 11 bytes decoded from recvPr[5..26],
		// status in retbyte[0], and reallength 22/2 - 2 = 9 bytes copied from retbyte[2].
		if(!restFlag)
			throw new Exception("通讯超时");
		else if(out != null)
		{
			if(datOff < 2 || reallength > out.length)
				throw new Exception("指纹数据长度错误");
			byte [] retbyte = new byte[datOff/2];
			int ii = 0;
			for(int i = 0; i + 1 < datOff; i+=2)
			{
				retbyte[ii] = (byte)(((recvPr[5 + i] & 0xf) << 4) | (recvPr[6 + i] & 0xf));
				
				ii++;
			}		
			
			// A nonzero first decoded byte is a module error code and is turned into a message.
			if(retbyte[0] != 0)
	        {
	            throw new Exception(returnErrorString(retbyte[0]));
	        }
			
			for(int i = 0; i < reallength; i++)
				out[i] = retbyte[i + 2];
			
			
		}
		Log.i("zbh", "数据长度：" + reallength);
	        
		// Returned even when out is null; callers use it as the result length.
		return reallength;
	}
	
	private String returnErrorString(int ret)
	{
	        String errString;
	        switch(ret)
	        {
	            // Codes 1, 10 and 12 have fixed messages; any other code is appended to a generic
	            // message.
	            case 1: errString = "指令执行失败"; break;
	            case 10: errString = "设备忙"; break;
	            case 12: errString = "未按好指纹"; break;
	            default: errString = "指纹模块其它错误码:" + ret; break;
	        }
	        return errString;
	}
	
	private void deviceTest()throws Exception
	{
		// Checks run in this order: missing BluetoothThread, device busy, not connected; each
		// throws with its own message.
		if(BluetoothThread.getInstance() == null)
			throw new Exception("BluetoothThread未创建");
		else if(BluetoothThread.getInstance().deviceIsWorking())
			throw new Exception("设备忙");
		else if(!BluetoothThread.getInstance().deviceIsConnecting())
			throw new Exception("设备没有连接");
	}
	
	//xor校验
	private byte XOR(byte[] buf)//xor校验
	{
		// Plain XOR of all bytes; an empty array yields 0.
		byte tmp = 0;
		for(int i=0;i<buf.length;i++)
		{
			tmp = (byte)(tmp ^ buf[i]);
		}
		return tmp;
	}
	/**
	 * Packs two digit bytes into one from their low nibbles; returns 1 and writes nothing unless
	 * In is exactly twice Out's length.
	 */
	private int TwoOne3x(byte[] In,byte[] Out)//for 3x id
	{
		if(In.length!=2*Out.length)
		{
			 return 1;
		}
		int j=0;
		for(int i=0;i<In.length;i+=2)
		{
			Out[j]=(byte)(((In[i]&0xF)<<4)|(In[1+i]&0xF));
			j++;
		}
		return 0;
	} 
	/**
	 * Inverse of TwoOne3x: each nibble plus 0x30, so 0x5A becomes 0x35, 0x3A and nibbles 10..15
	 * map to 0x3A..0x3F; returns 1 on a length mismatch.
	 */
	private int OneTwo3x(byte[] In,byte[] Out)//for 3x id
	{
		if(In.length*2!=Out.length)
		{
			 return 1;
		}
		int j=0;
		for(int i=0;i<In.length;i++)
		{
			Out[j]=(byte)(((In[i]&0xF0)>>4)+0x30);
			Out[j+1]=(byte)((In[i]&0xF)+0x30);
			j+=2;
		}
		return 0;
	}
	
	/**
     * 获取指纹图像
     
     * @return <code>byte[]</code> </br>
     
     */
	
	
//指纹图像的大小是15200
	public byte[] getFingerImage() throws Exception
	{
		try 
		{
			deviceTest();
		}
		catch(Exception e)
		{
			throw e;
		}
	
		BluetoothThread.getInstance().buzzer();
		byte[] allReceviceByte = new byte[IMAGE_SIZE];		
		int allLenth = 0;
                byte[] packNum = {0};
		byte[] size ={0x04,0x00};//每一个包的大小单位字节
		// Pack size 1024; 15200 / 1024 = 14 with remainder 864, so numbers stays 14 and the loop
		// requests packs 0..14, fifteen in all. The decrement applies only when the size divides
		// evenly, so no empty last pack is requested.
		int packSize = size[0] * 256 + size[1];
		int numbers = IMAGE_SIZE / packSize;
		if (IMAGE_SIZE % packSize == 0)
		{
			numbers -= 1;
		}
		
		for (int i = 0; i <= numbers; i++)
		{
			byte[] sendBytes = buildFingerCommand(packNum, size);
			byte recvAry[] = new byte[packSize];
			int length = 0;
			try {
				// Timeout shrinks as packs arrive, from 16 seconds for pack 0 down to 2 for pack
				// 14. A zero length means the reply ended without a complete pack, so the same
				// request is sent again.
				length = ImagefingerprintComm(sendBytes,sendBytes.length, recvAry,numbers + 2 - i);
			while (length == 0)
			{
				Log.w("zbh", "重复第" + i + "次收包！：");
				length = ImagefingerprintComm(sendBytes,sendBytes.length, recvAry,numbers + 2 - i);
			}} catch (Exception e) {
				reset();
				throw e;
			}
			
			// Guards the copy so the running total never passes IMAGE_SIZE.
			if(length < 0 || length > allReceviceByte.length - allLenth)
			{
				reset();
				throw new Exception("指纹数据长度错误");
			}
			System.arraycopy(recvAry , 0, allReceviceByte,allLenth,length);
			allLenth += length;
			// Pack number fits in one byte and is re-encoded each round by buildFingerCommand.
			packNum[0] = (byte)(packNum[0] + 1);
		}
		
		
		Log.i("zbh", "数据总长：" + allLenth);
		// Whole buffer is returned even if fewer than IMAGE_SIZE bytes arrived; the total is only
		// logged.
		return allReceviceByte;
	}

	/**
	 * Same wrapper and polling as fingerprintComm, but buffers are sized from out (1044 for a
	 * 1024-byte pack) and the payload is copied raw rather than decoded from digit pairs.
	 */
	private int ImagefingerprintComm(byte[] in, int inLength, byte[] out, int inTimeOut)throws Exception//inTimeOut的单位为秒
	{
		byte [] recvPr = new byte[out.length + 20];
		byte [] sendPr = new byte[600];
		//命令请求
		sendPr[0] = 0x69;
		sendPr[1] = 0x0;
		sendPr[2] = 0x3;
		sendPr[3] = (byte)(inLength / 256);
		sendPr[4] = (byte)(inLength % 256);
		for(int i = 0; i < inLength; i++)
			sendPr[5 + i] = in[i];
		
		int rtnLen = BluetoothThread.getInstance().sendReceive(sendPr, 5 + inLength, recvPr, 1);
		if(rtnLen < 1)
			throw new Exception("iMate通讯超时");
		
		if(recvPr[0] != 0)
			throw new Exception("不支持指纹模块或iMate处理失败");
		
		
		//获取指纹数据
		long doneTimer = System.currentTimeMillis() + inTimeOut * 1000L + 100L;//增加100毫秒冗余
		    boolean restFlag = false;//是否接收完毕
		int  datOff = 0;//数据偏移
		
		while(System.currentTimeMillis() < doneTimer)
		{
			if(mmCancelFlag)
			{
				mmCancelFlag = false;
				powerOff();
				throw new Exception("操作取消");
			}
			//接收指纹数据
			sendPr[0] = 0x69;
			sendPr[1] = 0x0;
			sendPr[2] = 0x4;
			//发送一条命令用于循环接收
			byte [] recvOnePack = new byte[out.length + 20];
			int rtnLenOne = BluetoothThread.getInstance().sendReceive(sendPr, 3, recvOnePack, 1);
			if(rtnLenOne <= 0)
				throw new Exception("iMate通讯超时");
			if(recvOnePack[0] != 0)
				throw new Exception("不支持指纹模块或iMate处理失败");
			if(rtnLenOne > recvOnePack.length || rtnLenOne - 1 > recvPr.length - datOff)
				throw new Exception("指纹数据长度错误");
			
			//拼包
			for(int i = 0; i < rtnLenOne - 1; i++)
				recvPr[datOff + i] = recvOnePack[1 + i];
			
			datOff += (rtnLenOne - 1);
			
			if(rtnLenOne >= 2)
			{
				//当收到数据正好等于头部的数据长度，停止收包
				if(datOff - 9 == recvPr[1]*256+recvPr[2]-4)
				{
					restFlag = true;
					datOff-=9; 
					break;
				}
				else {

				               //最后一个包结束
				   if(recvOnePack[rtnLenOne - 1] == 0x3)
				   {
						
						// A reply ending in 0x3 without the length match sets datOff to 0, so the
						// method returns 0 and getFingerImage retries.
						restFlag = true;
                               datOff = 0;
						break;
				   }
				
				  
				}
						
			}
		}
		
	      //去掉起始、结尾、校验等 
              int reallength=datOff;
	if(!restFlag)
		throw new Exception("通讯超时");
	else if(out != null && datOff != 0)
	{
			if(datOff < 0 || datOff > out.length || datOff + 7 > recvPr.length)
				throw new Exception("指纹数据长度错误");
		
			
			// recvPr[3] holds the module status; a nonzero value becomes an error message.
			if(recvPr[3] != 0)
	        {
	            throw new Exception(returnErrorString(recvPr[3]));
	        }
			
			System.arraycopy(recvPr , 7, out,0,datOff);		
					
			
			
		}
		return reallength;
	}
	
	/**
	 * Builds a 22-byte request: byte 2, then 18 digit bytes with the pack number at 12..13 and the
	 * size at 14..17, then two checksum digits, then byte 3.
	 */
	private byte[] buildFingerCommand(byte[] packNum, byte[] size)
	{
		byte[] requestCHK =
			{ 0x30, 0x30, 0x30, 0x37, 0x32, 0x3E, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0, 0, 0, 0, 0, 0 };// 48 48 48 55 50 62 48 48 48 48 48 48

		byte[] tempNum = new byte[packNum.length * 2];//获取第几包
		OneTwo3x(packNum, tempNum);
		System.arraycopy(tempNum, 0, requestCHK, requestCHK.length - 6, tempNum.length);
		
		byte[] tempSize = new byte[size.length * 2];
		OneTwo3x(size, tempSize);
		System.arraycopy(tempSize, 0, requestCHK, requestCHK.length - 4, tempSize.length);
		
		byte temp[] = new byte[requestCHK.length / 2];
		TwoOne3x(requestCHK, temp);
		byte[] in = new byte[1];
		// Checksum is the XOR of the 9 bytes packed from the 18 digits; for pack 0 and size 1024
		// this is 0x07 ^ 0x2E ^ 0x04 = 0x2D, sent as 0x32, 0x3D.
		in[0] = XOR(temp);
		
		byte out[] = new byte[2];
		OneTwo3x(in, out);
		
		byte[] sendBytes =
			new byte[1 + requestCHK.length + out.length + 1];
		
		sendBytes[0] = 2;
		System.arraycopy(requestCHK, 0, sendBytes, 1, requestCHK.length);
		
		sendBytes[sendBytes.length - 3] = out[0];
		sendBytes[sendBytes.length - 2] = out[1];
		sendBytes[sendBytes.length - 1] = 3;
		
		return sendBytes;
	}
}
