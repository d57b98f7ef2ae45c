/*
 * Wraps a name for use as a map key. Equality and the hash code come from the name alone, and a
 * null name throws in both.
 */
package io.takari.jarmony.replication;

/**
 * The key of the object being replicated.
 */
public final class ObjectKey {

    public final String name;

    public ObjectKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectKey && name.equals(((ObjectKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
