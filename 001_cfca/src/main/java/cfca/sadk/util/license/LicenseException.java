/*
 * Holds a message string that toString returns, with WRECK as a shared instance carrying a fixed
 * message.
 */
package cfca.sadk.util.license;

public final class LicenseException
{
	private String info;
	public static final LicenseException WRECK = new LicenseException("wreck license");
	
	public LicenseException(String info)
	{
		this.info = info;
	}
	
  @Override
public String toString()
	{
		return this.info;		
	}
}
