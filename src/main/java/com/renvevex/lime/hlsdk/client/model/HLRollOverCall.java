/*
 * Rollover call request identified by enterprise and group IDs, reporting Type.ROLLOVER; unlike
 * the help-space and simple calls it has no constructor that defaults the mini-view flag.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLRollOverCall extends HLAbstractCall {
    public int enterpriseId;
    public int groupId;

    public HLRollOverCall(final int enterpriseId, final int groupId, final boolean startCallInMiniView) {
        super(startCallInMiniView);
        this.enterpriseId = enterpriseId;
        this.groupId      = groupId;
    }

    @Override
    public Type getCallType() {
        return Type.ROLLOVER;
    }

    public int getEnterpriseId() {
        return enterpriseId;
    }

    public int getGroupId() {
        return groupId;
    }
}
