/*
 * Collects video-editing settings and turns them into ffmpeg-style filter strings. The settings
 * are a preset or custom colour filter, an overlay video blended by addition, single or
 * multi-track background music, static and moving image overlays, and per-frame GIF overlays.
 * Setters and add/remove methods only record state. getFilterCmd rebuilds three shared builders
 * from that state on each call: mCmd, a preview graph chained through [outN] labels;
 * mCmdExport_Head, the quoted -i inputs; and mCmdExport_Middle, a comma-joined export chain.
 * getFFPlayFilterCmd and getmCmdOutput_Middle call it and trim the tail, getFilterHeadCmd rewrites
 * only the inputs, and getmCmdOutput_Head just reads what the latest build left, so a build must
 * come first.
 */
package com.zalsaza.mediarecord2;

import android.content.Context;
import android.text.TextUtils;

import com.zalsaza.common.FileUtils;
import com.zalsaza.gpufilter.LibGpuFilter;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Instances hold mutable builders reused across calls. The build methods other than
 * getmCmdOutput_Head are synchronized on the instance, while setters such as setBackgroundMusic,
 * setMV, setColor and setScaleSize are not.
 */
public class VideoFilter {
    /**
     * -1, and any other value outside 0 to 17, makes _addVideoFilter add no preset; isFilterIsNull
     * treats all of these alike.
     */
    public static final int VIDEO_FILTER_NONE=-1;
    /** 美白*/
    public static final int VIDEO_FILTER_WHITENING=0;         
    /** 黑白 */
    public static final int VIDEO_FILTER_BLACKWHITE=1;  
    /** 复古*/
    public static final int VIDEO_FILTER_RETRO=2;             
    /** 哥特*/
    public static final int VIDEO_FILTER_GOTHIC =3;           
    /** 锐化*/
    public static final int VIDEO_FILTER_SHARPENING=4;        
    /** 淡雅*/
    public static final int VIDEO_FILTER_ELEGANT=5;           
    /** 酒红*/
    public static final int VIDEO_FILTER_RED_WINE=6;         
    /** 湄波娜*/
    public static final int VIDEO_FILTER_NING=7;             
    /** 浪漫*/
    public static final int VIDEO_FILTER_ROMANTIC=8;         
    /** 光晕*/
    public static final int VIDEO_FILTER_HALO=9;             
    /** 蓝调*/
    public static final int VIDEO_FILTER_BLUE=10;             
    /** 梦幻*/
    public static final int VIDEO_FILTER_DREAM=11;           
    /** 夜色*/
    public static final int VIDEO_FILTER_NIGHT=12;  
    /** 磨皮 */
    public static final int VIDEO_FILTER_SKIN_RETOUCH=13;
    /** 美颜 */
    public static final int VIDEO_FILTER_BEAUTY=14;
    /** 美颜 */
    public static final int VIDEO_FILTER_BEAUTY2=15;
    /** 日系 */
    public static final int VIDEO_FILTER_JAPANESE=16; 
    /** 午后茶 */
    public static final int VIDEO_FILTER_NOON_TEA=17;
    
    /**
     * Whether this label already occurs in mCmd decides if the next step reads the graph input
     * [in] or the running [outN] label.
     */
    private final String STR_IN="[in]";
    /**
     * Multiplier on the video volume in the build-time audio mix, so a video volume of 0.8 is
     * written as 1.2.
     */
    private final float VIDEO_VOLUME_TIMES=1.5F;
    /**
     * Presets built from this prefix end in a mode number equal to their type constant, e.g.
     * CMD_FILTER_DREAM ends in 11, matching VIDEO_FILTER_DREAM.
     */
    private final String CMD_FILTER_COMMON="filterseffect=mode=";
    
    private final String CMD_FILTER_WHITENING="gpubeauty=name='SimpleBeauty'";
    private final String CMD_FILTER_BLACKWHITE="colorbalance=rm=0:bm=0:gm=0,eq=brightness=0:saturation=0";
    private final String CMD_FILTER_RETRO="colorbalance=rm=0.28:bm=-0.34:gm=-0.07,eq=brightness=0:saturation=0.35";
    private final String CMD_FILTER_GOTHIC=CMD_FILTER_COMMON+"3";
    private final String CMD_FILTER_SHARPENING=CMD_FILTER_COMMON+"4";
    private final String CMD_FILTER_ELEGANT=CMD_FILTER_COMMON+"5";
    private final String CMD_FILTER_RED_WINE=CMD_FILTER_COMMON+"6";
    private final String CMD_FILTER_NING=CMD_FILTER_COMMON+"7";
    private final String CMD_FILTER_ROMANTIC=CMD_FILTER_COMMON+"8";
    private final String CMD_FILTER_HALO=CMD_FILTER_COMMON+"9";
    private final String CMD_FILTER_BLUE="colorbalance=rm=0:bm=0.59:gm=-0.06,eq=brightness=0:saturation=0.37";
    private final String CMD_FILTER_DREAM=CMD_FILTER_COMMON+"11";
    private final String CMD_FILTER_NIGHT=CMD_FILTER_COMMON+"12";
    public final String CMD_FILTER_SKIN_RETOUCH="mopi";
    public final String CMD_FILTER_BEAUTY="screenfusion=w=200,mopi";
    public final String CMD_FILTER_BEAUTY2="screenfusion=w=150,nlm=d=150";
    private final String CMD_FILTER_JAPANESE="colorbalance=rm=0.15:bm=0:gm=0,eq=brightness=0.24:saturation=0.24";
    private final String CMD_FILTER_NOON_TEA="colorbalance=rm=0.36:bm=0:gm=0,eq=brightness=0.2:saturation=0.58";
    
    /**
     * One visibility window of a GIF frame, in seconds, later written as a between(t,start,end)
     * term.
     */
    private class Time
    {
        Double  startTime;
        Double  endTime;
    }
    /**
     * Static watermark record and base of the other records; its id comes from the shared counter
     * mEffectIndex.
     */
    private class Entry
    {
        int    id=0;
        int    filter_type=-1;
        String filePath=null;
        int originalX=0;
        int originalY=0;
        double startTime=0;
        double endTime=0;
        /**
         * ArrayList.remove(Object) in the remove methods relies on this field-by-field match.
         * Because id is part of it and each add takes a fresh id, the match lands on the entry the
         * scan just found.
         */
        public boolean equals(Object obj) {
            Entry tmpEntry=(Entry)obj;
            return tmpEntry.filter_type==filter_type
                   &&tmpEntry.originalX==originalX
                   &&tmpEntry.originalY==originalY
                   &&tmpEntry.startTime==startTime&&tmpEntry.endTime==endTime 
                   &&tmpEntry.id==id
                   &&(tmpEntry.filePath==null ? filePath==null : tmpEntry.filePath.equals(filePath)); 
        }
    };
    /**
     * Moving overlay; speedX and speedY are pixels per second added to the start point from
     * startTime on.
     */
    private class BarrageEntry extends Entry
    {
        int speedX=0;
        int speedY=0;
    }
    
    /**
     * One image of a GIF overlay. All images of one GIF share an id, and each image carries its
     * own list of windows.
     */
    private class GifEntry extends Entry
    {
        ArrayList<Time> intervalTimeList=null;
    }
    /**
     * Track for the multi-track mix. voiceVolume becomes its weight in mergeAudio, and startTime
     * is realised by padding the track with silence.
     */
    private class BackgroundMusicEntry extends Entry
    {
        boolean isLoop=false;
        float videoVolume = 1.0f;
        float voiceVolume = 1.0f;
    }
    /**
     * Preview graph for ffplay, chained through [outN] labels; cleared and refilled by every
     * build.
     */
    private StringBuilder           mCmd          =new StringBuilder();
    /**
     * Input arguments, one quoted -i per input, in the order the build steps meet them.
     */
    private StringBuilder           mCmdExport_Head        =new StringBuilder();
    /**
     * Export chain without labels. Most steps append their filter plus a comma, and
     * getmCmdOutput_Middle cuts the last comma.
     */
    private StringBuilder           mCmdExport_Middle      =new StringBuilder();
    /**
     * Number of the label the next preview step reads. It restarts at 1 per build and rises by one
     * each time a step writes [outN+1].
     */
    private int                     mCmdIndex     =1;
    /**
     * Watermarks (Entry) and barrages (BarrageEntry) in insertion order, which is also the overlay
     * order, so later entries draw on top.
     */
    private ArrayList<Entry>        mEffectList = new ArrayList<Entry>();
    /**
     * GIF images, one entry per image; a build emits only the slice from
     * mGifWaterMarkLoopStartIndex up to mGifWaterMarkLoopEndIndex.
     */
    private ArrayList<GifEntry>     mGifEntryList = new ArrayList<GifEntry>();
    /**
     * Tracks for the multi-track mix. While this list is non-empty, getFilterCmd does not mix the
     * single track set by setBackgroundMusic.
     */
    private ArrayList<BackgroundMusicEntry>     mBackgroundMusictList = new ArrayList<BackgroundMusicEntry>();
    /**
     * Stored unchecked by setVideoFilter; a value with no matching case adds nothing to the
     * chains.
     */
    private int                     mFilterType   =-1;
    /**
     * Shared id counter for watermarks, barrages, GIFs and tracks. It only grows, so an id is not
     * handed out twice by one instance.
     */
    private int                     mEffectIndex=0;
    /**
     * Single-track music path. A multi-track build replaces it with the merged wav file.
     */
    private String                  mBackgroundMusicFilePath="";
    /**
     * Audio mix text for the single track. setBackgroundMusic stores one form, and each build that
     * mixes music rewrites it with the volume multiplier.
     */
    private String                  mBackgroundMusicCmd="";
    private String                  mColorFilterCmd="";
    private float                   mVideoVolume=1.0f;
    private float                   mMusicVolume=0.0f;
    /**
     * Reported by isBackgroundMusicLoop; a multi-track build sets it to false.
     */
    private boolean  mIsBackgroundMusicLoop=true; 
    /**
     * Becomes true only through setBackgroundMusic(null, 0, ...), the mute-without-music case; a
     * valid music call resets it.
     */
    private boolean  mIsOnlySetVideoVolume=false;
    private String                  mMVPath="";
    private String                  mMVCmd="";
    private Context                 mContext=null;
    /**
     * Scratch directory for decoded, padded and merged tracks. It is deleted and recreated on
     * every multi-track build, so its files last only until the next build.
     */
    private String BACKGROUND_MUSIC_TEMP_PATH=null;
    /**
     * A scale step is prepended to both chains only when neither dimension is -1.
     */
    private int mScaleWidth=-1;
    private int mScaleHeight=-1;
    
    /**
     * Half-open slice [start, end) of mGifEntryList emitted per build. A start of 0 also emits
     * audio, MV, filters and watermarks; any other start emits GIF images only. Both fields stay 0
     * unless code outside this class sets them, and then no GIF image is emitted.
     */
    protected int mGifWaterMarkLoopStartIndex=0;
    protected int mGifWaterMarkLoopEndIndex=0;
    
    
    /**
     * Replaced on each build that uses the whitening preset, after the previous instance is
     * released.
     */
    private LibGpuFilter m_gpufilter = null;

    public VideoFilter(Context pContext)
    {
        // The cache directory is resolved once here; the trailing separator lets file names be
        // appended directly.
        mContext=pContext;
        BACKGROUND_MUSIC_TEMP_PATH=FileUtils.getDiskCacheDir(mContext)+File.separator;
    }

    public void setScaleSize(int scaleWidth,int  scaleHeight) {
        // Pass -1 for either side to drop the scale step; the values go into the filter text as
        // given.
        mScaleWidth=scaleWidth;
        mScaleHeight=scaleHeight;
    }
    //------------------------------------------------------------------------------------------------
    public void setColor(float rm,float gm,float bm,float brightness,float saturation){
        // Floats are appended with Float.toString. For example, setColor(0.1f,0,0,0.2f,0.3f)
        // yields colorbalance=rm=0.1:bm=0.0:gm=0.0,eq=brightness=0.2:saturation=0.3; bm is written
        // before gm.
        mColorFilterCmd="colorbalance=rm="+rm+":bm="+bm+":gm="+gm+",eq=brightness="+brightness+":saturation="+saturation;
    }
    public synchronized void setVideoFilter(int type){
        // Only stores the type; the preset text is chosen in _addVideoFilter during the next
        // build.
        mFilterType=type;
    }
    //------------------------------------------------------------------------------------------------
    /**
     *  设置背景音乐、视频音量
     * @param filePath 音乐文件,绝对路径。如果filePath为null并且视频音量为0时，表示视频无声
     * @param videoVolume 视频音量大小
     * @param musicVolume 背景音乐大小
     * @param isLoop 加入背景音乐后是否循环
     */
    public void setBackgroundMusic(String filePath,float videoVolume,float musicVolume,boolean isLoop){
        // A null path with zero video volume only switches to mute mode. Any stored music path and
        // command stay as they are, and checkFile is not reached.
        if(filePath==null&&0.0f==videoVolume)
        {
            mVideoVolume=0.0f;
            mIsOnlySetVideoVolume=true;
        }
        else if(!FileUtils.checkFile(filePath)||videoVolume<0.0f||musicVolume<0.0f)
        {
            // Rejected input changes no state at all.
            MRLog.error(this, "invalid params");
            return;
        }
        else {
            mBackgroundMusicFilePath=filePath;
            mVideoVolume=videoVolume;
            mMusicVolume=musicVolume;
            mIsBackgroundMusicLoop=isLoop;
            mIsOnlySetVideoVolume=false;
            
            // Locale.US keeps %f printing a dot, e.g. 0.5 becomes 0.500000. This stored form uses
            // pan's renormalising '<' syntax, but _addBackgroundMusic writes its own form when a
            // build mixes the track.
            mBackgroundMusicCmd=String.format(Locale.US,
                "[0:a] pan=stereo|c0=%f*c0|c1=%f*c1 [a1], [1:a] pan=stereo|c0=%f*c0|c1=%f*c1 [a2],[a1][a2]amix="
                         + "duration=longest,"
                         + "pan=stereo|c0<c0+c1|c1<c2+c3 ,"
                         + "pan=stereo|c0<c0+c1|c1<c0+c1[a]"
                ,mVideoVolume,mVideoVolume,mMusicVolume,mMusicVolume);
        }
    }

    /**
     * 设置MV特效
     * @param filePath 绝对路径的文件
     */
    public void setMV(String filePath){
        // An invalid path keeps any previously set MV.
        if(!FileUtils.checkFile(filePath))
        {
            MRLog.error(this, "invalid params");
            return;
        }
        else
        {
            mMVPath=filePath;
            // Provisional; each build rewrites mMVCmd in its export or preview form.
            mMVCmd="[0:v]format=rgba,setsar=sar=1/1[mv]"
                    + ";[2:v]format=rgba,setsar=sar=1/1[in]"
                    + ";[mv][in] blend=all_mode=addition:all_opacity=1,format=rgba";
        }
    }
    /**
     * 移出 mv
     * 
     */
    public void removeMV(){
        // An empty path is enough for the next build to skip the MV step.
        mMVPath="";
        mMVCmd="";
    }
    public void removeBackgroundMusic(){
        // Resets the volumes to 1 for video and 0 for music, but leaves mIsOnlySetVideoVolume, the
        // loop flag and the multi-track entries untouched.
        mBackgroundMusicFilePath="";
        mVideoVolume=1.0f;
        mMusicVolume=0.0f;
        mBackgroundMusicCmd="";
    }
    public void removeColorFilter(){
        mColorFilterCmd="";
    }
    public boolean isBackgroundMusicLoop() {
        return mIsBackgroundMusicLoop;
    }
    //------------------------------------------------------------------------------------------------
    public String getmBackgroundMusicFilePath() {
        return mBackgroundMusicFilePath;
    }
    public void setmBackgroundMusicFilePath(String mBackgroundMusicFilePath) {
        this.mBackgroundMusicFilePath = mBackgroundMusicFilePath;
    }
    public String getmBackgroundMusicCmd() {
        return mBackgroundMusicCmd;
    }
    public float getmVideoVolume() {
        return mVideoVolume;
    }
    public void setmVideoVolume(float mVideoVolume) {
        this.mVideoVolume = mVideoVolume;
    }
    public float getmMusicVolume() {
        return mMusicVolume;
    }
    public void setmMusicVolume(float mMusicVolume) {
        this.mMusicVolume = mMusicVolume;
    }
    
    /**
     * 增加GIF水印，每张图片的播放时间相同
     */
    public synchronized int addGifWaterMark(ArrayList<String> imagePathList,int originalX,int originalY,double startTime,  double frameTime,double gifTime) {
        // Repeats frameTime once per image and delegates; returns the GIF's id, or -1 for a null
        // or empty list.
        if(imagePathList==null||imagePathList.size()<=0)
        {
            return -1;
        }
            
        int gifFrameSize=imagePathList.size();
        ArrayList<Double> gifFrameTimeList=new ArrayList<Double>();
        for(int i=0;i<gifFrameSize;i++) {
            gifFrameTimeList.add(frameTime);
        }
        return addGifWaterMark(imagePathList,originalX,originalY,startTime,gifFrameTimeList,gifTime);
    }
    /**
     * 增加GIF水印
     * 
     * @param imagePathList    核心是动画播放图片文件路径列表
     * @param originalX        在视频中，动画相对员原点的坐标
     * @param originalY        在视频中，动画相对员原点的坐标
     * @param startTime        整个动画的开始时间
     * @param frameTimeList     每张图片的播放时间
     * @param gifTime          整个动画时长
     */
    public synchronized int addGifWaterMark(ArrayList<String> imagePathList,int originalX,int originalY,double startTime, ArrayList<Double> frameTimeList ,double gifTime) {
        // A -1 result leaves the id counter unchanged.
        if(imagePathList==null||imagePathList.size()<=0)
        {
            return -1;
        }
        if(frameTimeList==null||frameTimeList.size()<=0)
        {
            return -1;
        }
            
        int gifFrameSize=imagePathList.size();
        int gifFrameTimeListSize=frameTimeList.size();
        double startTimeTmp=startTime;
        // Length of one loop of the GIF; each image reappears every frameTimeTotal seconds.
        double frameTimeTotal=0;
        for(Double frameTimeTmp:frameTimeList)
        {
            frameTimeTotal+=frameTimeTmp;
        }
        // Cutting 0.001 s from each window keeps it from touching the next image's start, since
        // between() includes both of its ends.
        final double OFF_SET=0.001;
        // Images beyond the shorter of the two lists are dropped. Example: three images at 0.1 s
        // each, startTime 2 and gifTime 1 give a 0.3 s loop. Image 0 gets windows starting near
        // 2.0, 2.3, 2.6 and 2.9, each ending 0.099 s later; image 1 starts at 2.1 and image 2 at
        // 2.2.
        for(int i=0;i<gifFrameSize&&i<gifFrameTimeListSize;i++) {
            ArrayList<Time> timeList =new ArrayList<Time>();
            double frametime=frameTimeList.get(i%gifFrameTimeListSize);
            for(double timeSum=startTimeTmp;timeSum<(startTime+gifTime);timeSum+=frameTimeTotal){
                double endTime=FileUtils.round(timeSum+frametime-OFF_SET, 3);
                // The last window is clipped to the end of the GIF, e.g. a window starting at 2.95
                // with 0.1 s ends at 3.0 instead of 3.049.
                if(endTime>(startTime+gifTime))
                {
                    endTime=startTime+gifTime;
                }
                
                Time tmp=new Time();
                tmp.startTime=FileUtils.round(timeSum, 3);
                tmp.endTime=endTime;
                timeList.add(tmp);
            }
            final GifEntry mEntry =new GifEntry();
            mEntry.filePath=imagePathList.get(i);
            mEntry.originalX=originalX;
            mEntry.originalY=originalY;
            mEntry.intervalTimeList=timeList;
            // Every image gets the same id, so removeGifWaterWork drops the whole GIF at once.
            mEntry.id=mEffectIndex;
            mGifEntryList.add(mEntry); 
            // The next image's first window starts where this image's duration ends.
            startTimeTmp+=frametime;
        }
        // Returns the id shared by the images, then advances the counter.
        return  mEffectIndex++;
    }
    /**
     * 设置主视频的背景音乐
     * @param filePath 音乐文件路径
     * @param startTime 音乐开始播放时间点  比如10秒  [0      10秒前音量通道开启0.0f,10s后设置为normalVolume]
     * @param normalVolume 音乐正常播放时的音量
     * @param isLoop -- 该参数没用了 
     * @return  -1 返回失败
     *           >=0  返回成功
     */
    public synchronized int addBackgroundMusic(String filePath,double startTime,float normalVolume,boolean isLoop) { 
            // Path and format checks come first; the probe below then demands an audio codec name.
            if(!FileUtils.checkPath(filePath)||!FileUtils.isTranscodeAudioExtractSupport(filePath))
            {
                MRLog.error(this, "invalid params");
                return   -1;  
            }

            
            // The probe is released before its result is checked, so it is freed on both the
            // failure and success paths.
            MediaProbe mediaProbe=new MediaProbe(null);
            MediaInfo mediaInfo= mediaProbe.getMediaInfo(filePath);
            mediaProbe.release();
            if(null==mediaInfo||TextUtils.isEmpty(mediaInfo.audio_codec_name))
            {
                MRLog.error(this, "invalid audio file");
                return -1;
            }
            
            final BackgroundMusicEntry mEntry =new BackgroundMusicEntry();
            mEntry.startTime=startTime;
            mEntry.filePath=filePath;
            mEntry.voiceVolume=normalVolume;
            mEntry.isLoop=isLoop;
            // Tracks draw ids from the same counter as watermarks, barrages and GIFs.
            mEntry.id=mEffectIndex++;
            mBackgroundMusictList.add(mEntry);
            return  mEntry.id;
    }
    /**
     * 增加水印
     * 
     * @param imagePath     水印图片路径
     * @param originalX     水印位置的原点X坐标
     * @param originalY     水印位置的原点Y坐标
     * @param startTime     水印在何时插入  （秒为单位）
     * @param endTime       水印何时结束     (秒为单位)
     * @return              -1 表示水印添加失败
     *                      >=0 表示水印的id，可以根据id移出水印
     */
    public synchronized int addWaterMark(String imagePath,int originalX,int originalY,double startTime,double endTime) {
       
        // Times are seconds, and equal start and end times are allowed.
        if(startTime<0||endTime<0||endTime<startTime||!FileUtils.checkPath(imagePath)||!FileUtils.isFilterImgSupport(imagePath))
        {
            MRLog.error(this, "invalid params");
            return -1;
        }
        MediaProbe mediaProbe=new MediaProbe(null);
        MediaInfo mediaInfo=mediaProbe.getMediaInfo(imagePath);
        mediaProbe.release();
        // Besides the extension check, the probed codec must be png, mjpeg, gif or bmp.
        if(null==mediaInfo
                ||TextUtils.isEmpty(mediaInfo.v_codec_name)
                ||!(mediaInfo.v_codec_name.equals("png")||mediaInfo.v_codec_name.equals("mjpeg")
                        ||mediaInfo.v_codec_name.equals("gif")||mediaInfo.v_codec_name.equals("bmp")))
        {
            MRLog.error(this, "invalid png/jpeg/jpg/bmp file");
            return -1;
        }
        
        final Entry mEntry =new Entry();
        mEntry.originalX=originalX;
        mEntry.originalY=originalY;
        mEntry.startTime=startTime;
        mEntry.endTime=endTime;
        mEntry.filePath=imagePath;
        mEntry.id=mEffectIndex++;
        mEffectList.add(mEntry);  
        return  mEntry.id;
    }
    
    /**
     * 增加动态水印
     * 
     * @param imagePath     水印图片路径
     * @param originalX     实时水印开始位置的原点X坐标
     * @param speedX        实时水印每秒在X轴方向的变化像素
     * @param originalY     实时水印开始位置的原点Y坐标
     * @param speedY        实时水印每秒在Y轴方向的变化像素
     * @param startTime     水印在何时插入  （秒为单位）
     * @param endTime       水印何时结束     (秒为单位)
     * @return              -1 表示水印添加失败
     *                      >=0 表示水印的id，可以根据id移出水印
     */
    public synchronized int addBarrage(String imagePath,int originalX,int speedX,int originalY,int speedY,double startTime,double endTime) {
       
        if(startTime<0||endTime<0||endTime<startTime||!FileUtils.checkPath(imagePath)||!FileUtils.isFilterImgSupport(imagePath))
        {
            MRLog.error(this, "invalid params");
            return -1;
        }
        MediaProbe mediaProbe=new MediaProbe(null);
        MediaInfo mediaInfo= mediaProbe.getMediaInfo(imagePath);
        mediaProbe.release();
        // Unlike addWaterMark, bmp is not in the accepted codec list here.
        if(null==mediaInfo
                ||TextUtils.isEmpty(mediaInfo.v_codec_name)
                ||!(mediaInfo.v_codec_name.equals("png")||mediaInfo.v_codec_name.equals("mjpeg")
                        ||mediaInfo.v_codec_name.equals("gif")))
        {
            MRLog.error(this, "invalid png/jpeg/jpg/bmp file");
            return -1;
        }
        
        final BarrageEntry  mEntry=new  BarrageEntry();
        mEntry.originalX=originalX;
        mEntry.originalY=originalY;
        mEntry.startTime=startTime;
        mEntry.endTime=endTime;
        mEntry.filePath=imagePath;
        // A negative speed moves the image left or up, because it is multiplied by elapsed time
        // and added to the start point.
        mEntry.speedX=speedX;
        mEntry.speedY=speedY;
        mEntry.id=mEffectIndex++;
        mEffectList.add(mEntry); 
        return  mEntry.id;
    }
    
    public boolean isWaterMarkAndFilterIsNull(){
        // Counts only watermark and barrage entries and types 0 to 17; GIF frames, background
        // music and the custom colour filter are ignored.
        return (null==mEffectList||0==mEffectList.size())&&(mFilterType<=-1||mFilterType>17);
    }
    public boolean isFilterIsNull(){
        // Any type outside 0 to 17 is treated as no filter.
        return mFilterType<=-1||mFilterType>17;
    }
    /**
     * 根据水印ID移除水印
     * 
     * @param id   需要移除水印对应的ID
     * @return     true 表示移除水印成功 
     */
    public synchronized boolean removeWaterMark(int id) {
        // Matches the exact class Entry, so a barrage with the same id is never removed here; the
        // scan runs from the end of the list.
        if(null!=mEffectList&&mEffectList.size()>0&&id>=0)
        {
            Object obj=null;
            for(int i=mEffectList.size()-1;i>=0;i--)
            {
                obj=mEffectList.get(i);
                if(obj.getClass().equals(Entry.class))
                {
                    Entry entry=(Entry)obj;
                    if(id==entry.id)
                    {
                        mEffectList.remove(obj);
                        return true;
                    }
                    
                }
            }
        }
        return false;
    }

    
    
    /**
     * Same backward scan as removeWaterMark, limited to BarrageEntry.
     */
    public synchronized boolean removeBarrage(int id) {
        if(null!=mEffectList&&mEffectList.size()>0&&id>=0)
        {
            Object obj=null;
            for(int i=mEffectList.size()-1;i>=0;i--)
            {
                obj=mEffectList.get(i);
                if(obj.getClass().equals(BarrageEntry.class))
                {
                    BarrageEntry  entry=(BarrageEntry)obj;
                    if(id==entry.id)
                    {
                        mEffectList.remove(obj);
                        return true;
                    }
                    
                }
            }

        }
        return false;
    }
    
    public synchronized boolean removeGifWaterWork(int id) {
        // Counts removals, because one GIF id spans several image entries.
        int removeItem=0;
        if(null!=mGifEntryList&&mGifEntryList.size()>0&&id>=0)
        {
            int size=mGifEntryList.size();
            // Walking backwards keeps the indices still to be visited valid as entries are
            // removed.
            for(int i=size-1;i>=0;i--)
            {
                GifEntry entry=mGifEntryList.get(i);
                if(id==entry.id)
                {
                    mGifEntryList.remove(i);
                    ++removeItem;
                }
            }
        }
        return removeItem>0;
    }
    

    public synchronized boolean removeBackgroundMusic(int id) {
        // Only the track list is touched; the single-track settings and any merged path stay.
        if(null!=mBackgroundMusictList&&mBackgroundMusictList.size()>0&&id>=0)
        {
            Object obj=null;
            for(int i=mBackgroundMusictList.size()-1;i>=0;i--)
            {
                obj=mBackgroundMusictList.get(i);
                if(obj.getClass().equals(BackgroundMusicEntry.class))
                {
                    Entry entry=(Entry)obj;
                    if(id==entry.id)
                    {
                        mBackgroundMusictList.remove(obj);
                        return true;
                    }
                    
                }
            }
        }
        return false;
    }
    
    /**
     * 移除所有水印
     */
    public synchronized void removeAllWaterMarks() {
        // Barrages stay in the list, because the class must equal Entry exactly.
        if(null!=mEffectList)
        { 
            Object obj=null;
            for(int i=mEffectList.size()-1;i>=0;i--)
            {
                obj=mEffectList.get(i);
                if(obj.getClass().equals(Entry.class))
                { 
                    mEffectList.remove(obj);
                }
            }
        }
    }

    
    public synchronized void removeAllBarrage() {
        if(null!=mEffectList)
        { 
            Object obj=null;
            int k=0;
            for(int i=mEffectList.size()-1;i>=0;i--)
            {
                obj=mEffectList.get(i);
                if(obj.getClass().equals(BarrageEntry.class))
                { 
                    ++k;
                    mEffectList.remove(obj);
                }
            }
        }
    }
    public synchronized void removeAllGifWaterMarks() {
        // Clears images outside the emitted slice too.
        if(null!=mGifEntryList)
        { 
            mGifEntryList.clear();
        }
    }

    public synchronized void removeAllBackgroundMusic() {
        if(null!=mBackgroundMusictList)
        { 
            // Clears the single-track state first. This also drops a merged path left by an
            // earlier multi-track build, before the tracks themselves go.
            removeBackgroundMusic();
            
            Object obj=null;
            for(int i=mBackgroundMusictList.size()-1;i>=0;i--)
            {
                obj=mBackgroundMusictList.get(i);
                if(obj.getClass().equals(BackgroundMusicEntry.class))
                {  
                    mBackgroundMusictList.remove(obj);
                }
            }
        }
    }
    
    public   synchronized  String getFFPlayFilterCmd(){
        // Builds with audio assumed present and the preview MV form.
        String cmd=getFilterCmd(true,false);
        if(null==cmd)
        {
            return null;
        }
        
        // The final step writes [outN]; with N as the last index, cutting there lets the graph end
        // on the default output. Example: a preset then a colour give [in]A[out1];[out1]B[out2];
        // and the cut leaves [in]A[out1];[out1]B.
        String strAdd="[out" + mCmdIndex + "];";
        int index= cmd.lastIndexOf(strAdd);
        if(-1!=index)
        {
            cmd=cmd.substring(0,index);  
        } 
        return cmd;
    }

    public String getmCmdOutput_Head() {
        // Returns what the latest getFilterCmd or getFilterHeadCmd left; it does not rebuild.
        return mCmdExport_Head.toString();
    }
    
    public synchronized String getmCmdOutput_Middle(boolean isVideoHasAudio,boolean isCmdForExprort) {
        // Rebuilds first, so the export chain reflects current state.
        getFilterCmd(isVideoHasAudio,isCmdForExprort);
        
        String cmd=mCmdExport_Middle.toString();
        // Null means no step added anything to the export chain.
        if(TextUtils.isEmpty(cmd))
        {
            return null;
        }
        
        String strAdd=",";
        // Removes the comma after the last step, e.g. "A,B," becomes "A,B".
        int index= cmd.lastIndexOf(strAdd);
        if(-1!=index)
        {
            cmd=cmd.substring(0,index);  
        } 
        return cmd; 
    }
    
    public synchronized String getFilterCmd(boolean isVideoHasAudio,boolean isCmdForExprort){
        // Resets the label counter and all three builders, so each call reflects only current
        // state. Steps run in this order: scale, audio, MV, preset, colour, watermarks and
        // barrages, then GIF images; inputs reach the head in the same order.
        mCmdIndex=1;
        mCmd.delete(0, mCmd.length());
        mCmdExport_Head.delete(0, mCmdExport_Head.length());
        mCmdExport_Middle.delete(0, mCmdExport_Middle.length());
        
        if(mScaleHeight!=-1&&mScaleWidth!=-1)
        {
            mCmdExport_Middle.append( " scale="+ mScaleWidth+":"+mScaleHeight+",");
            mCmd.append( " scale="+ mScaleWidth+":"+mScaleHeight+",");
        }
        
        
        // Only the slice starting at image 0 carries audio, MV, filters and watermarks; later
        // slices hold GIF images only.
        if(mGifWaterMarkLoopStartIndex==0)
        {
            // 音频处理
            // Multi-track music brings its own input and mix below, so the single track is skipped.
            if(!TextUtils.isEmpty(mBackgroundMusicFilePath)&&!TextUtils.isEmpty(mBackgroundMusicCmd)
                    &&(null==mBackgroundMusictList||0==mBackgroundMusictList.size())){
                // With video audio, the music is mixed in. Without it, only the music input is
                // listed and no audio filter is added.
                if(isVideoHasAudio){
                    _addBackgroundMusic();
                }
                else {
                    mCmdExport_Head.append("-i \""+mBackgroundMusicFilePath+"\" ");
                }
            } 
            // Runs on every build and decodes, pads and merges the tracks again each time.
            _addMultBackgroundMusic(isVideoHasAudio);
            
            // MV处理
            if(!TextUtils.isEmpty(mMVPath)&&!TextUtils.isEmpty(mMVPath)){
                // The export form reads the MV as a numbered input, and the stream it blends with
                // depends on whether a single-track music input precedes it. The preview form
                // loads the MV through a movie source.
                if(isCmdForExprort){
                    if(!TextUtils.isEmpty(mBackgroundMusicFilePath)&&!TextUtils.isEmpty(mBackgroundMusicCmd)){
                        _addExportMVCmd(true);
                    } 
                    else {
                        _addExportMVCmd(false);
                    } 
                }
                else {
                    _addFFPlayMVCmd();
                }
            }
             
            _addVideoFilter(mFilterType);
            _addColorFilter();
            // 水印和弹幕
            for(int i=0,j=mEffectList.size();i<j;i++){
                final Object obj=mEffectList.get(i);
                if(obj.getClass().equals(Entry.class))
                {
                    Entry entryTmp=(Entry)obj; 
                    _addWaterMark(entryTmp.filePath,entryTmp.originalX,0, entryTmp.originalY,0,entryTmp.startTime, entryTmp.endTime,false);
                }
                else if(obj.getClass().equals(BarrageEntry.class))
                {
                    BarrageEntry  entryTmp=(BarrageEntry)obj; 
                    _addWaterMark(entryTmp.filePath,entryTmp.originalX,entryTmp.speedX,entryTmp.originalY,entryTmp.speedY,entryTmp.startTime, entryTmp.endTime ,true);
                } 
                else if(obj.getClass().equals(GifEntry.class))
                {
                    // GIF 水印在下面的循环中处理
                } 
            }
        }
        
        
        // Needs mGifWaterMarkLoopEndIndex to be at most the list size, or get throws
        // IndexOutOfBoundsException.
        for(int i=mGifWaterMarkLoopStartIndex;i<mGifWaterMarkLoopEndIndex;i++){
            GifEntry entryTmp =mGifEntryList.get(i); 
            _addGif(entryTmp.filePath,entryTmp.originalX,entryTmp.originalY,entryTmp.intervalTimeList);
        }
        return mCmd.toString();
    }
    
    public synchronized String getFilterHeadCmd(){
        // Lists inputs only: the music path, each watermark or barrage, then the images of the
        // current GIF slice. It clears mCmd and resets the counter but keeps mCmdExport_Middle
        // from the last build.
        mCmdIndex=1;
        mCmd.delete(0, mCmd.length());
        mCmdExport_Head.delete(0, mCmdExport_Head.length());
        if(!TextUtils.isEmpty(mBackgroundMusicFilePath)){  
            mCmdExport_Head.append("-i \""+mBackgroundMusicFilePath+"\" ");
        } 
        for(int i=0,m=mEffectList.size();i<m;++i){
            Entry entry=mEffectList.get(i);
            // gif 水印 
            if("gif".equalsIgnoreCase(FileUtils.getPathExtension(entry.filePath))){
                // GIF watermark inputs get -ignore_loop 0 here, the same as in _addWaterMark.
                mCmdExport_Head.append("-ignore_loop 0 -i \""+entry.filePath+"\" ");
            } 
            else {
                mCmdExport_Head.append("-i \""+entry.filePath+"\" ");
            } 
        }
        
        for(int i=mGifWaterMarkLoopStartIndex;i<mGifWaterMarkLoopEndIndex;i++){
            GifEntry entryTmp =mGifEntryList.get(i); 
            mCmdExport_Head.append("-i \""+entryTmp.filePath+"\" ");
        }
        return mCmdExport_Head.toString();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    /**
     * Maps the type to its preset text and appends one step to both chains; a type with no case
     * adds nothing.
     */
    private void _addVideoFilter(int type){
        final String mOutStart="[out"+mCmdIndex+"]";
        final String mOutEnd="[out"+(mCmdIndex+1)+"];"; 
        final String mOutInEnd="[out"+mCmdIndex+"];";
        String filterCmd="";
        switch (type) {
            case VIDEO_FILTER_WHITENING:
                // A previous instance is released before being replaced, so at most one is held.
                if(m_gpufilter!=null)
                {
                    m_gpufilter.Release();
                }

                m_gpufilter = new LibGpuFilter(mContext);
                filterCmd=CMD_FILTER_WHITENING;
            break;
            case VIDEO_FILTER_BLUE:  
                filterCmd=CMD_FILTER_BLUE;
            break;
            case VIDEO_FILTER_RETRO:
                filterCmd=CMD_FILTER_RETRO;
            break; 
            case VIDEO_FILTER_GOTHIC:
                filterCmd=CMD_FILTER_GOTHIC;
            break; 
            case VIDEO_FILTER_SHARPENING:
                filterCmd=CMD_FILTER_SHARPENING;
            break; 
            case VIDEO_FILTER_ELEGANT:
                filterCmd=CMD_FILTER_ELEGANT;
            break; 
            case VIDEO_FILTER_RED_WINE:
                filterCmd=CMD_FILTER_RED_WINE;
            break; 
            case VIDEO_FILTER_DREAM:
                filterCmd=CMD_FILTER_DREAM;
            break; 
            case VIDEO_FILTER_NING: 
                filterCmd=CMD_FILTER_NING;
            break; 
            case VIDEO_FILTER_ROMANTIC:
                filterCmd=CMD_FILTER_ROMANTIC;
            break; 
            case VIDEO_FILTER_HALO:
                filterCmd=CMD_FILTER_HALO;
            break; 
            case VIDEO_FILTER_BLACKWHITE: 
                filterCmd=CMD_FILTER_BLACKWHITE;
            break; 
            case VIDEO_FILTER_NIGHT: 
                filterCmd=CMD_FILTER_NIGHT;
            break;
            case VIDEO_FILTER_SKIN_RETOUCH: {
                filterCmd=CMD_FILTER_SKIN_RETOUCH;
            }
            break;
            case VIDEO_FILTER_BEAUTY: 
            filterCmd=CMD_FILTER_BEAUTY;
            break;
            case VIDEO_FILTER_BEAUTY2: 
                filterCmd=CMD_FILTER_BEAUTY2;
                break;
            case VIDEO_FILTER_JAPANESE: 
                filterCmd=CMD_FILTER_JAPANESE;
            break;
            case VIDEO_FILTER_NOON_TEA:
                filterCmd=CMD_FILTER_NOON_TEA;
            break;

            default:
            break; 
        }
        
        if(!TextUtils.isEmpty(filterCmd)){
            // While mCmd has no [in] yet, the step reads [in] and writes [outN] without advancing.
            // After that, each step reads [outN], writes [outN+1] and advances.
            if(-1==mCmd.indexOf(STR_IN)&&!mCmd.equals("")){ 
                mCmd.append(STR_IN+filterCmd+mOutInEnd);
            } 
            else  {
                mCmd.append(mOutStart+filterCmd+mOutEnd);
                ++mCmdIndex;
            }
            // Export steps are plain filters joined by commas, without labels.
            mCmdExport_Middle.append(filterCmd+",");
        }
    }
    
    /**
     * Runs after _addVideoFilter under the same labelling rule, so a custom colour is applied on
     * top of any preset.
     */
    private void _addColorFilter(){ 
        final String mOutStart="[out"+mCmdIndex+"]";
        final String mOutEnd="[out"+(mCmdIndex+1)+"];";
        final String mOutInEnd="[out"+mCmdIndex+"];";
        if(!TextUtils.isEmpty(mColorFilterCmd)){
            if(-1==mCmd.indexOf(STR_IN)&&!mCmd.equals("")){ 
                mCmd.append(STR_IN+mColorFilterCmd+mOutInEnd);
            } 
            else {
                mCmd.append(mOutStart+mColorFilterCmd+mOutEnd);
                ++mCmdIndex;
            }
            mCmdExport_Middle.append(mColorFilterCmd+",");
        }
    } 
    
    /**
     * Emits a movie source for the image plus an overlay. A static overlay sits at the given
     * point; a moving one follows x = originalX + speedX*(t - startTime) from startTime on and is
     * NAN before. For example, originalX 100, speedX 50 and start 2 put it at x = 200 when t = 4.
     */
    private void _addWaterMark(String imagePath,int originalX,int speedX,int originalY,int speedY, double startTime,
            double endTime ,boolean isMoving)
    {
        final String mOutStart="[out"+mCmdIndex+"]";
        final String mOutEnd="[out"+(mCmdIndex+1)+"];";
        final String mOutInEnd="[out"+mCmdIndex+"];";

        if(-1==mCmd.indexOf(STR_IN)&&!mCmd.equals(""))
        { 
            if(!isMoving)
            {
                // The commas inside between() are written as \, so the filter parser does not read
                // them as chain separators.
                mCmd.append("movie="+imagePath+" [watermark];"
                        + "[in][watermark] overlay="+originalX+":"+originalY+":enable=between(t\\,"
                        +startTime+"\\,"+endTime+")"+mOutInEnd);
            }
            else 
            {
                mCmd.append("movie="+imagePath+" [watermark];"
                        + "[in][watermark] overlay=x='if(gte(t,"+startTime
                        +"),((t-"+startTime+")*"+speedX+")+"+originalX+",NAN)':y='if(gte(t,"
                        +startTime+"),((t-"+startTime+")*"+speedY+")+"+originalY
                        +",NAN)':enable=between(t\\,"+startTime+"\\,"+endTime+")"+mOutInEnd);
            }
           
        } 
        else  {
               if(!isMoving)
               {
                   mCmd.append("movie="+imagePath+" [watermark];"
                        +mOutStart+"[watermark] overlay="+originalX+":"+originalY
                        + ":enable=between(t\\,"+startTime+"\\,"+endTime+")"+mOutEnd);
               }
               else 
               {
                    mCmd.append("movie="+imagePath+" [watermark];"
                            +mOutStart+"[watermark] overlay=x='if(gte(t,"+startTime+"),((t-"+startTime+")*"+speedX+")+"+originalX+""
                            + ",NAN)':y='if(gte(t,"+startTime+"),((t-"+startTime+")*"+speedY+")+"+originalY+","
                                    + "NAN)':enable=between(t\\,"+startTime+"\\,"+endTime+")"+mOutEnd);
               }
            // Advances only in this branch; the [in] branch writes [outN] and keeps N.
            ++mCmdIndex;
        }

        if("gif".equalsIgnoreCase(FileUtils.getPathExtension(imagePath))){
            mCmdExport_Head.append("-ignore_loop 0 -i \"" + imagePath + "\" ");
        }
        else {
            mCmdExport_Head.append("-i \"" + imagePath + "\" ");
        }
        // The export overlay carries no movie source; its image is the -i entry just added to the
        // head.
        if(!isMoving){
            mCmdExport_Middle.append("overlay="+originalX+":"+originalY+":enable=between(t\\,"
                    +startTime+"\\,"+endTime+"),");
        }
        else { 
            mCmdExport_Middle.append("overlay=x='if(gte(t,"+startTime+"),((t-"+startTime+")*"+speedX+")+"+originalX+""
                            + ",NAN)':y='if(gte(t,"+startTime+"),((t-"+startTime+")*"+speedY+")+"+originalY+","
                                    + "NAN)':enable=between(t\\,"+startTime+"\\,"+endTime+"),");
        }
    }
    
    /**
     * Skips images with no windows. Otherwise it emits one overlay whose enable adds up the
     * between() terms, so the image shows in any of its windows.
     */
    private void _addGif(String imagePath,int originalX,int originalY,ArrayList<Time>   timeList)
    {
        if(null==timeList||0==timeList.size())
        {
            return ;
        }
    
        final String mOutStart="[out"+mCmdIndex+"]";
        final String mOutEnd="[out"+(mCmdIndex+1)+"];";
        final String mOutInEnd="[out"+mCmdIndex+"];"; 
         
        StringBuilder timeBetween=new StringBuilder(); 
        // For example, windows 2.0 to 2.099 and 2.3 to 2.399 give
        // :enable=between(t\,2.0\,2.099)+between(t\,2.3\,2.399).
        for(int j=0;j<timeList.size();j++){
            if(j==0){
                timeBetween.append(":enable=between(t\\,"+timeList.get(j).startTime+"\\,"+timeList.get(j).endTime+")");
            }
            else {
                timeBetween.append("+between(t\\,"+timeList.get(j).startTime+"\\,"+timeList.get(j).endTime+")");
            } 
        }
        if(-1==mCmd.indexOf(STR_IN)&&!mCmd.equals("")){ 
            mCmd.append("movie="+imagePath+" [watermark];"
                    + "[in][watermark] overlay="+originalX+":"+originalY+timeBetween+mOutInEnd);
        } 
        else  {
            mCmd.append("movie="+imagePath+" [watermark];"
                    + mOutStart+"[watermark] overlay="+originalX+":"+originalY+timeBetween+mOutEnd);
            ++mCmdIndex;
        }
        // Each GIF image becomes its own input, so a GIF of n images adds n -i entries.
        mCmdExport_Head.append("-i \""+imagePath+"\" ");
        mCmdExport_Middle.append("overlay="+originalX+":"+originalY+timeBetween+",");
    }
   
    /**
     * 添加导出用的MV命令
     */
    private void _addExportMVCmd(boolean hasMusic){ 
        // The MV input follows any music input in the head.
        mCmdExport_Head.append("-i \""+mMVPath+"\" "); 
        // hasMusic picks which numbered video stream is blended with [0:v]: stream 2 when
        // single-track music was added, stream 1 otherwise.
        if(hasMusic){
            mMVCmd="[0:v]format=rgba,setsar=sar=1/1[mv];[2:v]format=rgba,setsar=sar=1/1[in];[mv][in] blend=all_mode=addition:all_opacity=1,format=rgba";
        }
        else {
            mMVCmd="[0:v]format=rgba,setsar=sar=1/1[mv];[1:v]format=rgba,setsar=sar=1/1[in];[mv][in] blend=all_mode=addition:all_opacity=1,format=rgba";
        }
        // Overwrites the provisional text from setMV or a previous build.
        mCmdExport_Middle.append(mMVCmd+",");
    }
    /**
     * 添加ffplay预览用的MV命令
     */
    private void _addFFPlayMVCmd(){
        if(TextUtils.isEmpty(mMVPath)) { 
            return ; 
        } 
        
        final String mOutStart="[out"+mCmdIndex+"]";
        final String mOutEnd="[out"+(mCmdIndex+1)+"];";
        final String mOutInEnd="[out"+mCmdIndex+"];";
        
        // The preview form loads the MV through a movie source, so it needs no -i entry.
        mMVCmd= "format=rgba,setsar=sar=1/1[video]"
                 +";movie="+mMVPath+",format=rgba,setsar=sar=1/1 [watermark]"
                 + ";[video][watermark]"
                 + " blend=all_mode=addition:all_opacity=1,format=rgba "; 

        if(-1==mCmd.indexOf(STR_IN)&&!mCmd.equals("")){ 
            mCmd.append(STR_IN+mMVCmd+mOutInEnd);
        } 
        else  {
            mCmd.append(mOutStart+mMVCmd+mOutEnd);
            ++mCmdIndex;
        }
        // Appended without a trailing comma, unlike the other export steps.
        mCmdExport_Middle.append(mMVCmd);  
    }

        
    /**
     * Adds the music input and rebuilds the mix. Video channels are scaled by mVideoVolume times
     * 1.5 and music by mMusicVolume, amix runs to the longer input, and two pan steps sum the
     * result to stereo. Example: video 0.8 and music 0.5 print as 1.200000 and 0.500000.
     */
    private void _addBackgroundMusic()
    {
        final float Times=VIDEO_VOLUME_TIMES;
        mCmdExport_Head.append("-i \""+mBackgroundMusicFilePath+"\" ");
        mBackgroundMusicCmd=String.format(Locale.US,
                "[0:a] pan=stereo|c0=%f*c0|c1=%f*c1 [a1], [1:a] pan=stereo|c0=%f*c0|c1=%f*c1 [a2],[a1][a2]amix="
                         + "duration=longest,"
                         + "pan=stereo|c0=c0+c1|c1=c2+c3 ,"
                         + "pan=stereo|c0=c0+c1|c1=c0+c1[a]"   
                ,mVideoVolume*Times,mVideoVolume*Times,mMusicVolume,mMusicVolume);
        mCmdExport_Middle.append(mBackgroundMusicCmd+",");
    }
    /**
     * 多音频混合
     */
    private void _addMultBackgroundMusic(boolean isVideoHasAudio)
    {
        // On each build it clears the scratch directory, decodes non-wav tracks to wav and pads
        // late-starting tracks with silence. It then merges all tracks with their volumes into one
        // wav and mixes that file with the video audio.
        if(null!=mBackgroundMusictList&&mBackgroundMusictList.size()>0)
        { 
            
            mIsBackgroundMusicLoop=false;    //多音乐模式下 ： 循环模式是不支持的
            // Deleting first removes the files of an earlier build, so each build starts from an
            // empty directory.
            FileUtils.deleteDir(BACKGROUND_MUSIC_TEMP_PATH);
            FileUtils.createDir(BACKGROUND_MUSIC_TEMP_PATH);

            
            int musicNum=mBackgroundMusictList.size();  
            ArrayList<String> mergeAudioPathArray=new ArrayList<String>();
            ArrayList<Float>  mergeVolumeArray=new ArrayList<Float>();
            VideoUtils videoUtils=new VideoUtils(null,mContext);
            for(int i=0;i<musicNum;i++){
                BackgroundMusicEntry entry=mBackgroundMusictList.get(i);
                String backgroundMusicPath=entry.filePath;
                //如果音频文件不是wav格式  先做一次解码
                if(!"wav".equalsIgnoreCase(FileUtils.getPathExtension(backgroundMusicPath))){
                    VideoTranscode _videoTranscode=new VideoTranscode(null);
                    _videoTranscode.setPath(backgroundMusicPath,  
                            BACKGROUND_MUSIC_TEMP_PATH+"backGroundMusicTrans"+i+".wav");
                    _videoTranscode.audioExtract(); 
                    backgroundMusicPath=BACKGROUND_MUSIC_TEMP_PATH+"backGroundMusicTrans"+i+".wav";
                }
                // Silence is built from muted copies of the track itself: times full-length copies
                // plus a muted clip of the first restDuration seconds. Example: startTime 25 with
                // a 10 s track gives times 2 and rest 5, so 25 s of silence precede the track.
                if(entry.startTime>0){ 
                    double backgroundMusic_Duration=getAudioDuration(backgroundMusicPath);
                    int times=(int)(entry.startTime/backgroundMusic_Duration);
                    double restDuration=entry.startTime%backgroundMusic_Duration;

                    VideoTranscode videoTranscode=new VideoTranscode(null);
                    ArrayList<String> concatAudioPathArray=new ArrayList<String>();
                    for(int k=0;k<times;k++){
                        String emptyAudioFile= BACKGROUND_MUSIC_TEMP_PATH+"emptyAudioFile"+k+".wav";
                        videoTranscode.setPath(backgroundMusicPath,emptyAudioFile);
                        videoTranscode.setVolume(0.0f);
                        videoTranscode.adjustVolume(); 
                        concatAudioPathArray.add(emptyAudioFile);
                    }

                    String emptyAudioFile= BACKGROUND_MUSIC_TEMP_PATH+"emptyRestAudioFile"+i+".wav";
                    videoTranscode.setPath(backgroundMusicPath,emptyAudioFile);
                    videoTranscode.setMediaTime(0, restDuration);
                    videoTranscode.setVolume(0.0f);
                    videoTranscode.adjustVolume();

                    concatAudioPathArray.add(emptyAudioFile);
                    // The track goes last, after the silent pieces, so it begins exactly at
                    // startTime.
                    concatAudioPathArray.add(backgroundMusicPath);

                    String emptyAudioConcatFile= BACKGROUND_MUSIC_TEMP_PATH+"emptyRestAudioConcatFile"+i+".wav";
                    videoUtils.concatAudios(concatAudioPathArray, emptyAudioConcatFile);
                    mergeAudioPathArray.add(emptyAudioConcatFile);
                }
                else {
                    mergeAudioPathArray.add(backgroundMusicPath);
                }
                // The volume is applied inside mergeAudio, which is why the mix below writes 1.0
                // for the music.
                mergeVolumeArray.add(entry.voiceVolume); 
            } 
            String merge_BackgroundMusic_File=BACKGROUND_MUSIC_TEMP_PATH+"mergeAudioTmep.wav";
            videoUtils.mergeAudio(mergeAudioPathArray, mergeVolumeArray, merge_BackgroundMusic_File);

            // The merged file replaces the single-track path, so getFilterHeadCmd and later builds
            // use it; the single-track branch of getFilterCmd stays out while tracks are listed.
            mBackgroundMusicFilePath=merge_BackgroundMusic_File;
            mCmdExport_Head.append("-i \""+mBackgroundMusicFilePath+"\" ");
            final float Times=VIDEO_VOLUME_TIMES;

            mBackgroundMusicCmd=String.format(Locale.US,
                    "[0:a] pan=stereo|c0=%f*c0|c1=%f*c1 [a1], [1:a] pan=stereo|c0=%f*c0|c1=%f*c1 [a2],[a1][a2]amix="
                            + "duration=longest,"
                            + "pan=stereo|c0=c0+c1|c1=c2+c3 ,"
                            + "pan=stereo|c0=c0+c1|c1=c0+c1[a]"   
                    ,mVideoVolume*Times,mVideoVolume*Times,1.0f,1.0f);
            // A video without audio takes the merged music as it is, with no mix.
            if(isVideoHasAudio){
                mCmdExport_Middle.append(mBackgroundMusicCmd+",");
            }
        } 
    }
 

    /**
     * Looks only at watermarks and barrages with a .gif extension; images in mGifEntryList are not
     * counted.
     */
    public boolean hasGifWaterMark()
    {
        if(null!= mEffectList&&mEffectList.size()>0)
        {
            final int size=mEffectList.size();
            for(int i=0;i<size;i++)
            {
                if("gif".equalsIgnoreCase(FileUtils.getPathExtension(mEffectList.get(i).filePath)))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean isOnlySetVideoVolume() {
        return mIsOnlySetVideoVolume;
    }
    
    protected  double getAudioDuration(String audio_Path){
                    // Returns 0.0 when probing yields no info; the probe is released either way.
                    MediaProbe  mediaProbe=new MediaProbe(null);
                    MediaInfo mediaInfo=mediaProbe.getMediaInfo(audio_Path);
                    mediaProbe.release(); 
                    if(null!=mediaInfo)
                    {
                        return mediaInfo.audio_duration;
                    }
        return 0.0f;
    }

    public int getGifEntryListSize() {
        // Counts image entries, not GIFs: one GIF of n images adds n.
        return mGifEntryList.size();
    }
}
