/*
 * Searches a list of programme items for a channel name on a background thread and reports through
 * the caller's Handler. run first looks from position onward for a case-insensitive exact match,
 * and otherwise for a name whose lowercase form starts with the term. The hit is left in the
 * public position field, or -1 when the prefix pass runs off the end. The caller reads position
 * after MESSAGE_COMPLETE, and StopThread suppresses that message.
 */
package bririrel.blogspot.com.tv;

import android.os.Handler;

import java.util.ArrayList;

public class SearchChThread extends Thread {
	public final static byte STATE_NOT_STARTED = 0;
	public final static byte STATE_RUNNING = 1;
	public final static byte STATE_DONE = 2;

	public final static int MESSAGE_COMPLETE = 145;
	public final static int MESSAGE_PROGRESS = 1452;
	public final static int MESSAGE_ERROR = 145;
	public final static int MESSAGE_CANCEL = 1323;

	public int position;
	public Handler HandlerOfCaller;

	private volatile boolean mblnStop;
	private byte mbytStatus = STATE_NOT_STARTED;

	private String mSearchTerm;
	private ArrayList<ProgramItem> mDatarow;

	public SearchChThread(Handler HandlerOfCaller, String SearchTerm,
			ArrayList<ProgramItem> objValue) {
		this.HandlerOfCaller = HandlerOfCaller;
		mDatarow = objValue;
		mSearchTerm = SearchTerm;
		position = 0;

	}

	@Override
	public void run() {
		// A previous miss leaves position at -1, so the next run restarts from index 0.
		if (position == -1)
			position = 0;
		mblnStop = false;
		mbytStatus = STATE_RUNNING;
		int a = position;
		int max = mDatarow.size();
		for (  ; a < max && !mblnStop; a++) {
			if (mDatarow.get(a).CHANNELNAME.equalsIgnoreCase(mSearchTerm)) {
				position=a;
				mbytStatus = STATE_DONE;
				// Once StopThread has been called, no message is sent, though position is already
				// updated.
				if (!mblnStop)
				HandlerOfCaller.sendEmptyMessage(MESSAGE_COMPLETE);
				return;
			}
		}
		
		// no exact match: search again from the start position by prefix
		for (a = position; a < max && !mblnStop; a++) {
			if (mDatarow.get(a).CHANNELNAME.toLowerCase().startsWith(mSearchTerm)) {
				position=a;
				break;
			}
		}
		// Example: with 5 items and no prefix hit, the loop ends with a == 5, so position becomes
		// -1.
		if (a == max)
			position = -1;
		mbytStatus = STATE_DONE;
		
		if (!mblnStop)
			HandlerOfCaller.sendEmptyMessage(MESSAGE_COMPLETE);
	}

	public void StopThread() {
		mblnStop = true;
	}

	public byte GetStatus() {
		return mbytStatus;
	}

	public void setCode(String code) {
		this.mSearchTerm=code;
	}

	public String getCode() {
		return mSearchTerm;
	}

}
