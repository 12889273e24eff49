/*
 * Wraps a Bluetooth-connected card and PIN device in one process-wide object that gates most card,
 * fingerprint and PIN pad operations behind a stored policy check. The constructor starts a shared
 * BluetoothThread whose listener keeps isConnect and isPinPadConnect current. Guarded operations
 * first call getTactics, which reads a policy-key list from device memory just after an 80-byte
 * UUID area, then pass it to checkTactics and only then call the device. A static isWorking flag
 * is raised around each device call and lowered on every exit path, so callers can poll
 * deviceIsWorking. Failures leave their text in errorString for getErrorString.
 */
package com.valravex.iMateSDK;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.valravex.MDM.Tactics.MDMTactics;
import com.valravex.imateinterface.ApduExchangeData;
import com.valravex.imateinterface.BluetoothLeListener;
import com.valravex.imateinterface.BluetoothThread;
import com.valravex.imateinterface.IcCardData;
import com.valravex.imateinterface.IdInformationData;
import com.valravex.imateinterface.MagCardData;
import com.valravex.imateinterface.UtilTools;
import com.valravex.imateinterface.fingerprint.Fingerprint;
import com.valravex.imateinterface.mifcard.MifCard;
import com.valravex.imateinterface.pbochighsdk.PbocCardData;
import com.valravex.imateinterface.pbochighsdk.PbocHighApi;
import com.valravex.imateinterface.pinpad.Pinpad;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class HXiMateSDK {
    
    /**
     * Built once when the class loads, from the external storage root plus a fixed relative
     * folder.
     */
    static final String wltlibDirectory = Environment.getExternalStorageDirectory()+File.separator+"valravex/wltlib";
    static final int UUID_DATA_LENGHT = 80;      // 前80个字节存放UUID，之后存放策略数据长度（2字节）和策略key
    private Context mContext;
    private BluetoothThread bluetoothThread;
    private BluetoothLeListener bleListener;
    private boolean isMDMplusCordova = false;     // 默认不是MDM+循环队列的开发方式
    /**
     * Static, so the busy state is shared by every instance rather than held per object.
     */
    private static boolean isWorking = false;
    private boolean isConnect = false;
    private boolean isPinPadConnect = false;
    private String errorString = "";            // 保存错误提示信息
    private Pinpad pinpad;                              // 密码键盘实例的引用
    private Fingerprint fingerprint;                    // 指纹设备实例的引用
    private PbocHighApi pbocHighApi;
    private MDMTactics tactics;
    /**
     * Holds the single instance handed out by getInstance.
     */
    private static HXiMateSDK singleton;              // 获取SDK实例
    
    /**
     * Lazy singleton: the first caller's context is kept, and later calls ignore their context
     * argument and return the same object.
     */
    public static HXiMateSDK getInstance(Context context) {
        if (singleton == null) {
            singleton = new HXiMateSDK(context);
        }
        return singleton;
    }
    
    private HXiMateSDK(Context context) {
        this.mContext = context;
        
        // Connection callbacks from BluetoothThread update the flags read by deviceIsConnecting
        // and M35deviceIsConnecting, and updateTactics and getTactics refuse to run while
        // isConnect is false.
        bleListener = new BluetoothLeListener() {
            @Override
            public void onConnectionStateChange(int connectStatus) {
                if (connectStatus == BluetoothThread.STATE_DISCONNECTED) {
                    isConnect = false;
                    Log.e("zbh", "connectStatus : iMate断开");
                }else if(connectStatus == BluetoothThread.STATE_CONNECTED){
                    isConnect = true;
                    Log.e("zbh", "connectStatus : iMate连接");
                    
                }else if(connectStatus == BluetoothThread.STATE_M35_DISCONNECTED){
                    isPinPadConnect = false;
                    Log.e("zbh", "connectStatus : M35断开");
                    
                }else{
                    // Any state other than the three named constants is treated as the PIN pad
                    // having connected.
                    isPinPadConnect = true;
                    Log.e("zbh", "connectStatus : M35连接");
                }
            }
        }; 
        
        // An existing BluetoothThread instance is reused if there is one; otherwise a new one is
        // built with this context.
        bluetoothThread = BluetoothThread.getInstance();
        if (bluetoothThread == null) {
            bluetoothThread = new BluetoothThread(mContext, null);
        }
        // The device selector is set statically before the listener is attached and the thread is
        // started, so the first callbacks already reach bleListener.
        BluetoothThread.SetDevice(0);
        bluetoothThread.setBluetoothListener(bleListener);
        bluetoothThread.start();
        
        pinpad = new Pinpad();
        fingerprint = new Fingerprint();
        pbocHighApi = new PbocHighApi();
        
        // 检查策略类是否存在
        try {
            // Probes for the policy class by name. If it is missing, isMDMplusCordova becomes
            // true, which turns checkTactics into an unconditional pass and makes getTactics
            // return an empty list without touching the device.
            Class classtype = Class.forName("com.valravex.MDM.Tactics.MDMTactics");
            if (classtype == null) {
                isMDMplusCordova = true;
                Log.i("zbh", "MDMTactics类的class值为 null");
                
            } else {
                Log.i("zbh", "找到了 MDMTactics的类，正在初始化");
                // Only this branch creates tactics; on every other path it stays null, which
                // checkTactics also treats as a pass.
                tactics = new MDMTactics(mContext);
                
            }
            
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.i("zbh", "没有找到 MDMTactics的class");
            isMDMplusCordova = true;
            
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            isMDMplusCordova = true;
            Log.i("zbh", "查找 MDMTactics的class出错");
            
        }
    }
    
    // 获取处理过程中的错误信息
    public String getErrorString() {
        return errorString;
    }
    
    
    // 开放不检查策略，
    public void DisableCheckTactics(boolean enable){
    	// Passing true switches off policy checking: getTactics then returns an empty list and
    	// checkTactics always returns 0; false restores both.
    	isMDMplusCordova = enable;
    }
    
    
    // 暂停线程
    public void pauseThread(){
        bluetoothThread.pauseThread();
    }
    
    // 恢复线程
    public void resumeThread(){
        bluetoothThread.resumeThread();
    }
    
    // 更新策略
    public int updateTactics(ArrayList<String> arraylist) {
        
        // Returns 2 for "not connected", 1 for a failed memory write, 0 on success.
        if (!isConnect) {
            return 2; // iMate未连接
        } 
        
        isWorking = true;
        // Each key is prefixed with "==", so the stored text always starts with the marker that
        // getTactics tests. For example, keys A and BC give "==A==BC".
        StringBuilder sb = new StringBuilder("");
        Iterator<String> iterator = arraylist.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            sb.append("==");
            sb.append(key);
        }      
        
        Log.i("zbh","["+sb.toString().trim()+"]");
        // The bytes come from the platform default charset, so the length counts bytes, not
        // characters.
        byte[] databytes = sb.toString().trim().getBytes();     //去掉头尾空格，以后就不需要trim
        int Datalength = databytes.length;
        byte[] inBytes = new byte[Datalength+2]; 
        Arrays.fill(inBytes, (byte) 0x00);        
        // Stores a two-byte big-endian length in front of the text. For example, 300 bytes give
        // 0x01 then 0x2C, which getTactics rebuilds as 1*256+44. Lengths above 65535 do not fit,
        // because the high byte is truncated by the cast.
        inBytes[0] = (byte)(Datalength/256);
        inBytes[1] = (byte)(Datalength%256);
        System.arraycopy(databytes, 0, inBytes, 2, databytes.length);
        
        // Writes the length header and the text at offset 80, right after the UUID area, which is
        // the layout getTactics reads back.
        int ret = BluetoothThread.getInstance().XMemory_Write(UUID_DATA_LENGHT, inBytes.length, inBytes);
       
        isWorking = false;
        
        // ret ==0，说明写入成功
        if (ret == 0) {
            // Any nonzero device result collapses to 1, so the specific write error code is not
            // passed to the caller.
            return 0;
        } else {
            return 1;   
        }
    }
    
    
    // 返回存储在iMate内存中的动态策略
    public ArrayList<String> getTactics() {
        
        // MDM+循环队列模式，返回一个空对象
        if (isMDMplusCordova) {
            // In policy-free mode an empty list is returned, and checkTactics passes an empty
            // list.
            ArrayList<String> arraylist = new ArrayList<String>();     
            return arraylist;
        }
        
        // Returns null on any error, with errorString set. Returns an empty list when nothing
        // marked is stored. Otherwise returns the keys in stored order.
        if (!isConnect) {
            errorString = "iMate未连接";
            return null;
        }
        
        isWorking = true;
        
        byte[] lengthBytes = new byte[4];
        Arrays.fill(lengthBytes, (byte)0x0);
        
        // Reads the two length bytes plus the first two text bytes in one call, so the marker can
        // be checked before the full read.
        int ret = BluetoothThread.getInstance().XMemory_Read(UUID_DATA_LENGHT, 4, lengthBytes);
       if (ret != 0){
           isWorking = false;
           errorString = "读取策略数据发生错误";
           return null;
       }
       
       // Without a leading "==" the area is treated as holding no policy and an empty list is
       // returned. An empty list written by updateTactics stores only the two length bytes, so
       // this test then depends on bytes at offsets 82 and 83 that the write did not touch.
       String mark = new String(lengthBytes,2,2);
       if(!mark.equalsIgnoreCase("==")){
           isWorking = false;
           ArrayList<String> arraylist = new ArrayList<String>();     
           return arraylist;
       }
       
       
       // Subtracts the two marker bytes that were already read. Tracing "==A==BC": the stored
       // length is 7, so 5 bytes are read starting at offset 84 (80 plus 4), giving "A==BC".
       int Datalength = (lengthBytes[0] & 0xFF) * 256 + (lengthBytes[1] & 0xFF) - 2;
       byte[] outBytes = new byte[Datalength];
       Arrays.fill(outBytes, (byte) 0x00);
       
       // 80:UUID数据长度    4:数据长度及"=="标记
       ret = BluetoothThread.getInstance().XMemory_Read(UUID_DATA_LENGHT + 4, Datalength, outBytes);
       
        if (ret != 0) {
            isWorking = false;
            errorString = "读取策略数据发生错误";
            return null;
        }
        
        String str = new String(outBytes, 0, Datalength);
        Log.i("zbh","原始数据:"+str);
        // Splitting "A==BC" on "==" yields A and BC, matching the list that was written.
        String[] allKEY = str.trim().split("==");     //去掉空格
        
        ArrayList<String> arraylist = new ArrayList<String>();     
        for(String sub : allKEY){
            arraylist.add(sub);    
        }
        
        isWorking = false;
        return arraylist;
    }
    
    
    //返回硬件模块的固件版本
    public String deviceVersion() {
        return bluetoothThread.deviceVersion();
    }
    
    
    // iMate电池电量
    public String getBatteryLeve() {
        String BatLevel = "";
        isWorking = true;
        // Each of these pass-through getters brackets one device query with the busy flag and
        // returns whatever the thread returns.
        BatLevel = bluetoothThread.getBatteryLeve();
        isWorking = false;
        return BatLevel;
    }
    
    // iMate的序列号
    public String deviceSerialNumber() {
        String SN = "";
        isWorking = true;
        SN = bluetoothThread.deviceSerialNumber();
        isWorking = false;
        return SN;
    }
    
    
    // iMate的 ID号 终端编号
    public String TermID() {
        String termID = "";
        isWorking = true;
        termID = bluetoothThread.TermID();
        isWorking = false;
        return termID;
    }
    
    // 设备测试
    public int deviceTest(int componentsMask) {
        int iStatus = 0;
        isWorking = true;
        
        try {
            // Any exception from the self-test becomes -1; otherwise the thread's own status is
            // returned unchanged.
            iStatus = bluetoothThread.deviceTest(componentsMask);
        } catch (Exception e) {
            isWorking = false;
            return -1;
        }
        isWorking = false;
        return iStatus;
    }
    
    
    // 取消操作
    public void cancel() {
        bluetoothThread.cancel();
    }
    
    // 蜂鸣器发声
    public void buzzer() {
        bluetoothThread.buzzer();
    }
    
    // 当前设备是否连接   true:是    false:否
    public boolean deviceIsConnecting() {
        return isConnect;
    }
    
    // 查询iMate的工作状态
    public boolean deviceIsWorking() {
        return isWorking;
    }
    
    public boolean M35deviceIsConnecting(){
        return isPinPadConnect;
    }
    
    
    // 等待系统事件
    public byte[] waitEvent(int eventMask, int timeout) {
        
        // This policy gate repeats in every guarded operation: a null list means reading the
        // policy failed (errorString is already set), and a nonzero check means it was rejected.
        // Only then does the method mark itself busy and call the device.
        ArrayList<String> arraylist = getTactics();
        if (arraylist == null) {
            return null;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if (checkTactics(arraylist) != 0) {
            errorString = "策略检查不通过";
            return null; 
        }
        
        isWorking = true;
        byte[] retBytes = null;
        try {
            // Exception text from the wait is kept in errorString, and null is returned just as
            // for a policy failure, so callers must use errorString to tell them apart.
            retBytes = bluetoothThread.waitEvent(eventMask, timeout);
        }catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return null;
        }
        
        isWorking = false;
        return retBytes;
    }
    
    public int readIdInformation(IdInformationData idInfo,int timeout) {
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           // Card-reading methods use -9 for a failed policy read and -1 for a rejected policy;
           // other values come from the device call.
           return -9;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return -1;
        }
        
        
        isWorking = true;
        int ret = bluetoothThread.readIdInformation(idInfo,timeout);
        isWorking = false;
        return ret;
    }
    
    public int swipeCard(MagCardData cardData,int timeout) {
        ArrayList<String> arraylist = getTactics();
        
        if(arraylist == null){
           return -9;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return -1;
        }
        
        isWorking = true;
        int ret = bluetoothThread.swipeCard(cardData,timeout);
        isWorking = false;
        return ret;
    }
    
    //request Ic Card
    public int readIcCard(IcCardData icCardInfo,int timeout){
        ArrayList<String> arraylist = getTactics();
        
        if(arraylist == null){
           return -9;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return -1;
        }
        
        isWorking = true;
        int ret = bluetoothThread.readIcCard(icCardInfo,timeout);
        isWorking = false;
        return ret;
    }
    
    public int readRfCard(IcCardData icCardInfo,int timeout){
        ArrayList<String> arraylist = getTactics();
        
        if(arraylist == null){
            return -9;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
            return -1;
        }
        
        isWorking = true;
        int ret = 0;
        // The contactless path goes through MifCard rather than BluetoothThread and expects one
        // comma-separated string.
        MifCard mifcard = new MifCard();
        try{
            String card = mifcard.readPbocCard(timeout);
            // The limit -1 keeps trailing empty fields, so "a,b,,,," still yields six entries. A
            // reply with fewer than six fields, or a null reply, throws here and falls into the
            // catch.
            String arr[] = card.split(",", -1);
            icCardInfo.setCardNoString(arr[0]);
            icCardInfo.setPanSequenceNoString(arr[1]);
            icCardInfo.setHolderNameString(arr[2]);
            icCardInfo.setHolderIdString(arr[3]);
            icCardInfo.setExpireDateString(arr[4]);
            icCardInfo.setTrack2String(arr[5]);
        }catch(Exception e){
            // Every read or parse failure becomes 2, with the exception message stored on the card
            // data object rather than in errorString.
            ret = 2;  // 交易失败
            icCardInfo.setErrorString(e.getMessage());
        } 
        
        isWorking = false;
        return ret;
    } 
    
    /**
     * Runs in a fixed order: card reset in the slot, kernel initialisation, reader type selection,
     * then transaction start. The first nonzero result ends the sequence. A failed policy check
     * returns -1 without updating errorString.
     */
    public int readIC_Card_55Field(int slot, PbocCardData pbocCardData , int timeout){
        int ret = 0;
        
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
            return -9;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            return -1;
        }

        isWorking = true;
        
       
        ApduExchangeData apduData = new ApduExchangeData();
        apduData.reset();
        apduData.setSlot(slot);
        
        // A reset failure is reported as -2, and the reader's own code is appended in brackets to
        // errorString, for example "text[3]".
        ret= bluetoothThread.pbocReset(apduData,timeout);
        
        if(ret != 0){
            isWorking = false;
            errorString = apduData.getErrorString() + "[" + ret + "]";
            return -2; //ICC card reset fail
        }     
       
        // Fixed terminal parameters are passed here on every call. A nonzero kernel result is
        // returned to the caller unchanged.
        ret = pbocHighApi.iHxPbocHighInitCore("123456789000001", "12345601", "示例路1号101", 156, 156);
        
        if(ret != 0){
            isWorking = false;          
            return ret;
        }
    
        // Tells the kernel which reader slot the card was just reset in, so it must come after the
        // reset succeeds.
        pbocHighApi.vHxPbocHighSetCardReaderType(slot);
       
        // Formats the current local time as 14 digits, from year through seconds, for the
        // transaction start.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String szTime = sdf.format(date);
        // pbocCardData is handed to the transaction start; a nonzero result is returned as-is and
        // 0 means success.
        ret = pbocHighApi.iHxPbocHighInitTrans(szTime, 1, 0x31,0, pbocCardData);
      
        if(ret != 0){
            isWorking = false;          
            return ret;
        }
      
        isWorking = false;
        return 0;
    }
    
    
    
    
 /**
  * Continues the transaction on the same pbocHighApi instance that readIC_Card_55Field
  * initialised, passing Script in and receiving the updated field back.
  */
 public int verifyARPC_RunScript(String Script, StringBuilder newField55){
    	
    	// The kernel fills this 513-byte buffer and reports the used length through the
    	// one-element array.
    	byte[] outField55 = new byte[513];
        int[] length = new int[1];
    	int ret = 0;
    	isWorking = true;
    	ret = pbocHighApi.iHxPbocHighDoTrans(Script, outField55, length);
    	
    	if(ret !=0){
    		isWorking = false;
        	return ret;
    	}
    	
    	// On success, length[0] bytes are appended to the caller's builder. Any text already in
    	// the builder is kept, and a null builder just skips the output.
    	if(newField55 != null){
        	newField55.append(new String(outField55, 0, length[0]));
        }
    	
    	 isWorking = false;
         return 0; 
    }
   
    
    // 设置指纹机型
    public void FingerPrint_setFingerprintModel(int theFingerprintModel){
        fingerprint.fingerprintSetModel(theFingerprintModel);
    }
    
    // 设置指纹特征值的数据类型
    public void FingerPrint_setFeatureDataType(int DataType){
        fingerprint.setDataType(DataType);
    }
    
    // 获取指纹特征值
    public String FingerPrint_GetFeature(){
        String fingerprintFeatureString = null;
        
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           return null;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return null;
        }
        
        isWorking = true;
        //设备上电
        try {
            // Power-on, version read and feature capture run in sequence; any exception stops the
            // chain, stores its message in errorString and returns null.
            fingerprint.powerOn();
        } catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return null;
        }
        
        //获取指纹版本
        try {
            // The version is only logged, but a failure to read it still aborts the capture.
            String versionString = fingerprint.getVersion();
            Log.i("FingerPrintVersion", versionString);
        } catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return null;
        } 
        
        //获取指纹特征
        try {
            fingerprintFeatureString = fingerprint.takeFingerprintFeature();
        } catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return null;
        } 
        isWorking = false;
        return fingerprintFeatureString;
    }
    
    
    // 指纹取消
    public void FingerPrint_Cancel(){
    	fingerprint.cancel();
    }
    
    
    // //////////////////////////////////////////密码键盘设备M35+//////////////////////////////////
    // 设置密码键盘机型
    public void Pinpad_setPinpadModel(int thePinpadModel) {
        pinpad.setPinpadModel(thePinpadModel);
    }
    
    // 密码键盘 设备上电
    public int Pinpad_PowerOn(){
        // Power on and off return 1 on any exception, with the message in errorString, and 0
        // otherwise.
        isWorking = true;
        try {
            pinpad.powerOn();
        } catch(Exception e) {
            isWorking = false;
            errorString = e.getMessage();
            return 1;
        } 
        isWorking = false;
        return 0; 
    }
    
    // 密码键盘 设备关电
    public int Pinpad_PowerOff(){
        isWorking = true;
        try {
            pinpad.powerOff();
        } catch(Exception e) {
            isWorking = false;
            errorString = e.getMessage();
            return 1;
        } 
        isWorking = false;
        return 0;
    }
    
    // 密码键盘 取消操作
    public void Pinpad_Cancel(){
        pinpad.cancel();
    }
    
    // 密码键盘 获取密码键盘ID
    public String Pinpad_getSerialNo(){
        byte[] serialNo = null;
        isWorking = true;
        
        try {
            serialNo = pinpad.getSerialNo();
        } catch(Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return null;
        }
        isWorking = false;  
        // The serial bytes are decoded with the platform default charset.
        String pinPadSerialNoString = new String(serialNo);
        return pinPadSerialNoString;
    }
    
    // 密码键盘 下载主密钥
    public int Pinpad_DownloadMasterKey(int algorithm, int index, byte[] masterKey, int keyLength){
        // PIN pad key operations report both policy failures and device exceptions as 1, so
        // errorString is the only way to tell them apart.
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           return 1;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return 1;
        }
        
        isWorking = true;
        try{
            pinpad.downloadMasterKey(algorithm, index, masterKey , keyLength);
        }catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return 1;
        }   
        isWorking = false;  
        return 0;
    }
    
    // 密码键盘  更新主密钥
    public int Pinpad_UpdateMasterKey(int algorithm, int index, byte[] masterKey, int keyLength){
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           return 1;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return 1;
        }
    
        isWorking = true;
        try{
            pinpad.updateMasterKey(algorithm, index, masterKey ,keyLength);
        }catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return 1;
        } 
        isWorking = false;
        return 0;
    }
    
    // 密码键盘  下载工作密钥   
    public int Pinpad_DownloadWorkingKey(int algorithm, int masterIndex,int workingIndex, byte[] workingKey, int keyLength){
        
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           return 1;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return 1;
        }
        
        isWorking = true;
        try{
            pinpad.downloadWorkingKey(algorithm, masterIndex, workingIndex, workingKey , keyLength);
        }catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return 1;
        } 
        isWorking = false;
        return 0;
    }

    
    // 密码键盘  下载Mac密钥   
    public int Pinpad_DownloadMACKey(int algorithm, int masterIndex, int MackeyIndex, byte[] MacKey,int keyLength){
        
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           return 1;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return 1;
        }
        
        isWorking = true;
        try{
            pinpad.downloadMacKey(algorithm, masterIndex, MackeyIndex, MacKey , keyLength);
        }catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return 1;
        } 
        isWorking = false;
        return 0;
    }
    
    // 密码键盘  获取联机密码PinBlock
    public String Pinpad_getPin(int algorithm, boolean isAutoReturn, int masterIndex, int workingIndex,
            String cardNo, int pinLength, int timeout){
        
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           return null;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return null;
        }
        
        isWorking = true;
        byte[] pinBlockBuf = null;
        try{
            // The PIN block is returned as a hex string built by UtilTools.Bytes2HexString.
            pinBlockBuf = pinpad.inputPinblock(algorithm, isAutoReturn, masterIndex, workingIndex, cardNo , pinLength, timeout);
        }catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return null;
        } 
        isWorking = false;  
        return UtilTools.Bytes2HexString(pinBlockBuf);
    }
        
    //密码键盘  获取 明文pin
    public String Pinpad_getPlainPin(int pinLength,int timeout){
        
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           return null;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return null;
        }
        
        isWorking = true;
        byte[] plainPinBuf = null;
        try{
            plainPinBuf = pinpad.inputPlainPin(pinLength,timeout);
        }catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return null;
        } 
        isWorking = false;  
        // The plain PIN bytes are decoded with the platform default charset.
        String plainPinString = new String(plainPinBuf);
        return plainPinString;
    }   
    
    // 密码键盘 MAC计算
    public byte[] Pinpad_Mac(int algorithm, int masterIndex, int macIndex, byte[] data, int dataLength){
        
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           return null;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return null;
        }
        
        isWorking = true;
        byte[] macBuf = null;
        try{
            // The MAC and encrypt/decrypt calls return the pad's raw bytes, or null after any
            // policy failure or exception.
            macBuf = pinpad.mac(algorithm, masterIndex, macIndex, data , dataLength);
        }catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return null;
        } 
        isWorking = false;  
        return macBuf;
    } 
    
    // 密码键盘  加密/解密
    public byte[] Pinpad_Encrypt(int algorithm, int cryptoMode, int masterIndex,
            int workingIndex, byte[] data, int dataLength){
        
        ArrayList<String> arraylist = getTactics();
        if(arraylist == null){
           return null;    //  检查动态策略时发生错误。策略数据为空
        }
        
        if(checkTactics(arraylist) != 0){
            errorString = "策略检查不通过";
           return null;
        }
        
        isWorking = true;
        byte[] encryptDatas = null;
        try{
            encryptDatas = pinpad.encrypt(algorithm, cryptoMode, masterIndex, workingIndex, data , dataLength);
        }catch (Exception e) {
            errorString = e.getMessage();
            isWorking = false;
            return null;
        } 
        isWorking = false;  
        return encryptDatas ;
    }   
    
    /**
     * 卡片复位
     */
    
    public int pbocReset(ApduExchangeData apduData,int timeout) {
        int ret = 0;
        
        isWorking = true;
        // Low-level reset and APDU exchange skip the policy gate and only raise the busy flag
        // around the thread call.
        ret = bluetoothThread.pbocReset(apduData, timeout);
        isWorking = false;
        return ret;
    }
    
    /**
     * APDU交换
     */
    public int pbocApdu(ApduExchangeData apduData) {
        int ret = 0;
        
        isWorking = true;
        ret = bluetoothThread.pbocApdu(apduData);
        isWorking = false;
        return ret;
    }
    
    /**
     * Sends a three-byte command for slot 1 and a one-byte command for any other slot. It returns
     * true only when a reply arrives whose first byte is 0x00 and whose second byte is nonzero.
     */
    public boolean pbocTestCard(int slot){
        byte[] receivedBytes = new byte[20];
        byte[] sendBytes = new byte[3];
        int receivedLength = 0;
        if(slot==1){
            sendBytes[0] = (byte) 0x81;
            sendBytes[1] = 0x00;
            sendBytes[2] = 0x00;
            receivedLength = bluetoothThread.sendReceive(sendBytes, 3, receivedBytes, 1);
        }else{
            sendBytes[0] = (byte) 0x01;
            receivedLength = bluetoothThread.sendReceive(sendBytes, 1, receivedBytes, 1);
        }
        // Rejects a reply of zero or negative length, a first byte of 0x63, and a second byte of
        // 0x00. Because the buffer starts zeroed, a one-byte reply leaves byte 1 at zero and
        // yields false.
        if (receivedLength <= 0) {
            return false;
        }
      if (receivedBytes[0] == (byte)0x63) {
              return false;
      }
      if (receivedBytes[1] == (byte)0x00) {
          return false;
      }
      
      System.out.format("receivedBytes:");
        for(int i=0;i<receivedLength;i++){
            System.out.format("%02X ", receivedBytes[i]);
        }
      System.out.println();  
      Log.i("zbh", "receivedLength:"+receivedLength);
        // Every other first byte gives false.
        if(receivedBytes[0] == (byte)0x00){
            return true;
        }else{
            return false;
        }    
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * 检查当前策略的合法性
     * 返回 0:通过   1:不通过
     * @param arraylist
     */
    private int checkTactics(ArrayList<String> arraylist){
        
        // Returns 0 (pass) when checking is disabled, when the list is empty, or when no policy
        // object was created; only a non-empty list with tactics present reaches isTacticsValid.
        Log.i("zbh", "arraylist:"+arraylist.toString());
        if (isMDMplusCordova) {
            return 0;
        }
        
        // 策略为空 直接返回通过
        if (arraylist.size() == 0) {
            return 0;
        }
        
        if (tactics == null) {
            return 0;
        }
        
        int ret = tactics.isTacticsValid(arraylist);
                
        Log.i("zbh", "检查策略的结果：" + ret);
        
        // Maps the validator's result: 1 becomes pass, 0 and -1 become fail, and any other value
        // is also treated as pass.
        if (ret == 1) {
            return 0;
        }else if (ret == 0){
            return 1;
        }else if (ret == -1){
            return 1;
        }else {
            return 0;
        }
    }
    
    /**
     * Private wrappers that bracket a raw memory read or write with the shared busy flag and
     * return the thread's result code.
     */
    private int XMemory_Read(int offset, int dataLen, byte[] dataBuff){

        int ret;
        
        isWorking = true;
        ret = bluetoothThread.XMemory_Read(offset,dataLen, dataBuff);
        isWorking = false;
        return ret;

    }
    
    private int XMemory_Write(int offset, int dataLen, byte[] dataBuff){

        int ret;
        
        isWorking = true;
        ret = bluetoothThread.XMemory_Write(offset,dataLen, dataBuff);
        isWorking = false;
        return ret;
    }
}
