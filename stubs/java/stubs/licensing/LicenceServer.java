package stubs.licensing;

/**
 * Stands in for the platform's licence server (the licence verification library's checker).
 * This one never licenses the copy: it always refuses, through the callback.
 */
public class LicenceServer
{
	public interface Callback
	{
		void Allow();
		void DontAllow();
	}

	public void CheckAccess(Callback callback)
	{
		callback.DontAllow();
	}
}
