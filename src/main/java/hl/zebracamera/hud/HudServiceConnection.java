/*
 * Handles the HUD service binding. It stores the binder's IHudService on the connector, registers
 * the connector's callback once the service reports it is initialised, and reports each outcome
 * through that callback's onServiceConnectionChanged. Null and dead bindings unbind first. A null
 * binding also looks up the service package's launch intent so the user can be prompted.
 */
package hl.zebracamera.hud;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.six15.hudservice.IHudService;

import timber.log.Timber;

public final class HudServiceConnection
    implements ServiceConnection
{
    public final HudServiceConnector manager;

    public HudServiceConnection(HudServiceConnector manager) {
        this.manager =  manager;
    }

    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        Timber.d("ANDRSDK-1079 onServiceConnectionChanged2");
        manager.hudService = IHudService.Stub.asInterface(service);
        try {
            // If the service is not initialised or throws RemoteException, control falls through
            // and the stored service is cleared.
            if (this.manager.hudService.isInited()) {
                // Notified before registerCallback, so the streamer holds the service before the
                // service starts sending callbacks.
                this.manager.callback.onServiceConnectionChanged(true, manager.hudService, null);
                manager.hudService.registerCallback(manager.callback);
                return;
            }
        } catch (RemoteException exception) {
            exception.printStackTrace();
        }
        manager.hudService = null;
    }

    public final void onServiceDisconnected(ComponentName name) {
        Timber.d("ANDRSDK-1079 onServiceConnectionChanged3");
        if (manager.hudService != null) {
            manager.hudService = null;
            // Reports connected=true with a null service, so the handler clears the streamer's
            // service without the install toast.
            manager.callback.onServiceConnectionChanged(true, null, null);
        }
    }
    
    public final void onNullBinding(ComponentName name)
    {
        Timber.d("ANDRSDK-1079 onServiceConnectionChanged4");
        try {
            // Unbinding throws IllegalArgumentException if the connection is not bound; it is
            // ignored.
            this.manager.context.unbindService(this.manager.serviceConnection);
        }
        catch (IllegalArgumentException err) {  }
        // getLaunchIntentForPackage returns null if the package has no launcher activity, and the
        // handler then shows the install toast instead.
        Intent service = this.manager.context.getPackageManager().getLaunchIntentForPackage(name.getPackageName());
        manager.callback.onServiceConnectionChanged(false,null,service);
    }
    
    public final void onBindingDied(ComponentName name) {
        Timber.d("ANDRSDK-1079 onServiceConnectionChanged5");
        try {
            this.manager.context.unbindService(this.manager.serviceConnection);
        }
        catch (IllegalArgumentException err) {  }
        // Disconnected with no intent, which the handler shows as the install toast.
        manager.callback.onServiceConnectionChanged(false, null, null);        
    }
}
