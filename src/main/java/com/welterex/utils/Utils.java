/*
 * Maps a known company code to a fixed numeric id string, returning null for null, empty or
 * unknown codes.
 */
package com.welterex.utils;

public class Utils {
    public static String getIdEmpresa(String empresa) {
        if (empresa == null || empresa.isEmpty()) {
            return null;
        }

        switch (empresa) {
            case "twspocs2025":
                return "1";
            case "mptws2025":
                return "2";
            case "mxtws2024":
                return "3";
            default:
                return null;
        }
    }

}
