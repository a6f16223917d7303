/*
 * Pairs a description with a regex kept as plain text, never compiled here, and a primitive
 * required flag that defaults to nothing because it must be passed in.
 */
package com.renvevex.libballyhooj.client.models;

public class PasswordRule {

    public final String description;
    public final String regex;
    public final boolean required;

    public PasswordRule(String description, String regex, boolean required) {
        this.description = description;
        this.regex = regex;
        this.required = required;
    }
}
