/*
 * Collects byte helpers for card and fingerprint data: XOR and nibble packing, hex conversion,
 * SHA-1 with a 12-byte digest extract, MAC padding, a tag lookup in a hex string, and writing raw
 * 8-bit fingerprint pixels out as a BMP file. SaveBMP sizes a buffer, lets Raw2Bmp fill it with a
 * header, a grey palette and flipped rows, and then hands it to SaveData to write to disk. ByteXOR
 * and SaveBMP are instance methods; the rest are static and hold no state.
 */
package com.valravex.imateinterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilTools {
    /**
     * XOR
     * 
     * @param in
     * @return
     */
    public static byte XOR(byte[] in) {
        // Folds every byte into one with XOR; for example, {0x01, 0x03} gives 0x02, and an empty
        // array gives 0x00.
        byte tmp = 0x00;
        for (int i = 0; i < in.length; i++) {
            tmp ^= in[i];
        }
        return tmp;
    }

    /**
     * 两个等长数组逐字节异或
     * @param parameter1
     * @param parameter2
     * @return
     */
    public byte[] ByteXOR(byte[] parameter1, byte[] parameter2){
        // Arrays of different lengths print a message and yield null instead of throwing.
        if(parameter1.length != parameter2.length){
            System.out.println("不能进行模二加！");
            return null;
        }
        byte  tempByteXOR = 0;
        byte[] ByteXOR = new byte[parameter1.length];
        for(int i=0; i<parameter1.length;i++){
            byte temp1 = parameter1[i];
            byte temp2 = parameter2[i];
            tempByteXOR = (byte) (temp1 ^ temp2);
            ByteXOR[i] = tempByteXOR;
        }
        return ByteXOR;
    }



    /**
     * 2个字节转换成1个字节
     * 
     * @param in
     * @param out
     * @return
     */
    public static int TwoOne3x(byte[] in, byte[] out) {
        // out must be allocated in advance at half the length of in; a mismatch returns 1 and
        // writes nothing.
        if (in.length != out.length * 2) {
            return 1;
        }

        for (int i = 0, j = 0; i < in.length; i += 2, j++) {
            // Only the low nibble of each input byte is kept, so ASCII '1','2' (0x31, 0x32) pack
            // into 0x12.
            out[j] = (byte) ((in[i] & 0x0f) << 4 | (in[1 + i] & 0x0f));
        }
        return 0;
    }

    /**
     * 1个字节转换成2个字节
     * 
     * @param in
     * @param out
     * @return
     */
    public static int OneTwo3x(byte in[], byte out[]) {
        if (in.length * 2 != out.length) {
            return 1;
        }

        for (int i = 0, j = 0; i < in.length; i++, j += 2) {
            // Each nibble is added to '0', so 0x12 becomes '1','2', while nibbles 10-15 come out
            // as ':' to '?' rather than letters; out must be twice the length of in.
            out[j] = (byte) (((in[i] & 0xf0) >> 4) + '0');
            out[j + 1] = (byte) ((in[i] & 0x0f) + '0');
        }
        return 0;
    }

    /**
     * Byte转换成Hex字符串显示
     * 
     * @param b
     *            要转换的Byte
     * @return
     */
    public static String Bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * HEX字符串转换成Byte显示
     **/
    public static byte[] HexString2Bytes(String src) {
        int length = src.length();
        byte[] ret = new byte[length / 2];
        byte[] tmp = src.getBytes();

        for (int i = 0; i < length / 2; i++) {
            ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
        }
        return ret;
    }

    /**
     * Two hex characters become one byte, so 'A','5' give 0xA5; a non-hex character makes
     * Byte.decode throw NumberFormatException.
     */
    public static byte uniteBytes(byte src0, byte src1) {
        byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
                .byteValue();
        _b0 = (byte) (_b0 << 4);
        byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
                .byteValue();
        byte ret = (byte) (_b0 ^ _b1);
        return ret;
    }

    /**
     * 将指纹裸数据转换成图像数据，并保存为BMP图像
     * 
     * @param strFileName
     *            指纹图像保存路径
     * @param ucImgBuf
     *            指纹裸数据
     * @param iWidth
     *            图像宽度
     * @param iHeight
     *            图像高度
     * @return SaveData()的返回值，0为成功
     */
    public int SaveBMP(String strFileName, byte[] ucImgBuf, int iWidth,
            int iHeight) {
        // 1078 is the 54-byte header plus a 256-entry palette of 4 bytes each; pixel data follows
        // at one byte per pixel, with no row padding added.
        byte[] bmpimagebuff = new byte[iWidth * iHeight + 1078];
        // 将裸数据转换成BMP格式文件数据
        Raw2Bmp(bmpimagebuff, ucImgBuf, iWidth, iHeight);
        // 保存BMP文件数据
        return SaveData(strFileName, bmpimagebuff, bmpimagebuff.length);
    }

    /**
     * 功能描述：将指纹裸数据转换成BMP图像数据
     * 
     * 参数说明：
     * 
     * @param pBmp
     *            接收BMP指纹数据的数组，该数组必须事先分配
     * @param pRaw
     *            指纹裸数据
     * @param X
     *            指纹数据图像宽度
     * @param Y
     *            指纹数据图像高度
     * @return 0
     */
    public static int Raw2Bmp(byte[] pBmp, byte[] pRaw, int X, int Y) {
        byte[] head = new byte[1078];

        byte[] tmp = new byte[54];
        // Header fields: the 'B','M' signature, the pixel data offset 0x0436 = 1078 at byte 10,
        // the info-header size 40 at byte 14, one plane at byte 26 and 8 bits per pixel at byte
        // 28.
        tmp[0] = 0x42;
        tmp[1] = 0x4D;
        tmp[10] = 0x36;
        tmp[11] = 0x04;
        tmp[14] = 0x28;
        tmp[26] = 0x01;
        tmp[28] = 0x08;
        System.arraycopy(tmp, 0, head, 0, tmp.length);
        int num = X;
        // Width and height are written little-endian, one byte per shift; for example, width 256
        // is stored as 00 01 00 00.
        head[18] = (byte) (0xFF & num);
        num >>= 8;
        head[19] = (byte) (0xFF & num);
        num >>= 8;
        head[20] = (byte) (0xFF & num);
        num >>= 8;
        head[21] = (byte) (0xFF & num);

        num = Y;
        head[22] = (byte) (0xFF & num);
        num >>= 8;
        head[23] = (byte) (0xFF & num);
        num >>= 8;
        head[24] = (byte) (0xFF & num);
        num >>= 8;
        head[25] = (byte) (0xFF & num);

        // 灰度调色板
        byte by = 0;
        // For i = 54, 58, ... 1074 the grey level is i/4 - 13, so the entries run from 0 to 255,
        // with blue, green and red equal and the reserved byte set to zero.
        for (int i = 54; i < 1078; i = i + 4) {
            by = (byte) (Math.floor(i / 4) - 54 / 4);
            head[i + 2] = head[i + 1] = head[i] = by;
            head[i + 3] = 0x00;
        }
        System.arraycopy(head, 0, pBmp, 0, 1078);

        // BMP行序自下而上
        for (int i = 0; i < Y; i++)

        {
            // BMP stores rows bottom-up, so raw row i goes to row Y-1-i; pRaw needs at least X*Y
            // bytes and pBmp at least 1078 + X*Y.
            System.arraycopy(pRaw, X * i, pBmp, 1078 + (Y - 1 - i) * X, X);
        }
        return 0;
    }

    /**
     * 功能描述：保存文件数据
     * 
     * 参数说明：
     * 
     * @param filepath文件保存地址
     * @param buffer文件存放在内存中的地址
     * @param size要保存的文件数据长度
     * @return 成功：0 打开文件失败：-1 关闭文件失败：-2
     */
    public static int SaveData(String filepath, byte[] buffer, int size) {
        File f = new File(filepath);
        FileOutputStream fos = null;
        try {
             // A file that cannot be opened or created returns -1 before anything is written.
             fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        try {
            // A failed write is only printed; the stream is still closed, and the method can then
            // return 0.
            fos.write(buffer, 0, size);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        }
        return 0;
    }

    public static byte[] getSHA1(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Returns the 20-byte SHA-1 digest; NoSuchAlgorithmException is passed on to the caller.
        return sha1.digest(data);
    }

    /**
     * 根据160位的校验码，截取12字节用于校验的数据
     * 
     * @param Message_Digest
     * @return
     */
    public static byte[] get12CheckCode(byte[] Message_Digest) {
        // Needs at least 20 input bytes, such as a getSHA1 result, or the indexing throws.
        byte[] destData = new byte[12];
        // 160位为5个4字节的字，依次取第0、2、4个字
        destData[0] = Message_Digest[0];
        destData[1] = Message_Digest[1];
        destData[2] = Message_Digest[2];
        destData[3] = Message_Digest[3];
        destData[4] = Message_Digest[8];
        destData[5] = Message_Digest[9];
        destData[6] = Message_Digest[10];
        destData[7] = Message_Digest[11];
        destData[8] = Message_Digest[16];
        destData[9] = Message_Digest[17];
        destData[10] = Message_Digest[18];
        destData[11] = Message_Digest[19];
        return destData;
    }

    /**
     * 根据不同的算法模式，按照8或16字节填充,不足8或16的倍数填充80.80后面填充00..最小填充一组数据
     * 
     * @param alg
     *            2表示16字节对齐，其他值表示8字节对齐
     * @param data
     *            需要填充的数据
     * @param dataLength
     *            需要填充的数据长度
     * @return 填充后的数据
     */
    public static byte[] packMacData(int alg, byte[] data, int dataLength) {
        byte[] tail = new byte[16];
        tail[0] = (byte) 0x80;
        byte[] packData = null;

        int unitLength = 8;
        if (alg == 2) {
            unitLength = 16;
        }
        // Null or zero-length data gives the padding block alone: 0x80 followed by zeros, 8 or 16
        // bytes long.
        if ((data == null) || (dataLength == 0)) {
            byte[] reBytes = new byte[unitLength];
            System.arraycopy(tail, 0, reBytes, 0, unitLength);
            return reBytes;
        }

        // Aligned data still gets a whole padding block; for example, 16 bytes in 8-byte units
        // become 24, ending in 0x80 and seven zeros.
        if (dataLength % unitLength == 0) {
            packData = new byte[dataLength + unitLength];
            System.arraycopy(data, 0, packData, 0, dataLength);
            System.arraycopy(tail, 0, packData, dataLength, unitLength);
        } else {

            // Otherwise the length rounds up to the next unit, so 13 bytes in 8-byte units become
            // 16 with 0x80 00 00 appended; only the first dataLength bytes of data are used.
            int length = ((dataLength + unitLength - 1) / unitLength)
                    * unitLength;
            packData = new byte[length];
            System.arraycopy(data, 0, packData, 0, dataLength);
            System.arraycopy(tail, 0, packData, dataLength, length - dataLength);
        }
        return packData;
    }

    /**
     * 在55域字符串中查找Tag，读取其后1字节长度，返回对应的值
     */
    public static String SimpleGetValueByTag(String field55, String Tag) {
        // Example: for field55 "9F2608" followed by 16 hex digits and Tag "9F26", the length "08"
        // is read, the value starts at index 6, and the 16 digits ending at index 22 are returned.
        // The first occurrence of the tag text is used, and only a single length byte is read.
        int index = field55.indexOf(Tag);
        index += Tag.length();
        String lenStr = field55.substring(index, index + 2);
        byte[] lenBytes = HexString2Bytes(lenStr);
        index += 2;
        int endIndex = index + (lenBytes[0] & 0xFF) * 2;
        String temp = field55.substring(index, endIndex);
        return temp;
    }
}
