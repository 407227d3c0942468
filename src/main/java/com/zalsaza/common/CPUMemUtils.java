package com.zalsaza.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the CPU's features from /proc/cpuinfo.
 */
public class CPUMemUtils {

    /** NEON (on 64-bit Arm reported as asimd) */
    public static final int CPU_FEATURE_NEON = 0x100;

    public static class CPUInfo {
        public int mCPUFeature = 0;
    }

    public static CPUInfo getCPUInfo() {
        CPUInfo info = new CPUInfo();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Features") && (line.contains(" neon") || line.contains(" asimd"))) {
                    info.mCPUFeature |= CPU_FEATURE_NEON;
                }
            }
        } catch (IOException e) {
            // no cpuinfo: no features
        }
        return info;
    }
}
