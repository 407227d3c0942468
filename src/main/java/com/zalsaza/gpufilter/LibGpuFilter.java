/*
 * Runs frames through a GPUImage filter off-screen. init picks a named filter, builds or reuses
 * one renderer, and sizes a pixel buffer, a bitmap and a direct byte buffer. filter_frame loads
 * the byte buffer into the bitmap, renders it, and reads the result back into that same byte
 * buffer. uninit tears these down, and native context setup and release go through the libraries
 * loaded when the class is first used.
 */
package com.zalsaza.gpufilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zalsaza.common.CPUMemUtils;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

public class LibGpuFilter{

	private final static String TAG = "LibGpuFilter";

    private Context m_context;
    private GPUImageRenderer renderer = null;
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private GPUImageFilterTools m_filterTools = null;
    private PixelBuffer m_buffer = null;
    /**
     * Counts renderer creations minus uninit calls; it is changed only under the instance lock.
     */
    private int ref = 0;
    private int mWidht = 0;
    private int mHeight = 0;
    private Bitmap mBitmap = null;
    /**
     * Holds width*height*4 bytes, four bytes per RGBA pixel, used both as input pixels and as the
     * read-back output.
     */
    private ByteBuffer m_outBuffer = null;
    private long mGpuInstance = 0l;

    static {
        // Runs once at class load; a failed load is only logged, so later native calls then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("mp3lame");
            System.loadLibrary("yuv");
            if ((CPUMemUtils.getCPUInfo().mCPUFeature & CPUMemUtils.CPU_FEATURE_NEON) > 0)
            {
                System.loadLibrary("ffmpeg-neon");
                System.loadLibrary("ycmedia");
            }
            else
            {
                MRLog.warn("MediaNative", "non neon cpu!");
                System.loadLibrary("ffmpeg-neon");
                System.loadLibrary("ycmedia");
            }
        } catch (UnsatisfiedLinkError e) {
            MRLog.error("MediaNative", "load so fail");
            e.printStackTrace();
        }
    }

    public LibGpuFilter() {
        if (m_filterTools ==null)
        {
            m_filterTools = new GPUImageFilterTools();
        }
        m_context = null;
        mBitmap = null;
        m_outBuffer = null;
    }

    /**
     * Only the native context is set up here; m_filterTools stays null until init creates it.
     */
    public LibGpuFilter(Context aContext) {
    	gpufilterctx();
    }

    protected native void gpufilterctx();
    
    protected native void gpufilterrelease();

    /**
     * Needs a prior init, which creates mFilterAdjuster for the current filter.
     */
    public void adjust(int percentage) {
        mFilterAdjuster.adjust(percentage);
    }

    public int init(String filtername,int width,int height){
        Log.d("filter_frame", "width:" + width + "height:" + height);
        if (m_filterTools ==null)
        {
            m_filterTools = new GPUImageFilterTools();
        }
        mFilter = m_filterTools.createFilterForName(m_context, filtername);
        // The renderer is created once and kept; later calls only swap in the new filter.
        if(renderer==null)
        {
            synchronized(this)
            {
                renderer = new GPUImageRenderer(mFilter);
                ref++;
            }

        }
        else
        {
            renderer.setFilter(mFilter);
        }
        // A second init replaces the buffer of the first.
        if(m_buffer!=null)
            m_buffer.destroy();
        m_buffer = new PixelBuffer(width,height);
        m_buffer.setRenderer(renderer);
        mFilterAdjuster= new GPUImageFilterTools.FilterAdjuster(mFilter);
        mBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        // For 640x480 this allocates 640*480*4 = 1,228,800 bytes, matching the ARGB_8888 bitmap
        // size.
        m_outBuffer = ByteBuffer.allocateDirect(width*height*4);
        mWidht = width;
        mHeight = height;
        // Always returns 1; there is no failure code.
        return 1;
    }
    public void  uninit(){
        // Drops the GPU-side objects so a following init starts fresh; if teardown throws, the
        // exception is printed and any references not yet cleared stay set.
        synchronized(this)
             {
            ref--;
            try{
                mFilter.destroy();
                if(renderer!=null)
                    renderer.deleteImage();
                if(m_buffer!=null)
                    m_buffer.destroy();
                renderer = null;
                m_buffer = null;
                mBitmap = null;
                m_outBuffer = null;

            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }
    private void saveImage(final String folderName, final String fileName, final Bitmap image) {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File file = new File("/sdcard/1.jpg");
        try {
            file.getParentFile().mkdirs();
            image.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(file));
            MediaScannerConnection.scanFile(m_context,new String[] {
                        file.toString()
                    }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        } catch (final java.io.FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void filter_frame(int s_widht,int s_height) {
        // A size different from the last init or call rebuilds the pixel buffer, bitmap and byte
        // buffer before rendering, discarding their old contents.
        if((s_widht!=mWidht) || (mHeight!=s_height)){
                if(renderer!=null)
                     renderer.deleteImage();
                if(m_buffer!=null)
                      m_buffer.destroy();

                m_buffer = new PixelBuffer(s_widht,s_height);
                m_buffer.setRenderer(renderer);
                mBitmap = Bitmap.createBitmap(s_widht,s_height, Bitmap.Config.ARGB_8888);
                mWidht = s_widht;
                mHeight = s_height;
                m_outBuffer = ByteBuffer.allocateDirect(s_widht*s_height*4);
            }
            // Skipped whenever the renderer is null, such as after uninit.
            if ((mBitmap!=null) && (m_buffer!=null) && (renderer!=null))
            {
                mBitmap.copyPixelsFromBuffer(m_outBuffer);
                renderer.setImageBitmapRotate180AndFlip(mBitmap,false);
                // clear resets position and limit so the read-back fills the buffer from its
                // start.
                m_outBuffer.clear();
                m_buffer.copyBufferFromGl(m_outBuffer);
            }
    }

    public void Release()
    {
        gpufilterrelease();
    }
}
