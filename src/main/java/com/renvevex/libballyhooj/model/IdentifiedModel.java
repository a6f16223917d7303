/*
 * Base of the models, where identity is the runtime class plus the id. A subclass instance never
 * equals a parent-class instance, and two same-class objects with null ids are equal. A null id
 * hashes to 0.
 */
package com.renvevex.libballyhooj.model;

import java.io.Serializable;
import java.util.Objects;

public abstract class IdentifiedModel<T> implements Serializable {

    private T id;

    protected IdentifiedModel() {
    }

    protected IdentifiedModel(T id) {
        this.id = id;
    }

    public T getId() {
        return id;
    }

    /**
     * Changing the id changes hashCode, so an object must not be re-identified while it is a key
     * in a hash set or map.
     */
    public void setId(T id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((IdentifiedModel<?>) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " id: " + id;
    }
}
