package com.zalsaza.yuv;

public class YUV {
    static {
        // If the native library cannot be loaded, class initialization throws UnsatisfiedLinkError
        // and no method here is usable.
        System.loadLibrary("yuv");
    }
    
    public static final int
            kFilterNone     = 0,        //< Point sample; Fastest
            kFilterLinear   = 1,        //< Filter horizontally only
            kFilterBilinear = 2,        //< Faster than box, but lower quality scaling down
            kFilterBox      = 3;        //< Highest quality
    
    /**
     * @param yuv I420 format
     * @param width rgba buffer width
     * @param height rgba buffer height
     * @param rgbaBuffer output rgba buffer, int[width*height]
     */
    public static native void YUVtoRBGA(byte[] yuv, int width, int height, int[] rgbaBuffer);
    /**
     * @param yuv I420 format
     * @param width rgba buffer width
     * @param height rgba buffer height
     * @param rgbaBuffer output rgba buffer, int[width*height]
     */
    public static native void YUVtoARBG(byte[] yuv, int width, int height, int[] rgbaBuffer);
    
    /**
     * For width*height pixels the I420 output needs width*height*3/2 bytes; for example, 640x480
     * needs 460,800.
     */
    public static native void RGBAtoI420(int[] frameBuffer, int width, int height, byte[] yuv);
    
    /**
     * filtering takes one of the kFilter constants above.
     */
    public static native void ARGBScale(int [] src_addr, int src_stride ,  int src_height , int [] dst_addr , int dst_stride , int dst_height , int filtering);
}
