package com.ms.com;

/**
 * Stand-in for Internet Explorer's COM bridge: the objects here are plain Java objects, so
 * releasing one does nothing.
 */
public class ComLib {
    public static void release(Object object) {
    }
}
