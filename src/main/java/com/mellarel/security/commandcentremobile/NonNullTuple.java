/*
 * Immutable pair with value equality. Both items must be non-null, because equals and hashCode
 * call methods on them directly.
 */
package com.mellarel.security.commandcentremobile;

public class NonNullTuple<T1, T2> {
    public final T1 item1;
    public final T2 item2;

    public NonNullTuple(T1 item1, T2 item2){
        this.item1 = item1;
        this.item2 = item2;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof NonNullTuple))return false;
        NonNullTuple tuple = (NonNullTuple)o;
        return  item1.equals(tuple.item1)
                && item2.equals(tuple.item2);
    }

    @Override
    public int hashCode() {
        // The hash is (31 + h1) × 31 + h2; for example, item hashes 1 and 2 give 32 × 31 + 2 =
        // 994.
        int h = 31;
        h = h + item1.hashCode(); h*=31;
        h = h + item2.hashCode();
        return h;
    }
}
