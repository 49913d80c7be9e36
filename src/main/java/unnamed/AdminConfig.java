/*
 * Holds admin settings, including the useAD flag, read from the file named by SYSMGRFILE when
 * constructed and whenever that path changes; store writes them back to the same path.
 */
package unnamed;

public final class AdminConfig extends XmlSettings
{

	public transient String SYSMGRFILE = "wvhome/ums/umsprop.ini";	
	
	public boolean useAD;

	public AdminConfig()
	{ 
		super();
		
		useAD = false;
		
		load(); 
	}
	
	public final void setAdminPath(String p)
	{
		// The path is replaced before load so the settings are reread from the new file.
		SYSMGRFILE = p;
		load();		
	}
	
	public final String getAdminPath()
	{
		return SYSMGRFILE;		
	}
	
	public final synchronized void load()
	{ 
		load(SYSMGRFILE); 
	}
	
	public final synchronized void store()
	{
		store(SYSMGRFILE);
	}
	
	public final boolean isUseAD()
	{
		return useAD;
	}
	
	public final void setUseAD(boolean useAD)
	{
		this.useAD = useAD;
	}
}
