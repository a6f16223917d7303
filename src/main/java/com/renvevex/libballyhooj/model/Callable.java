/*
 * Holds what a caller list shows about a contact or an on-call group on top of the named, id-typed
 * base: avatar, availability, expert flags, license type and two free extended-info strings. The
 * flags and avatar are public fields that are also read back through getters, while the extended
 * infos are private and set through setters. Equality adds all of these fields to the base's
 * class, id and name check.
 */
package com.renvevex.libballyhooj.model;

import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.LicenseType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Someone who can be called: a contact or an on-call group.
 */
public abstract class Callable<T extends Serializable> extends AbstractNamedIdentifiable<T> {

    public enum CallableType {
        CONTACT,
        ON_CALL_GROUP
    }

    public Avatar avatar;
    public boolean available;
    public CallableType callableType;
    public boolean expert;
    public LicenseType licenseType;
    public boolean expertOnCall;
    private String extendedInfo1;
    private String extendedInfo2;

    /**
     * Leaves id, name and the other fields at their defaults: null avatar and license, and false
     * flags until they are set.
     */
    protected Callable(CallableType callableType) {
        this.callableType = callableType;
    }

    protected Callable(T id, String name, Avatar avatar, boolean isAvailable, CallableType callableType,
                       boolean isExpert, LicenseType licenseType, boolean isExpertOnCall) {
        super(id, name);
        this.avatar = avatar;
        this.available = isAvailable;
        this.callableType = callableType;
        this.expert = isExpert;
        this.licenseType = licenseType;
        this.expertOnCall = isExpertOnCall;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    /**
     * A missing avatar gives a null url rather than throwing.
     */
    public String getAvatarUrl() {
        return avatar != null ? avatar.getUrl() : null;
    }

    public CallableType getCallableType() {
        return callableType;
    }

    public String getExtendedInfo1() {
        return extendedInfo1;
    }

    public void setExtendedInfo1(String extendedInfo1) {
        this.extendedInfo1 = extendedInfo1;
    }

    public String getExtendedInfo2() {
        return extendedInfo2;
    }

    public void setExtendedInfo2(String extendedInfo2) {
        this.extendedInfo2 = extendedInfo2;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isExpert() {
        return expert;
    }

    public boolean isExpertOnCall() {
        return expertOnCall;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // super.equals has already required the same runtime class, so this cast cannot fail.
        Callable<?> that = (Callable<?>) o;
        return available == that.available && expert == that.expert && expertOnCall == that.expertOnCall
            && callableType == that.callableType && licenseType == that.licenseType
            && Objects.equals(avatar, that.avatar) && Objects.equals(extendedInfo1, that.extendedInfo1)
            && Objects.equals(extendedInfo2, that.extendedInfo2);
    }

    /**
     * The extended infos are left out of the hash, which stays consistent with equals; objects
     * that differ only there just share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), avatar, available, callableType, expert, licenseType, expertOnCall);
    }
}
