/*
 * Starting it creates the user database tables, then copies the admin config's useAD flag into
 * UserDirectory.
 */
package unnamed;

public final class UserModule implements Service
{
	public final void start()
	{
		UmsDatabase db = new UmsDatabase();
		db.createTables();

		AdminConfig config = new AdminConfig();
		UserDirectory.setUseAd(config.useAD);
	}

	public final RequestFactory getContext()
	{
		return null;
	}
}
