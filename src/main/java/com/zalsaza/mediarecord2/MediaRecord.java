/*
 * Wraps one native recorder context per instance: the constructor creates it, every method passes
 * its handle to native code, and release destroys it. stop runs the native stop on a new thread
 * and reports the result to the handler as a Message, while stop2 and force_stop block the caller.
 */
package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MediaRecord extends MediaNative
{
	private long mr_handle = 0;
	private Handler mEventHandler = null;
	/**
	 * Only the latest stop thread is kept, and release waits only for that one.
	 */
	private Thread mStopThread = null;
	
	public MediaRecord(Handler handler) {
		super(handler);		
		mr_handle = media_recorder_create_ctx();
		mEventHandler = handler;
	}

	/**
	 * A stop still running finishes first. The context is destroyed before super.release() can
	 * detach the shared event handler.
	 */
	@Override
	public void release() {
		if (mStopThread != null) {
			try {
				mStopThread.join();
			} catch (InterruptedException e) {
				// join clears the interrupt flag when it throws; setting it again lets the caller
				// still see the interrupt.
				Thread.currentThread().interrupt();
			}
		}
		media_recorder_destroy_ctx(mr_handle);
		mr_handle = 0;
		super.release();
	}

	public Parameters getParameters() {
		Parameters params = new Parameters();
		media_recorder_get_params(mr_handle, params);
		return params;
	}

	public int setParameters(Parameters params) {
		return media_recorder_set_params(mr_handle, params);
	}

	public int start() {
		return media_recorder_start(mr_handle);
	}

	public int record_audio_data(AudioPacket pkt) {
		return media_recorder_receive_audio_data(mr_handle, pkt.data, pkt.size, pkt.pts);
	}
	
	/**
	 * Returns 0 once the thread starts; the native result arrives later as ret_code, with
	 * event_type 3001 when it is 0 and 3000 otherwise.
	 */
	public int stop(final int i_force) {
		mStopThread = new Thread(new Runnable() {
			public void run() {
				// Uses this call's i_force, so a later stop() call does not change it.
				int ret = media_recorder_stop(mr_handle, i_force);
				Message msg=new Message();
				Bundle b=msg.getData();
				int event_type = 0;
				if(ret == 0)
				{
					event_type = libffmpeg_event_media_record_stopped;
				}
				else
				{
					event_type = libffmpeg_event_media_record_error;
				}
				b.putInt("event_type", event_type); 
				b.putInt("ret_code", ret); 
				msg.setData(b); 
				// With no handler, the stop result is not delivered anywhere.
				if (mEventHandler != null)
		        	mEventHandler.sendMessage(msg);
			}
		});
		mStopThread.start();
		return 0;
	}

    public int stop2(int i_force) {
        return media_recorder_stop(mr_handle, i_force);
    }

	public int force_stop() {
		return media_recorder_stop(mr_handle, 1);
	}

	public int record_video_data(VideoPacket pkt) {
		return media_recorder_receive_video_data(mr_handle, pkt.data, pkt.size, pkt.pts);
	}

    public int record_video_data2(VideoPacket pkt) {
        return media_recorder_receive_video_data2(mr_handle, pkt.data, pkt.size, pkt.pts);
    }
}
