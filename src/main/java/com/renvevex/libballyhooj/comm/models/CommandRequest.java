/*
 * A named command and its argument array, optionally with streams, ids and tags; constructors that
 * take fewer arguments keep BaseModel's defaults for the rest.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;

import timber.log.Timber;

public class CommandRequest extends BaseModel {
    public final Object[] args;
    public final String name;

    public CommandRequest(String name, Object[] args) {
        this.name = name;
        this.args = args;
    }

    public CommandRequest(String name, Object[] args, InputStream[] streams) {
        this.name = name;
        this.args = args;
        this.streams = streams;
    }

    public CommandRequest(String name, Object[] args, InputStream[] streams, Integer[] ids, String[] tags) {
        this.name = name;
        this.args = args;
        this.streams = streams;
        this.ids = ids;
        this.tags = tags;
    }

    public void logArgs(String tag) {
        StringBuilder builder = new StringBuilder(tag + "\n");
        Object[] args = getArgs();
        for (Object arg : args) {
            // Each argument goes on its own line through StringBuilder.append, so a null argument
            // logs as "null".
            builder.append(arg).append("\n");
        }
        Timber.d(builder.toString());
    }

    public String getName() {
        return name;
    }

    public Object[] getArgs() {
        return args;
    }

}
