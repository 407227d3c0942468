/*
 * Static helpers over java.io.File: existence checks, creating and deleting files and folders,
 * writing text, choosing cache and output folders, reading a path's extension, decimal rounding,
 * and matching extensions or probe format names against fixed lists of supported types. Every type
 * check goes through oneOf, which lower-cases only the candidate, so the lists must stay
 * lower-case. checkPath, checkFile, createFile and deleteDir return false on a null or empty path.
 */
package com.zalsaza.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * File and path helpers shared by the media classes. Extension checks ignore case.
 */
public class FileUtils {

    /** 路径非空且存在（文件或目录） */
    public static boolean checkPath(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /** 已存在的普通文件 */
    public static boolean checkFile(String path) {
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    /** Creates the file and its parent folders; an existing file is kept as it is. */
    public static boolean createFile(String path) {
        if (path == null || path.length() == 0) return false;
        File file = new File(path);
        // An existing directory at the path gives false; an existing file gives true and is left
        // untouched.
        if (file.exists()) return file.isFile();
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; if the folders cannot be made, createNewFile throws
        // and the method returns false.
        if (parent != null) parent.mkdirs();
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        // Returns true when the folder already exists, so calling it twice does no harm.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes a file, or a folder with all that it holds. */
    public static boolean deleteDir(String path) {
        return path != null && path.length() > 0 && delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because File.delete removes only an empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            // The children's results are ignored; any child that remains makes the folder's own
            // delete return false.
            for (File child : children) delete(child);
        }
        return file.delete();
    }

    public static boolean writeFileSdcard(String path, String text) {
        // FileOutputStream replaces the content of an existing file, and it fails, returning
        // false, when the folder is missing.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 缓存目录：外部缓存可用时优先 */
    public static String getDiskCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available, and the app's
        // internal cache folder is used then.
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }

    /** 录制文件的默认目录 */
    public static String getFileDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The result of mkdirs is ignored; an existing folder also makes it return false.
        dir.mkdirs();
        return dir.getPath();
    }

    /** The extension without its dot, "" when there is none. */
    public static String getPathExtension(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        // A dot before the last separator belongs to a folder name: "/a.b/c" gives "", "x.tar.gz"
        // gives "gz" and "name." gives "".
        return dot < 0 || dot < path.lastIndexOf(File.separatorChar) ? "" : path.substring(dot + 1);
    }

    /** Half up, e.g. round(2.0995, 3) is 2.1. */
    public static double round(double value, int scale) {
        // Going through Double.toString uses the double's shortest decimal form, so 2.0995 rounds
        // as written and not as its slightly different binary value.
        return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /** Toward zero, e.g. roundDown(2.99, 1) is 2.9. */
    public static double roundDown(double value, int scale) {
        return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.DOWN).doubleValue();
    }

    public static boolean isSnapshotSupport(String ext) {
        // Takes an extension, not a path.
        return oneOf(ext, "jpg", "jpeg", "png", "bmp");
    }

    public static boolean isConcatVideoSupport(String path) {
        return oneOf(getPathExtension(path), "mp4", "mov", "3gp", "ts", "wav", "mp3", "aac", "m4a");
    }

    public static boolean isMp4OrTs(String path) {
        return oneOf(getPathExtension(path), "mp4", "ts");
    }

    /** format_name as a probe gives it, e.g. "mov,mp4,m4a,3gp,3g2,mj2". */
    public static boolean isVideoTypeSupport(String formatName) {
        if (formatName == null) return false;
        // One matching name in the comma-separated list is enough; "mov,mp4,m4a,3gp,3g2,mj2"
        // matches on "mov".
        for (String name : formatName.split(",")) {
            if (oneOf(name, "mov", "mp4", "3gp", "mpegts", "matroska", "flv", "avi")) return true;
        }
        return false;
    }

    public static boolean isFilterImgSupport(String path) {
        return oneOf(getPathExtension(path), "png", "jpg", "jpeg", "bmp", "gif");
    }

    public static boolean isTranscodeAudioExtractSupport(String path) {
        return oneOf(getPathExtension(path), "mp3", "aac", "m4a", "wav", "mp4", "mov", "3gp", "ts");
    }

    private static boolean oneOf(String ext, String... names) {
        if (ext == null) return false;
        // Locale.ROOT keeps the case mapping the same whatever the device language is, so "MP4"
        // matches "mp4" everywhere.
        ext = ext.toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (name.equals(ext)) return true;
        }
        return false;
    }
}
