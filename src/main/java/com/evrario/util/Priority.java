/*
 * Plain int constants, ordered so each higher-named level has a larger value, from LOW at 200 up
 * to HIGHEST at 1100.
 */
package com.evrario.util;

/**
 * Priority levels for background jobs
 *
 */
public class Priority {

    public static final int HIGHEST = 1100;

    public static final int HIGHER = 1050;

    public static final int HIGH = 1000;

    public static final int MEDIUM_HIGH = 700;

    public static final int MEDIUM = 500;

    public static final int LOW = 200;

}
