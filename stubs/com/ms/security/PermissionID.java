package com.ms.security;

/**
 * Stand-in for the Microsoft VM's PermissionID: only the SYSTEM permission that the applet asks for.
 */
public class PermissionID {
    public static final PermissionID SYSTEM = new PermissionID();
}
