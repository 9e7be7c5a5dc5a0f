// Stand-in for the RA client library seltavo.plus (an RA answer about one certificate).
package seltavo.plus.bean.cfca.vo;

public class CFCAResCertServiceVo extends CFCAResponseVo {
    private String serialNo;
    private String certStatus;
    private String startTime;
    private String endTime;
    private String authCode;

    public String getSerialNo() { return serialNo; }
    public void setSerialNo(String serialNo) { this.serialNo = serialNo; }
    public String getCertStatus() { return certStatus; }
    public void setCertStatus(String certStatus) { this.certStatus = certStatus; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public String getAuthCode() { return authCode; }
    public void setAuthCode(String authCode) { this.authCode = authCode; }
}
