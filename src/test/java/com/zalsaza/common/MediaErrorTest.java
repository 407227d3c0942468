/*
 * Checks MediaError text: known codes map to fixed descriptions, a detail follows after a colon,
 * an unknown code's text is null, and a wrapped exception becomes ERROR_UNKNOWN with its string as
 * the description.
 */
package com.zalsaza.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class MediaErrorTest {

    @Test
    public void descriptions() {
        assertEquals("file not found", new MediaError(MediaError.ERROR_FILE_NOTFOUND).getDescription());
        assertEquals("io error:read", new MediaError(MediaError.ERROR_IO, "read").getDescription());
        assertEquals("null:odd", new MediaError(12345, "odd").getDescription());
        MediaError wrapped = new MediaError(new IllegalStateException("x"));
        assertEquals(MediaError.ERROR_UNKNOWN, wrapped.getErrorCode());
        assertEquals("errorCode:40100\nerror Description:java.lang.IllegalStateException: x", wrapped.toString());
        assertEquals("errorCode:12345\nerror Description:null", new MediaError(12345).toString());
    }
}
