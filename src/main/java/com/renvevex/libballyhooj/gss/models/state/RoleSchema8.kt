/*
 * Adds the telestration mode, the AR tracking status and photo AR metadata, all kept in a
 * ParamsSchema8 for cooperation roles. These getters read params without checking roleMode. A role
 * with null params therefore gets TWO_D and nulls, and its writes are dropped.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode

open class RoleSchema8 : RoleSchema5 {

    constructor(name: String) : super(name)

    constructor(name: String, params: Map<String, Any>) : super(name) {
        if (resolveRoleMode() == RoleBase.RoleMode.COOPERATION) {
            this.params = ParamsSchema8(params)
        }
    }

    override fun getSessionTelestrationMode(): SessionTelestrationMode {
        // TWO_D is the fallback whenever params is null.
        return params?.sessionTelestrationMode ?: SessionTelestrationMode.TWO_D
    }

    override fun setSessionTelestrationMode(value: SessionTelestrationMode) {
        params?.sessionTelestrationMode = value
    }

    override fun getSessionArTrackingStatus(): SessionArTrackingStatus? {
        return params?.sessionArTrackingStatus
    }

    override fun setSessionArTrackingStatus(value: SessionArTrackingStatus?) {
        params?.sessionArTrackingStatus = value
    }

    override fun getPhotoArMetaData(): PhotoArMetaData? {
        return params?.photoArMetaData
    }

    override fun setPhotoArMetaData(value: PhotoArMetaData?) {
        params?.photoArMetaData = value
    }

}
