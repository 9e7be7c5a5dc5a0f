// Stand-in for the RA client library seltavo.plus (the caller's certificates and key for the RA).
package seltavo.plus.bean;

public class CertBean {
    private String appCert;
    private String platCert;
    private String priKey;
    private String platCertId;
    private String appCertId;
    private String hsmKeyIndex;
    private String hsmType;

    public void setAppCert(String appCert) { this.appCert = appCert; }
    public void setPlatCert(String platCert) { this.platCert = platCert; }
    public void setPriKey(String priKey) { this.priKey = priKey; }
    public void setPlatCertId(String platCertId) { this.platCertId = platCertId; }
    public void setAppCertId(String appCertId) { this.appCertId = appCertId; }
    public void setHsmKeyIndex(String hsmKeyIndex) { this.hsmKeyIndex = hsmKeyIndex; }
    public void setHsmType(String hsmType) { this.hsmType = hsmType; }
}
