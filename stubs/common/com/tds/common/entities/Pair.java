package com.tds.common.entities;

/** Stand-in for the common library's pair of values. */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
