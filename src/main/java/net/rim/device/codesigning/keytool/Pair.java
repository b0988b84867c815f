/*
 * Holds two object references with null-tolerant equality and hashing, so a Pair can be used as a
 * map key.
 */
package net.rim.device.codesigning.keytool;

class Pair {

    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public String toString() {
        return "Pair[" + first + "," + second + "]";
    }

    private static boolean objectsEqual(Object a, Object b) {
        // Two nulls are equal, and a null is never equal to a non-null.
        return a == null && b == null || a != null && a.equals(b);
    }

    public boolean equals(Object object) {
        return object instanceof Pair && objectsEqual(first, ((Pair)object).first) && objectsEqual(second, ((Pair)object).second);
    }

    public int hashCode() {
        // Both null gives 0, only second null gives first's hash plus 2, only first null gives
        // second's hash plus 1, else first times 17 plus second; e.g. hashes 3 and 5 give 56.
        return first != null ? second == null ? first.hashCode() + 2 : first.hashCode() * 17 + second.hashCode() : second == null ? 0 : second.hashCode() + 1;
    }
}
