/*
 * Mutable holder whose two public long fields callers read and write directly.
 */
package com.lorsaria.tau.pedometer.model;

/**
 * Steps and walking time of one hour or one day.
 */
public class HourRecord {
    public long steps;
    public long duration;
}
