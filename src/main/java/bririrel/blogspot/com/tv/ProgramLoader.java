package bririrel.blogspot.com.tv;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Date;

/**
 * Loads the saved program of one day for the channel board, with the programs that ended before
 * the date and the unchecked categories removed. Result 0 carries the Program; 1 means there are
 * no settings, 2 that no file for the day could be read.
 */
public class ProgramLoader extends AsyncTaskLoader<AsyncResult<Program>> {
	private Date mDate;
	private WorkData mWorkData;

	public ProgramLoader(Context context, Date date, WorkData workdata) {
		super(context);
		mDate = date;
		mWorkData = workdata;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public AsyncResult<Program> loadInBackground() {
		if (mWorkData == null)
			return new AsyncResult<Program>(1, null);
		Program program = new Program(getContext(), mWorkData);
		if (!program.LoadProgramFromFile(mDate))
			return new AsyncResult<Program>(2, null);
		program.DelEndProg(mDate, new DataHelper(getContext()));
		return new AsyncResult<Program>(0, program);
	}
}
