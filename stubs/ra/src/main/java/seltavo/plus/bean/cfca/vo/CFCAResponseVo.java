// Stand-in for the RA client library seltavo.plus (the head of an RA answer).
package seltavo.plus.bean.cfca.vo;

public class CFCAResponseVo {
    private String txTime;
    private String resultCode;
    private String resultMessage;
    private String txCode;

    public String getTxTime() { return txTime; }
    public void setTxTime(String txTime) { this.txTime = txTime; }
    public String getResultCode() { return resultCode; }
    public void setResultCode(String resultCode) { this.resultCode = resultCode; }
    public String getResultMessage() { return resultMessage; }
    public void setResultMessage(String resultMessage) { this.resultMessage = resultMessage; }
    public String getTxCode() { return txCode; }
    public void setTxCode(String txCode) { this.txCode = txCode; }
}
