package com.renvevex.lime.hlsdk.example;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The example host app: {@code mvn -q test-compile exec:exec@example [-Dexample.args="user password settings"]}.
 * Robolectric, the Android it runs on here, needs a JUnit runner to set up its sandbox, so this drives
 * JUnitCore on {@link ExampleCall}; Surefire's test run leaves both out.
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) {
        // The sandbox loads its own copy of ExampleCall, so the arguments go through system properties.
        String[] names = {"example.user", "example.password", "example.settings"};
        for (int i = 0; i < args.length && i < names.length; i++)
            System.setProperty(names[i], args[i]);
        // The connection layers' own log lines would bury what the example prints.
        Logger.getLogger("").setLevel(Level.WARNING);
        Result result = new JUnitCore().run(ExampleCall.class);
        for (Failure f : result.getFailures()) {
            System.err.println("The example failed: " + f.getMessage());
            f.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
