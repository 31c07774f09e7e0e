package com.soltador.u3dplugin;

/**
 * The player's data that Unity's scripts set once the player has logged in; the pixels and the
 * notification logs read it.
 */
public class LoginDataStorage {
    public static String userId = "";
    public static String isNewbie = "0";
    /** "1" turns on the notification logs. */
    public static String isEnableLog = "0";
}
