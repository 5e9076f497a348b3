/*
 * Loads the schedule for one date, copies up to count programs per channel into the caller's list,
 * and reports the outcome to the caller's Handler. The class starts no thread itself: run does its
 * work on whichever thread calls it, and moves the status from STATE_NOT_STARTED to STATE_RUNNING
 * to STATE_DONE. After each channel is copied, mAdd is run on the UI thread so the interface can
 * show the entries added so far. StopThread only sets a flag, and that flag decides whether the
 * final message is MESSAGE_CANCEL or MESSAGE_COMPLETE.
 */
package bririrel.blogspot.com.tv;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NowLoadThread
{

	/* load condition states */
	public static final byte STATE_NOT_STARTED = 0;
	public static final byte STATE_RUNNING = 1;
	public static final byte STATE_DONE = 2;

	/**
	 * Sent as Message.what values to HandlerOfCaller.
	 */
	public static final int MESSAGE_COMPLETE = 0;
	public static final int MESSAGE_ERROR = 1;
	public static final int MESSAGE_PROGRESS = 2;
	public static final int MESSAGE_CANCEL = 3;

	public Handler HandlerOfCaller;	
	private byte mbytStatus = STATE_NOT_STARTED;
	/**
	 * Volatile, so that a StopThread call made from another thread is seen by run.
	 */
	private volatile boolean mblnStop;
	private Activity mActivity;
	private Program program;
	private DataHelper mDb;
	public Runnable mAdd;
	/**
	 * The largest number of programs copied from each channel.
	 */
	public int count_prog;
	
	private ArrayList<ProgramItem> list;
	private Calendar calendar = Calendar.getInstance();
	
	public NowLoadThread(Activity activity, Date date, int count, ArrayList<ProgramItem> list, WorkData workdata, Handler handler, Runnable add)
	{
		calendar.setTime(date);
		HandlerOfCaller = handler;
		mAdd = add;
		mActivity = activity;
		this.list = list;
		count_prog = count;
		mDb = new DataHelper(mActivity.getBaseContext());
		program = new Program(mActivity, workdata);
	}
	
	public void run()
	{// Start of RUN
		mblnStop = false;
		mbytStatus = STATE_RUNNING;
		
		calendar.getTime();
		ArrayList<String> filenames = new ArrayList<String>();
		ArrayList<String> filesROOT = new ArrayList<String>();
		Date date = calendar.getTime();
		
		// A failed check ends the run with MESSAGE_ERROR and leaves the caller's list unchanged.
		if (!program.CheckProgram(date))
		{
			Message complete = new Message();
			complete.what = MESSAGE_ERROR;
			HandlerOfCaller.sendMessage(complete);

			mbytStatus = STATE_DONE;
			return;
		}
		
		// A failed load ends with a cancel or complete message, not an error.
		if (!program.LoadProgramFromFile(date))
		{
			mbytStatus = STATE_DONE;
			// Notify Caller that thread is finished
			if (mblnStop)
				HandlerOfCaller.sendEmptyMessage(MESSAGE_CANCEL);
			else
				HandlerOfCaller.sendEmptyMessage(MESSAGE_COMPLETE);
			
			return;
		}
		// Replaces the shared channel data with what was just loaded, before the finished programs
		// are removed.
		util.channelData.clear();
		util.channelData.addAll(program.channelData);
		util.addPrograms(program.programData);

		// удалить закончившиеся программы
		program.DelEndProg(date, mDb);
		
		// The channel at index i in channelData belongs to the program list at index i in
		// programData.
		for (int i = 0, d = program.programData.size(); i < d; i++)
		{
			// Takes the smaller of the limit and the channel's size; with count_prog 3 and two
			// programs, only two are copied.
			int count = count_prog;
			if (program.programData.get(i).size() < count_prog)
				count = program.programData.get(i).size();
			
			for (int j = 0; j < count; j++)
			{
				ProgramItem objects = new ProgramItem(
						(String) program.programData.get(i).get(j).get("programID"),
						(String) program.programData.get(i).get(j).get("programIMG"),
						(long) program.programData.get(i).get(j).get("programtime"),
						(String) program.programData.get(i).get(j).get("programname"),
						(String) program.channelData.get(i).get("channelname"),
						(String) program.channelData.get(i).get("channelid"),
						(long) program.programData.get(i).get(j).get("programENDtime"));
				list.add(objects);
			}
			
			if (mAdd != null)
			{
				synchronized (mAdd)
				{
					// runOnUiThread runs mAdd at once if this is the UI thread; otherwise it
					// queues mAdd on that thread.
					mActivity.runOnUiThread(mAdd);
				}
			}
		}
		 
		// Cancellation is only checked at the end; StopThread does not interrupt the loop.
		mbytStatus = STATE_DONE;

		// Notify Caller that thread is finished
		if (mblnStop)
			HandlerOfCaller.sendEmptyMessage(MESSAGE_CANCEL);
		else
			HandlerOfCaller.sendEmptyMessage(MESSAGE_COMPLETE);

	}// End of RUN

	// Used to cancel the thread
	public void StopThread()
	{
		this.mblnStop = true;
	}

	// Method to retrieve state of the thread
	public byte GetStatus()
	{
		return this.mbytStatus;
	}
}
