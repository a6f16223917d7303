/*
 * Named workspace with an Integer id, ordered by name.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;

public class Workspace extends AbstractNamedIdentifiable<Integer> implements Comparable<Workspace> {
    @Override
    public int compareTo(Workspace w)
    {
        // Case-insensitive, so "alpha" and "Alpha" compare as 0; a null name on either side throws
        // NullPointerException.
        return this.getName().compareToIgnoreCase(w.getName());
    }

    public Workspace(int id, String name)
    {
        super(id, name);
    }

    @Override
    public String toString() {
        String info = super.toString();
        // Appends a name line and an id line to the parent's text.
        info += "\n" + String.format("name: %s\n" +
                    "id: %s", getName(), getId());
        return info;
    }
}
