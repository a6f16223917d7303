/*
 * Lets session code read and write a role's fields without knowing which schema's params back
 * them. Getter and setter pairs cover share mode, photo use, freeze, pen-only, AR tracking and
 * telestration mode. The helper id has a setter, while the receiver and observer ids are
 * read-only. Photo locks map participant ids to a lock type. In RoleBase,
 * getRoleTypeFromParticipantId combines the role mode with the helper and receiver ids.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

/**
 * Role state that is read from and written to a schema-specific params object.
 */
public interface Role {
    ShareMode getShareMode();

    void setShareMode(ShareMode shareMode);

    String getUsePhotoResourceId();

    void setUsePhotoResourceId(String usePhotoResourceId);

    String getHelperId();

    void setHelperId(String helperId);

    boolean getFrozen();

    void setFrozen(boolean frozen);

    int getUsePhotoState();

    void setUsePhotoState(int usePhotoState);

    /**
     * Non-null here. Implementations supply a default when their params lack a mode.
     */
    PhotoMode getUsePhotoMode();

    void setUsePhotoMode(PhotoMode usePhotoMode);

    boolean getPenOnly();

    void setPenOnly(boolean penOnly);

    float[] getPhotoTransformationMatrix();

    void setPhotoTransformationMatrix(float[] photoTransformationMatrix);

    String getUsePhotoInitiator();

    void setUsePhotoInitiator(String usePhotoInitiator);

    PhotoArMetaData getPhotoArMetaData();

    void setPhotoArMetaData(PhotoArMetaData photoArMetaData);

    /**
     * Nullable in the interface, although ParamsSchema8 stores PROCESSING in place of null.
     */
    SessionArTrackingStatus getSessionArTrackingStatus();

    void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus);

    SessionTelestrationMode getSessionTelestrationMode();

    void setSessionTelestrationMode(SessionTelestrationMode sessionTelestrationMode);

    String getReceiverId();

    String getObserverId();

    Map<String, PhotoLockType> getPhotoLocks();

    RoleBase.RoleMode getRoleMode();

    /**
     * Any participant id can be passed. RoleBase answers OBSERVER for ids that match neither the
     * helper nor the receiver.
     */
    RoleType getRoleTypeFromParticipantId(String participantId);

    void addPhotoLock(String participantId, PhotoLockType photoLockType);

    /**
     * RoleBase's version ignores the id and always returns null.
     */
    PhotoLockType removePhotoLock(String participantId);
}
