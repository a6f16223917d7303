/*
 * Password policy: a description of what a password requires plus the list of rules it must meet.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.ArrayList;

public class PasswordPolicy {

    public String passwordRequiredDescription;
    public ArrayList<PasswordRule> rules;

    public PasswordPolicy() {
        // Starts with an empty list, so getRules gives an empty list rather than null; the other
        // constructor stores whatever list it gets, null included.
        rules = new ArrayList<>();
    }

    public PasswordPolicy(String passwordRequiredDescription, ArrayList<PasswordRule> rules) {
        this.passwordRequiredDescription = passwordRequiredDescription;
        this.rules = rules;
    }

    public String getPasswordRequiredDescription() {
        return this.passwordRequiredDescription;
    }

    public ArrayList<PasswordRule> getRules() {
        return this.rules;
    }
}
