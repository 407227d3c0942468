/*
 * Contract for reporting internal and external storage mount details as DevInfo.
 */
package com.zalsaza.common;

interface IDev {
    public Dev_MountInfo.DevInfo getInternalInfo();
    public Dev_MountInfo.DevInfo getExternalInfo();
}
