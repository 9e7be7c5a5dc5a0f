// Stand-in for the RA client library seltavo.plus (the certificate request parameters).
package seltavo.plus.bean;

public class BkraCertCfca {
    private String userDn;
    private String keyAlg;
    private Integer keyLength;

    public String getUserDn() { return userDn; }
    public void setUserDn(String userDn) { this.userDn = userDn; }
    public void setKeyAlg(String keyAlg) { this.keyAlg = keyAlg; }
    public void setKeyLength(Integer keyLength) { this.keyLength = keyLength; }
}
