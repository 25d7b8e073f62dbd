/*
 * Holds one compile-time constant, debug, which is set to true.
 */
package com.mitara.audiobook;

public class Config {

    public static final boolean debug = true;
}
