/*
 * Public-field holder for an int code, a text and an ExtraInfo.
 */
package com.tds.common.model;

public class LogRecord {

    public int code;
    public String text;
    public ExtraInfo extra;
}
