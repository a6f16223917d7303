/*
 * Acts as the Java-side peer of a dialog whose onCreateDialog work runs in managed code. The
 * static block registers the native method table when the class loads, and the constructors create
 * the managed object only for exact instances of this class. onCreateDialog then reaches managed
 * code through the bound native method, and refList keeps objects passed to monodroidAddReference
 * reachable from Java.
 */
package aldemex;

public class BugReporterDialog
	extends zendelio.UmaResultDialog_1
	implements
		mono.android.IGCUserPeer
{

	/**
	 * Each newline-ended entry pairs a native method name and its JNI signature with the handler
	 * the runtime binds to it.
	 */
	public static final String __md_methods =
		"n_onCreateDialog:(Landroid/os/Bundle;)Landroid/app/Dialog;:GetOnCreateDialog_Landroid_os_Bundle_Handler\n";

	// Binds the native methods of this class to their managed handlers.
	static {
		mono.android.Runtime.register ("Ifs.Uma.Framework.UI.Dialogs.BugReporterDialog, Ifs.Uma.Framework.Android", BugReporterDialog.class, __md_methods);
	}

	public BugReporterDialog () {
		super ();
		if (getClass () == BugReporterDialog.class) {
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.BugReporterDialog, Ifs.Uma.Framework.Android", "", this, new java.lang.Object[] {  });
		}
	}

	public BugReporterDialog (int value) {
		super (value);
		if (getClass () == BugReporterDialog.class) {
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Dialogs.BugReporterDialog, Ifs.Uma.Framework.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { value });
		}
	}


	public android.app.Dialog onCreateDialog (android.os.Bundle bundle)
	{
		return n_onCreateDialog (bundle);
	}

	private native android.app.Dialog n_onCreateDialog (android.os.Bundle bundle);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
