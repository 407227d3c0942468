/* Load-only stand-in for the maker's libffmpeg-neon.so: nothing calls into it from Java (the
 * ycmedia stand-in runs Debian's ffmpeg instead). */
