package net.rim.device.codesigning.keytool;

class Pair {

    public final Object first;
    public final Object second;

    public Pair(Object object, Object object1) {
        first = object;
        second = object1;
    }

    public String toString() {
        return (new StringBuilder()).append("Pair[").append(first).append(",").append(second).append("]").toString();
    }

    /**
     * Two nulls count as equal; a null and a non-null never do.
     */
    private static boolean objectsEqual(Object object, Object object1) {
        return object == null && object1 == null || object != null && object.equals(object1);
    }

    public boolean equals(Object object) {
        return object instanceof Pair && objectsEqual(first, ((Pair)object).first) && objectsEqual(second, ((Pair)object).second);
    }

    public int hashCode() {
        // Consistent with equals. Nulls give 0 for both, second+1 or first+2; with hashes 3 and 5
        // the result is 3*17+5 = 56.
        return first != null ? second == null ? first.hashCode() + 2 : first.hashCode() * 17 + second.hashCode() : second == null ? 0 : second.hashCode() + 1;
    }
}
