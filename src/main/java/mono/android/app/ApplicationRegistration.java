/*
 * Registers two managed application types with the mono Android runtime, pairing each
 * assembly-qualified type name with its Java peer class and that class's method table.
 */
package mono.android.app;

public class ApplicationRegistration {

	public static void registerApplications ()
	{
			// Application and Instrumentation subclasses
		mono.android.Runtime.register ("Ifs.Uma.Startup.App, Ifs.Uma.Startup.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", crc64dc513488dc703e2d.App.class, crc64dc513488dc703e2d.App.__md_methods);
		mono.android.Runtime.register ("Ifs.Uma.Framework.App.IfsApplication, Ifs.Uma.Framework.Android, Version=24.12.1384.0, Culture=neutral, PublicKeyToken=null", crc641b04a7bfc264332e.IfsApplication.class, crc641b04a7bfc264332e.IfsApplication.__md_methods);
	}
}
