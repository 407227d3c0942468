package com.zalsaza.mediarecord2;

/**
 * 视频数据包
 */
public class VideoPacket extends Packet 
{


}
