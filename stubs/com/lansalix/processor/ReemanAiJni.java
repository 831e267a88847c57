package com.lansalix.processor;

/** Stand-in for the maker's native licence library: there is none here, so every ID is refused. */
public class ReemanAiJni {
    public static boolean checkPermission(String reemanID) {
        return false;
    }
}
