/*
 * Carries one APDU exchange between a caller and the card reader: the caller fills the slot, input
 * bytes and input length, and the exchange methods fill the reset answer, reply data, output
 * length, status bytes and error text. Call reset() before each reuse, because it clears every
 * field and gives status a fresh two-byte array that readers index as SW1 and SW2.
 */
package com.valravex.imateinterface;

/**
 * 一次APDU交换的数据：卡座、输入的APDU、返回的数据、状态字SW1 SW2、复位应答ATR和错误信息
 */
public class ApduExchangeData {
    private int slot;
    /**
     * Number of bytes of apduInBytes to send; cardApdu copies only this many, so the array may be
     * a longer reused buffer.
     */
    private int inLength;
    private byte[] apduInBytes;
    private int outLength;
    private byte[] apduOutBytes;
    /**
     * SW1 and SW2. reset() sets a zeroed pair, and cardApdu replaces it with the last two reply
     * bytes.
     */
    private byte[] status;
    private byte[] resetDataBytes;
    private String errorString;

    public void reset() {
        slot = 0;
        inLength = 0;
        apduInBytes = null;
        outLength = 0;
        apduOutBytes = null;
        status = new byte[2];
        resetDataBytes = null;
        errorString = null;
    }

    public int getSlot() { return slot; }
    public void setSlot(int slot) { this.slot = slot; }
    public int getInLength() { return inLength; }
    public void setInLength(int inLength) { this.inLength = inLength; }
    public byte[] getApduInBytes() { return apduInBytes; }
    public void setApduInBytes(byte[] apduInBytes) { this.apduInBytes = apduInBytes; }
    public int getOutLength() { return outLength; }
    public void setOutLength(int outLength) { this.outLength = outLength; }
    public byte[] getApduOutBytes() { return apduOutBytes; }
    public void setApduOutBytes(byte[] apduOutBytes) { this.apduOutBytes = apduOutBytes; }
    public byte[] getStatus() { return status; }
    public void setStatus(byte[] status) { this.status = status; }
    public byte[] getResetDataBytes() { return resetDataBytes; }
    public void setResetDataBytes(byte[] resetDataBytes) { this.resetDataBytes = resetDataBytes; }
    public String getErrorString() { return errorString; }
    public void setErrorString(String errorString) { this.errorString = errorString; }
}
