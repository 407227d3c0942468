package com.zalsaza.common;

/**
 * Mount info of a storage device, as IDev hands it out.
 */
public class Dev_MountInfo {
    public static class DevInfo {
    }
}
