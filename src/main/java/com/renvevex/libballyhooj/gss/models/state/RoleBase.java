/*
 * Base role that takes its mode from its name and forwards freeze, pen-only and participant id
 * fields to a Params object set after construction. Until setParams is called, getters return
 * false, empty strings or null, and setters do nothing. Photo mode and state, transformation
 * matrix, AR metadata, tracking status, telestration mode and share mode are never read from
 * params here; their getters return fixed defaults. Their setters, like those for
 * usePhotoInitiator and usePhotoResourceId, only log a Timber warning. Photo locks read as an
 * empty map, and adds are ignored.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Collections;
import java.util.Map;

import timber.log.Timber;

/**
 * A role read from the state: its name gives the mode; in cooperation the schema's params hold the
 * rest. What a schema does not hold reads as a default and is not written.
 */
public abstract class RoleBase implements Role {

    public enum RoleMode {
        COOPERATION,
        FACE_TO_FACE,
        REAR_CAMERA_PREVIEW
    }

    /**
     * Raw role name from the state, compared against RoleType wire values to pick the mode.
     */
    protected final String name;
    /**
     * Null until setParams is called; every forwarding method checks it first.
     */
    private Params params;

    protected RoleBase(String name) {
        this.name = name;
    }

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * Example: a name of "helper" or null matches neither wire value and resolves to COOPERATION.
     * TextUtils.equals treats two nulls as equal, but both RoleType values are non-null.
     */
    public RoleMode resolveRoleMode() {
        if (TextUtils.equals(name, RoleType.FACE_TO_FACE.getRoleType())) {
            return RoleMode.FACE_TO_FACE;
        } else if (TextUtils.equals(name, RoleType.SOURCE_PREVIEW.getRoleType())) {
            return RoleMode.REAR_CAMERA_PREVIEW;
        }
        return RoleMode.COOPERATION;
    }

    @Override
    public RoleMode getRoleMode() {
        // Recomputed on each call from name, which is final, so one instance always reports the
        // same mode.
        return resolveRoleMode();
    }

    @Override
    public RoleType getRoleTypeFromParticipantId(String participantId) {
        // Example in COOPERATION with helper h1 and receiver r1: h1 gives HELPER, r1 gives
        // RECEIVER, and any other id, including null, gives OBSERVER. If both ids are equal,
        // HELPER wins because it is tested first. With params unset, both ids read as "", so an
        // empty participantId resolves to HELPER.
        switch (getRoleMode()) {
            case FACE_TO_FACE:
                return RoleType.FACE_TO_FACE;
            case REAR_CAMERA_PREVIEW:
                return RoleType.SOURCE_PREVIEW;
            default:
                if (TextUtils.equals(participantId, getHelperId())) {
                    return RoleType.HELPER;
                } else if (TextUtils.equals(participantId, getReceiverId())) {
                    return RoleType.RECEIVER;
                }
                return RoleType.OBSERVER;
        }
    }

    @Override
    public boolean getFrozen() {
        return params != null && params.getFrozen();
    }

    @Override
    public void setFrozen(boolean frozen) {
        if (params != null) {
            params.setFrozen(frozen);
        }
    }

    @Override
    public boolean getPenOnly() {
        return params != null && params.getPenOnly();
    }

    @Override
    public void setPenOnly(boolean penOnly) {
        if (params != null) {
            params.setPenOnly(penOnly);
        }
    }

    @Override
    public String getHelperId() {
        // A null helper id from params becomes an empty string, so callers never see null here.
        // params.getHelperId is called twice.
        return params != null && params.getHelperId() != null ? params.getHelperId() : "";
    }

    @Override
    public void setHelperId(String helperId) {
        if (params != null) {
            params.setHelperId(helperId);
        }
    }

    @Override
    public String getReceiverId() {
        return params != null && params.getReceiverId() != null ? params.getReceiverId() : "";
    }

    @Override
    public String getObserverId() {
        // Unlike the helper and receiver ids, a null observer id from params passes through as
        // null. The empty string is returned only when params is unset.
        return params != null ? params.getObserverId() : "";
    }

    @Override
    public String getUsePhotoInitiator() {
        return params != null ? params.getUsePhotoInitiator() : null;
    }

    @Override
    public void setUsePhotoInitiator(String usePhotoInitiator) {
        // Logs and discards the value. getUsePhotoInitiator keeps reading params, so a set
        // followed by a get does not return the new value.
        Timber.w("%s doesn't support updating usePhotoInitiator %s", getClass().getSimpleName(), usePhotoInitiator);
    }

    @Override
    public String getUsePhotoResourceId() {
        return params != null ? params.getUsePhotoResourceId() : null;
    }

    @Override
    public void setUsePhotoResourceId(String usePhotoResourceId) {
        Timber.w("%s doesn't support updating usePhotoResourceId %s", getClass().getSimpleName(), usePhotoResourceId);
    }

    @Override
    public int getUsePhotoState() {
        // Fixed at 0 regardless of params, and setUsePhotoState does not change it.
        return 0;
    }

    @Override
    public void setUsePhotoState(int usePhotoState) {
        Timber.w("%s doesn't support updating usePhotoState %d", getClass().getSimpleName(), usePhotoState);
    }

    @Override
    public PhotoMode getUsePhotoMode() {
        return PhotoMode.PHOTO_MODE_OFF;
    }

    @Override
    public void setUsePhotoMode(PhotoMode usePhotoMode) {
        Timber.w("%s doesn't support updating usePhotoMode %s", getClass().getSimpleName(), usePhotoMode);
    }

    @Override
    public float[] getPhotoTransformationMatrix() {
        return null;
    }

    @Override
    public void setPhotoTransformationMatrix(float[] photoTransformationMatrix) {
        Timber.w("%s doesn't support updating photoTransformationMatrix", getClass().getSimpleName());
    }

    @Override
    public PhotoArMetaData getPhotoArMetaData() {
        return null;
    }

    @Override
    public void setPhotoArMetaData(PhotoArMetaData photoArMetaData) {
        Timber.w("%s doesn't support updating photoArMetaData", getClass().getSimpleName());
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        // Returns null rather than PROCESSING, so callers of Role must allow null.
        return null;
    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus) {
        Timber.w("%s doesn't support updating sessionArTrackingStatus %s", getClass().getSimpleName(), sessionArTrackingStatus);
    }

    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        return SessionTelestrationMode.TWO_D;
    }

    @Override
    public void setSessionTelestrationMode(SessionTelestrationMode sessionTelestrationMode) {
        Timber.w("%s doesn't support updating sessionTelestrationMode %s", getClass().getSimpleName(), sessionTelestrationMode);
    }

    @Override
    public ShareMode getShareMode() {
        return null;
    }

    @Override
    public void setShareMode(ShareMode shareMode) {
        Timber.w("%s doesn't support updating shareMode %s", getClass().getSimpleName(), shareMode);
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks() {
        // Collections.emptyMap is immutable, so putting into the result throws
        // UnsupportedOperationException. addPhotoLock ignores its arguments, and removePhotoLock
        // returns null.
        return Collections.emptyMap();
    }

    @Override
    public void addPhotoLock(String participantId, PhotoLockType photoLockType) {
    }

    @Override
    public PhotoLockType removePhotoLock(String participantId) {
        return null;
    }

    @Override
    public String toString() {
        return "Role{" + name + "}";
    }
}
