/*
 * Adds a mutable name to IdentifiedModel. Equality needs both the inherited class-and-id match and
 * equal names, so same-class objects with equal ids but different names are unequal.
 */
package com.renvevex.libballyhooj.model;

import java.util.Objects;

public abstract class AbstractNamedIdentifiable<T> extends IdentifiedModel<T> {

    private String name;

    protected AbstractNamedIdentifiable() {
    }

    protected AbstractNamedIdentifiable(T id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals rejects null and other classes first, so this cast cannot fail.
        return super.equals(o) && Objects.equals(name, ((AbstractNamedIdentifiable<?>) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name);
    }
}
