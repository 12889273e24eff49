/*
 * Holds the nine text fields of an ID card filled by readIdInformation. Each is decoded from
 * UTF-16LE and trimmed of its space padding, and the error text is set on timeout or cancel. The
 * values stay as the strings the reader sends, and nothing is parsed or checked here.
 */
package com.valravex.imateinterface;

/**
 * 二代身份证的文字信息：姓名、性别、民族、出生日期、住址、身份证号、签发机关、有效期起止
 */
public class IdInformationData {
    private String nameString;
    private String sexString;
    private String nationString;
    private String birthdayString;
    private String addressString;
    private String idNumberString;
    private String issuerString;
    private String validDateStartString;
    private String validDateEndString;
    /**
     * Set only on failure, when readIdInformation leaves the other fields untouched.
     */
    private String errorString;

    public String getNameString() { return nameString; }
    public void setNameString(String s) { nameString = s; }
    public String getSexString() { return sexString; }
    public void setSexString(String s) { sexString = s; }
    public String getNationString() { return nationString; }
    public void setNationString(String s) { nationString = s; }
    public String getBirthdayString() { return birthdayString; }
    public void setBirthdayString(String s) { birthdayString = s; }
    public String getAddressString() { return addressString; }
    public void setAddressString(String s) { addressString = s; }
    public String getIdNumberString() { return idNumberString; }
    public void setIdNumberString(String s) { idNumberString = s; }
    public String getIssuerString() { return issuerString; }
    public void setIssuerString(String s) { issuerString = s; }
    public String getValidDateStartString() { return validDateStartString; }
    public void setValidDateStartString(String s) { validDateStartString = s; }
    public String getValidDateEndString() { return validDateEndString; }
    public void setValidDateEndString(String s) { validDateEndString = s; }
    public String getErrorString() { return errorString; }
    public void setErrorString(String s) { errorString = s; }
}
