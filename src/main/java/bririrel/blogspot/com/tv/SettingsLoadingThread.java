/*
 * Loads settings on a background thread through the given Setupparc and reports the outcome to the
 * caller's Handler. The constructor flag picks the load method: LoadSettings alone, or Load with
 * the context. A false result is sent as MESSAGE_ERROR and a true one as MESSAGE_COMPLETE.
 * GetSetupparc returns the same object afterwards.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.os.Handler;

public class SettingsLoadingThread extends Thread {
	public final static byte STATE_NOT_STARTED = 0;
	public final static byte STATE_RUNNING = 1;
	public final static byte STATE_DONE = 2;

	public final static int MESSAGE_COMPLETE = 0;
	public final static int MESSAGE_PROGRESS = 2;
	public final static int MESSAGE_ERROR = 1;
	public final static int MESSAGE_CANCEL = 3;

	private boolean flg_load_locale;
	private Setupparc s;

	private Context mContext;
	public Handler HandlerOfCaller;

	private boolean mblnStop;
	private byte mbytStatus = STATE_NOT_STARTED;

	public SettingsLoadingThread(Handler HandlerOfCaller, Context cxt,
			Setupparc objValue, boolean LoadLocales) {
		this.HandlerOfCaller = HandlerOfCaller;
		s = objValue;
		flg_load_locale=LoadLocales;
		mContext = cxt;

	}

	public Setupparc GetSetupparc() {
		return s;
	}

	@Override
	public void run() {
		mblnStop = false;
		mbytStatus = STATE_RUNNING;
		
		// mblnStop is reused as the failure flag here, holding the inverse of the load result.
		if (!flg_load_locale)
			mblnStop = !s.LoadSettings();
		else mblnStop = !s.Load(mContext);

		mbytStatus = STATE_DONE;

		// The state is set to done before the message is sent, so a handler reading GetStatus sees
		// STATE_DONE.
		if (mblnStop)
			HandlerOfCaller.sendEmptyMessage(MESSAGE_ERROR);
		else
			HandlerOfCaller.sendEmptyMessage(MESSAGE_COMPLETE);
	}

	public void StopThread() {
		mblnStop = true;
	}

	public byte GetStatus() {
		return mbytStatus;
	}

}
