/*
 * Keeps one shared registry that maps a device name to the Session object built for it, so callers
 * first call initialize for a device and then fetch its session with openSession. Each initialize
 * call first validates a license resource from the classpath, whose usage field selects an
 * expiry-date check, a local-IP check or no further check. Initializing a name already registered
 * returns true without rebuilding it. finalize undoes native or provider setup, drops the entry,
 * and returns true for names never registered.
 */
package cfca.util.cipher.lib;

import cfca.sadk.util.license.LicenseUtil;
import cfca.sm2rsa.common.PKIException;

import cryptokit.jni.JNIInit;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * 用于管理密码设备的类，提供对设备的初始化并返回会话句柄来实现对密码设备的访问。
 */
public class JCrypto {

	/** licence文件 **/
	public static final String LICENSE_FILE = "sadklicense.dat";
	/**
	 * 软件算法库
	 */
    public static final String JSOFT_LIB = "JSOFT_LIB";
    
	/**
	 * JNI软件算法库，初始化时加载OpenSSL
	 */
    public static final String JNI_LIB = "JNISOFT_LIB";
    
    /** 硬件密码库 **/
    public static final String JHARD_LIB = "JHARD_LIB";
    
    /**
     * Created lazily by getInstance; because that method is synchronized, two threads cannot
     * create separate instances.
     */
    private static JCrypto jCrypto = null;
    
    /**
     * Keyed by device name, with Session implementations as values; openSession casts them back to
     * Session.
     */
    private Hashtable htable = new Hashtable();
    private JCrypto() {
    	
    }

    /**
     * 获取单例JCrypto对象
     * @return	JCrypto单例
     */
    public static synchronized JCrypto getInstance() {

        if (jCrypto == null) {
            jCrypto = new JCrypto();
            return jCrypto;
        } else {
            return jCrypto;
        }
    }

    /**
     * 打开会话
     * @param deviceName    设备名
     * @return  已初始化设备对应的Session对象
     * @throws PKIException 设备未初始化时抛出
     */
    public Session openSession(String deviceName) throws PKIException {

        // Null here means initialize was never called for this name or finalize has since removed
        // it.
        Session session = (Session) htable.get(deviceName);

        if (session == null) {
            throw new PKIException("850002", "加密会话未进行初始化 "+deviceName);
        }

        return session;

    }

    /**
     * 初始化设备
     * @param deviceName    设备名，如：JSOFT_LIB、JHARD_LIB、JNI_LIB见类属性
     * @param param 附加参数：加载硬件设备时传入动态库的具体路径，其他情况传null
     * @return  true 操作成功或设备已经初始化
     * @throws PKIException
     */
    public boolean initialize(String deviceName, Object param) throws Exception {

    	// The license is checked even when the device is already registered, so a license that
    	// expires after startup makes later initialize calls fail.
    	checkLicense();
    	
        try {

            // Hashtable rejects a null key with a NullPointerException, which the catch below
            // wraps as a PKIException.
            if (htable.containsKey(deviceName)) {
                return true;
            }

            if (deviceName.equals(JSOFT_LIB)) {

                htable.put(deviceName, new BCSoftLib());

            } else if (deviceName.equals(JHARD_LIB)) {

            	// param must be a String path or null; any other type raises a ClassCastException,
            	// which is wrapped below.
            	htable.put(deviceName, new HardLib((String) param));

            }else if (deviceName.equals(JNI_LIB)) {
            	
            	// Native OpenSSL setup runs before the session object is built; finalize undoes it
            	// for this name.
            	JNIInit.initOpenSSL();
				htable.put(deviceName, new JNISoftLib());
			}

            // An unrecognized name registers nothing yet still returns true, so a later
            // openSession for it throws.
            return true;
        } catch (Exception ex) {
            throw new PKIException("850000", "初始化加密设备失败 "+deviceName, ex);
        }

    }
    
    /**
     * 读取license校验权限
     * @throws Exception
     */
	private void checkLicense() throws Exception {

    	LicenseUtil licenseUtil = new LicenseUtil();
    	InputStream fs = null;
    	try {
    		// Loaded through the class loader, so the license file must sit at the classpath root.
    		fs = this.getClass().getClassLoader().getResourceAsStream(LICENSE_FILE);
        	if (fs == null) {
        		throw new PKIException("850007", "读取license文件失败");
        	}
        	
        	licenseUtil.verifyLicense(fs);
        	
    		String endDate = (String) licenseUtil.getCustomerProp().getProperty("endDate");
    		String hostIP = (String) licenseUtil.getCustomerProp().getProperty("hostIP");
    		String licenseUsage = (String) licenseUtil.getCustomerProp().getProperty("licenseUsage");
    		fs.close();
        	// probation requires endDate and regulation requires hostIP; unbridled skips both
        	// checks; any other usage value, including a missing one, is rejected.
        	if("probation".equals(licenseUsage)){
        		if(endDate!=null){
    				checkEndDate(endDate);
    			}
    			else
    			{
    				throw new PKIException("850005", "试用版license中有效期不能为空");
    			}	
        	}
        	else if("regulation".equals(licenseUsage)){
        		if(hostIP!=null)
    			{
    				checkIPv4(hostIP);
    			}
    			else
    			{
    				throw new PKIException("850006", "正式版license中主机IP不能为空");
    			}	
        	}
        	else if("unbridled".equals(licenseUsage)){
        		return;
        	}
        	else{
        		throw new PKIException("非法许可证！");
        	}		
        	
        } catch (PKIException ex) {
        	// Every PKIException thrown in this block, including the specific codes from the date
        	// and IP checks, is rethrown under one code with the inner message appended.
        	throw new PKIException("850007", "读取license文件失败 "+ex.getMessage(), ex);
        } finally {
        	try{
        		if (fs != null) {
                	fs.close();
        		}
        	}catch(Exception e){
        		
        	}
    	}	
    }

    /**
     * 检查权限中的IP信息
     * @param licenseHostIP license中允许的主机IP
     * @throws PKIException
     */
    private void checkIPv4(String licenseHostIP) throws PKIException{
 		try{
 			//获得本机IP
    	    InetAddress inetAdd=InetAddress.getLocalHost();
    	    String hostIP = inetAdd.getHostAddress();
    	    hostIP = hostIP.trim();
    	    //检查license允许的IP中是否包含本机IP
    	    if(!licenseHostIP.contains(hostIP)){
    	    	throw new PKIException("850003", "检查license中的IP限制失败,主机IP为:"+hostIP+",licenseIP为:"+licenseHostIP);
    	    	
    	    }
 		}catch(Exception ex){
 			// Rethrowing keeps the mismatch message, while lookup failures such as an unresolvable
 			// local host are wrapped under the same code.
 			if(ex instanceof PKIException){
 				throw (PKIException) ex;
 			}
 			throw new PKIException("850003", "检查license中的IP限制失败:"+ ex.getMessage());
 		}
    }
	 
    /**  
     * 将获取到的当前时间与license规定的使用期限进行对比,超过规定的使用期限，抛出异常
     * @param endDate license规定的使用期限
     * @throws PKIException
     */
    private void checkEndDate(String endDate) throws PKIException{
    //时间格式规范为yyyy-MM-dd HH:mm:ss 
	 	try{
	 		// A date-only value such as yyyy-MM-dd becomes midnight of that day in the local time
	 		// zone, so use stops at the start of the listed day.
	 		endDate = endDate+ " "+ "00:00:00";
		    //获取license使用截至时间
		 	long licenseEndDate = formateLocalTime(endDate);
		    //获取当前系统日期
		    Date sysDate = new Date();
		    //将系统日期转化为长整形参数对应
		    long sysLong = sysDate.getTime();
		    //比较当前系统使用时间是否超过license使用期限
		    if(sysLong > licenseEndDate){
		    	throw new PKIException("850004", "使用期限已经超过license限制:license最近拷贝日期为"+endDate);
		    	
		    }
		}catch(Exception ex){
			// A malformed endDate ends up here and is reported with the same code as an expired
			// license.
			if(ex instanceof PKIException){
				throw (PKIException) ex;
			}
			throw new PKIException("850004", "使用期限已经超过license限制:"+ ex.getMessage());
		}
	}
    
    public long  formateLocalTime(String localTime) throws ParseException{
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; the result
		// is epoch milliseconds in the default time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
	    date = simpleDateFormat.parse(localTime);
	    long referenceDate = date.getTime();
	    return referenceDate;
    }
    

    /**
     * 卸载设备
     * @param deviceName    设备名，如：JSOFT_LIB、JHARD_LIB、JNI_LIB 等。
     * @param param 附加参数：未使用，传入null
     * @return true 操作成功或设备未初始化
     * @throws PKIException
     */
    public boolean finalize(String deviceName, Object param) throws PKIException {
        try {
            if (!htable.containsKey(deviceName)) {
                return true;
            }
            if (deviceName.equals(JNI_LIB)) {
            	JNIInit.unInitOpenSSL();
            } else if (JHARD_LIB.equals(deviceName)){
                HardLib hardlib = (HardLib) htable.get(JHARD_LIB);
                // Unregisters the hardware provider under the name HardLib exposes, so
                // java.security.Security no longer offers it.
                Security.removeProvider(hardlib.providerName);
            }
            // The entry is removed only after teardown succeeds; if teardown throws, the session
            // stays registered.
            htable.remove(deviceName);
            
            return true;
		} catch (Exception ex) {
			throw new PKIException("850001", "卸载加密设备失败 "+deviceName, ex);
		}

    }

}
