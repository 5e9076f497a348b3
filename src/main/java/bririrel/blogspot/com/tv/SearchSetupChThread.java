/*
 * Searches a list of setup channels by name on a background thread and reports through the
 * caller's Handler. run looks from position onward for a case-insensitive exact name match, and
 * otherwise for a name whose lowercase form starts with the term. The index found is left in the
 * public position field, or -1 when the prefix pass reaches the end. Both paths pause 50 ms before
 * marking the state done and sending MESSAGE_COMPLETE, unless StopThread was called.
 */
package bririrel.blogspot.com.tv;

import android.os.Handler;

import java.util.ArrayList;

public class SearchSetupChThread extends Thread {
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
	private ArrayList<SetupChannel> mDatarow;

	public SearchSetupChThread(Handler HandlerOfCaller, String SearchTerm,
			ArrayList<SetupChannel> objValue) {
		this.HandlerOfCaller = HandlerOfCaller;
		mDatarow = objValue;
		mSearchTerm = SearchTerm;
		position = 0;

	}

	@Override
	public void run() {
		// A previous miss leaves position at -1, so a new run restarts at 0.
		if (position == -1)
			position = 0;
		mblnStop = false;
		mbytStatus = STATE_RUNNING;
		int a = position;
		int max = mDatarow.size();
		for (  ; a < max && !mblnStop; a++) {
			if (mDatarow.get(a).name.equalsIgnoreCase(mSearchTerm)) {
				position=a;
				 try {
					// A 50 ms pause before reporting an exact match; an interrupt only prints the
					// trace and the result is still reported.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mbytStatus = STATE_DONE;
				if (!mblnStop)
				HandlerOfCaller.sendEmptyMessage(MESSAGE_COMPLETE);
				return;
			}
		}
		
		// no exact match: search again from the start position by prefix
		for (a = position; a < max && !mblnStop; a++) {
			if (mDatarow.get(a).name.toLowerCase().startsWith(mSearchTerm)) {
				position=a;
				break;
			}
		}
		// Example: with 8 channels and no prefix hit, a ends at 8, so position becomes -1 for the
		// caller.
		if (a == max)
			position = -1;
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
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
