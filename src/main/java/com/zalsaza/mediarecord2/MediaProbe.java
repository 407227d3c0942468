/*
 * Turns the native probe's text answer into a MediaInfo. The text before the first '=' on each
 * line is matched by reflection to a public MediaInfo field, and the rest is parsed for that
 * field's type. A line naming no field, or holding a number that will not parse, is logged and
 * skipped, so a partial answer still gives an object.
 */
package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;

import com.zalsaza.mrlog.MRLog;

import java.lang.reflect.Field;

/**
 * Reads a media file's information through the native probe, which answers with MediaInfo's field
 * names, one "field=value" a line.
 */
public class MediaProbe extends MediaBase {

    public MediaProbe(Handler handler) {
        super(handler);
    }

    /**
     * Returns null when nothing can be read from the file.
     */
    @Override
    public MediaInfo getMediaInfo(String path) {
        String answer = media_process(libffmpeg_cmd_probe, path);
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        MediaInfo info = new MediaInfo();
        for (String line : answer.split("\n")) {
            int eq = line.indexOf('=');
            // eq <= 0 skips lines with no '=' and lines that start with '=', without logging them.
            if (eq <= 0) continue;
            try {
                Field field = MediaInfo.class.getField(line.substring(0, eq));
                String value = line.substring(eq + 1);
                Class<?> type = field.getType();
                // Numbers go through Double.parseDouble and then a cast, so "29.97" sets an int
                // field to 29; any other field type is set with setDouble.
                if (type == String.class) field.set(info, value);
                else if (type == int.class) field.setInt(info, (int) Double.parseDouble(value));
                else if (type == long.class) field.setLong(info, (long) Double.parseDouble(value));
                else field.setDouble(info, Double.parseDouble(value));
            } catch (Exception e) {
                MRLog.warn(this, "probe line ignored: " + line);
            }
        }
        return info;
    }

    @Override
    protected void MediahandleMessage(Bundle b) {
    }
}
