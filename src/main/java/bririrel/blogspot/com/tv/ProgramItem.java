/*
 * Carries one program's id, image, name, channel, and start and end times in milliseconds as a
 * Parcelable, so it can be passed between Android components through a Bundle or Intent.
 * writeToParcel and the Parcel constructor move the seven fields in one fixed order.
 */
package bririrel.blogspot.com.tv;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgramItem implements Parcelable{
	
		private static final long serialVersionUID = 663585466779879096L;

		    public String PROGRAMID;
		    public String PROGRAMIMG;
		    public long PROGRAMTIME;
		    public String PROGRAMNAME;
		    public String CHANNELNAME;
		    public String CHANNELID;
			public long PROGRAMENDTIME;


	public ProgramItem(
				String programID,
				String programIMG,
				long programTIME,
				String programNAME,
			    String CHANNEL_NAME,
			    String CHANNEL_ID,
			    long PROGRAM_END_TIME
			){
			
			PROGRAMID=programID;
			PROGRAMIMG=programIMG;
			PROGRAMTIME=programTIME;
			PROGRAMNAME=programNAME;
		    CHANNELNAME=CHANNEL_NAME;
		    CHANNELID=CHANNEL_ID;
			PROGRAMENDTIME=PROGRAM_END_TIME;

		}

		
		  /**
		   * Used by the platform to rebuild instances; createFromParcel delegates to the Parcel
		   * constructor.
		   */
		  public static final Parcelable.Creator<ProgramItem> CREATOR
		            = new Parcelable.Creator<ProgramItem>() {
		        public ProgramItem createFromParcel(Parcel in) {
		            return new ProgramItem(in);
		        }

		        public ProgramItem[] newArray(int size) {
		            return new ProgramItem[size];
		        }
		    }; 

		    /**
		     * Reads must follow writeToParcel's order exactly (string, string, long, string,
		     * string, string, long); swapping two would assign values to the wrong fields.
		     */
		    public ProgramItem(Parcel p) {
		    PROGRAMID = p.readString();
		    PROGRAMIMG = p.readString();
		    PROGRAMTIME = p.readLong();
		    PROGRAMNAME = p.readString();
		    CHANNELNAME = p.readString();
		    CHANNELID = p.readString();
		    PROGRAMENDTIME = p.readLong();

		    }
		    
		    @Override
		    public int describeContents() {
		        // No file descriptors are written, so no content flags are reported.
		        return 0;
		    }
		    
		    @Override
		    public void writeToParcel(Parcel out, int flags) {
		    out.writeString(PROGRAMID);
		    out.writeString(PROGRAMIMG);
		    out.writeLong(PROGRAMTIME);
		    out.writeString(PROGRAMNAME);
		    out.writeString(CHANNELNAME);
		    out.writeString(CHANNELID);
		    out.writeLong(PROGRAMENDTIME);

		    }
			
		}
