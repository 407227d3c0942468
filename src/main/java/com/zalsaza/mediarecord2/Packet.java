/*
 * Plain holder of a byte buffer, its size and a pts.
 */
package com.zalsaza.mediarecord2;

public class Packet
{
	public byte[] data;
	public int size;
	public long pts;
}
