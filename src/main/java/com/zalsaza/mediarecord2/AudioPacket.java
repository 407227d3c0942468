package com.zalsaza.mediarecord2;

/**
 * @ClassName: AudioPacket
 * @Description: 音频编码数据类
 */

public class AudioPacket extends Packet
{

}
