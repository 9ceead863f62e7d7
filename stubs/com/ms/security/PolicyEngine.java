package com.ms.security;

/**
 * Stand-in for the Microsoft VM's PolicyEngine. The stand-in browser runs with no security manager,
 * so a permission request is granted by doing nothing.
 */
public class PolicyEngine {
    public static void assertPermission(PermissionID permission) {
    }
}
