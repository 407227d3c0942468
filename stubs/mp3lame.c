/* Load-only stand-in for the maker's libmp3lame.so: nothing calls into it from Java (MP3 encoding
 * is handed to Debian's ffmpeg by the ycmedia stand-in). */
