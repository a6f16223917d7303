// Stands in for the head-mounted display service's binder interface (com.six15.hudservice, not served); in-process only.
package com.six15.hudservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import hl.zebracamera.hud.HudConnectionCallback;

import java.util.List;

/**
 * An in-process binder interface to the display service. asInterface gives null for a binder
 * without a local IHudService, where generated AIDL code would wrap it in a proxy.
 */
public interface IHudService extends IInterface {
    boolean isInited() throws RemoteException;

    void registerCallback(HudConnectionCallback callback) throws RemoteException;

    void sendBufferToHud(ByteFrame frame) throws RemoteException;

    List<CameraResolution> getSupportedCameraResolutions() throws RemoteException;

    void setCameraResolution(CameraResolution resolution) throws RemoteException;

    void startRawCameraCapture() throws RemoteException;

    void clearHudDisplay() throws RemoteException;

    void stopCamera() throws RemoteException;

    abstract class Stub extends Binder implements IHudService {
        private static final String DESCRIPTOR = "com.six15.hudservice.IHudService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHudService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IHudService ? (IHudService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
