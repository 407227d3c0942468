/*
 * Initializes MRLog with a 2 MB buffer (1024*1024*2 = 2097152 bytes), the given file name and
 * level, and records success in a static flag.
 */
package com.zalsaza.mrlog;

public class MediaRecordLog {
    private static boolean fgInit = false;
    
    public static boolean init(String root_dir, String log_file, int log_level) {
        if (!fgInit) {
            MRLog.LogOptions option = new MRLog.LogOptions();
            option.buffSizeInBytes = 1024*1024*2;
            option.logFileName = log_file;
            option.logLevel = log_level;
            // On failure fgInit stays false, so a later call tries again; after a success, later
            // calls return true and ignore their arguments.
            boolean ok = MRLog.initialize(root_dir, option);
            if (ok) {
                MRLog.debug("MediaRecordLog", "init OK");
                fgInit = true;
            } else {
                return false;
            }
        }
        return true;
    }
}
