/*
 * Finds the HUD service through an implicit intent and binds to it, or reports a failed connection
 * to the callback along with a launch intent for an installed companion app. The shared
 * serviceConnection receives the result of the bind.
 */
package hl.zebracamera.hud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.six15.hudservice.IHudService;
import com.renvevex.lime.zebracamera.HudUtils;

import java.util.List;

import timber.log.Timber;

public final class HudServiceConnector {

    public final Context context;
    public final HudConnectionCallback callback;
    public final HudServiceConnection serviceConnection;
    public IHudService hudService;

    public HudServiceConnector(Context context, HudEventHandler listener) {
        super();
        this.context = context;
        this.callback = listener.getCallback();
        this.serviceConnection = new HudServiceConnection(this);
    }

    public void connectToService() {
        Intent implicitIntent = new Intent("com.six15.hudservice.SERVICE");
        // Flag 0 applies no match filtering; an empty list and two or more matches both leave
        // intent null.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        Intent intent = null;
        // Only bind when exactly one HUD service is available
        if (services.size() == 1) {
            ServiceInfo serviceInfo = services.get(0).serviceInfo;
            intent = new Intent(implicitIntent);
            // An explicit component is set because bindService does not accept an implicit intent.
            intent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
        }

        if (intent == null) {
            Timber.e("ANDRSDK-1079 connectToService: No service found");
            String packageName = null;
            String[] licensePackageNames = new String[]{"com.six15.launcher",
                    "com.six15.st1_connect"};
            // Checks in array order and stops at the first installed package, so the first entry
            // wins when both are present.
            for (int i = 0; i < licensePackageNames.length; i++) {
                if (HudUtils.INSTANCE.isPackageInstalled(context, licensePackageNames[i])) {
                    packageName = licensePackageNames[i];
                    break;
                }
            }
            // startIntent stays null when neither package is installed or the found package has no
            // launch activity.
            Intent startIntent = packageName != null ? context.getPackageManager().getLaunchIntentForPackage(packageName) : null;
            callback.onServiceConnectionChanged(false, null, startIntent);
            return;
        }
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
