/*
 * Wraps one environment string, set once and readable through the public final field or through
 * getEnvironment.
 */
package com.renvevex.libballyhooj.client.models;

public class LinkDataCenter {

    public final String environment;

    public LinkDataCenter(String environment) {
        this.environment = environment;
    }

    public String getEnvironment() {
        return environment;
    }
}
