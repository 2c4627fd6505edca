/*
 * Pairs a mutable ready flag with a PhoneMicTest reference that cannot be reassigned after
 * construction.
 */
package com.up.AutoTests;

/**
 * Holds the PhoneMicTest it was built with; ready starts out false.
 */
public final class PhoneMicEchoState {
    public boolean ready;
    final PhoneMicTest test;

    public PhoneMicEchoState(PhoneMicTest test) {
        this.test = test;
    }
}
