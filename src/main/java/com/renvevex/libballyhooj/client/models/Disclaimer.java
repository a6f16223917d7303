/*
 * Carries five values, assigned once by the constructor and exposed as public final fields with no
 * getters; because the id and both flags are boxed, any of them may be null, and unboxing such a
 * null throws NullPointerException.
 */
package com.renvevex.libballyhooj.client.models;

public class Disclaimer {

    public final Integer enterpriseId;
    public final String enterpriseName;
    public final Boolean needsAcceptance;
    public final String disclaimerText;
    public final Boolean deleteUserUponDecline;

    public Disclaimer(Integer enterpriseId, String enterpriseName, Boolean needsAcceptance,
                      String disclaimerText, Boolean deleteUserUponDecline) {
        this.enterpriseId = enterpriseId;
        this.enterpriseName = enterpriseName;
        this.needsAcceptance = needsAcceptance;
        this.disclaimerText = disclaimerText;
        this.deleteUserUponDecline = deleteUserUponDecline;
    }
}
