/*
 * Adapts a list of channel maps to views for an adapter view. Each view shows the channel's PNG,
 * loaded through Universal Image Loader from the app data path, and its name with the stored
 * channel index in front when there is one. Views are recycled through a ViewHolder kept in the
 * view's tag. The position given to setSelectedItem gets a translucent blue background; callers
 * must redraw the views afterwards for the change to show.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ChannelAdapter extends BaseAdapter {
    private Context 		mContext;
    private DataHelper mDb;
    private List<Map<String, Object>> mChannels;
    private com.nostra13.universalimageloader.core.ImageLoader    	mLoader;
    /**
     * -1 matches no position, so nothing is highlighted until setSelectedItem is called.
     */
    private int mCurrent=-1;
    private String mPath;
    public ChannelAdapter(Context context,DataHelper db, List<Map<String, Object>> channels) {
    	mContext 		= context;
        mChannels 		= channels;
        mDb= db;
		// The loader is a shared singleton, set up here with memory and disk caching and corners
		// rounded to a radius of 20 px.
		mLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
		mLoader.init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(defaultOptions).build());
		mPath=Setupparc.GetPathToData(context);
    }
    
	@Override
	public int getCount() {
		return mChannels.size();
	}

	@Override
	public Object getItem(int position) {
		return mChannels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view already carries its holder in its tag; only a newly inflated view needs
        // the findViewById lookups.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = newView(mContext, parent);
            
            holder = new ViewHolder();
            holder.channelname = (TextView) convertView.findViewById(R.id.channelname);
            holder.imageChan =(ImageView) convertView.findViewById(R.id.ChannelImgV);
           
            convertView.setTag(holder);
        }
        bindView(position, holder);
        
        // The background is set on every bind because a recycled view keeps the colour from its
        // previous position.
        if (mCurrent==position) convertView.setBackgroundColor(Color.argb(180, 0, 0, 255));
        else convertView.setBackgroundColor(Color.TRANSPARENT);
        return convertView;
    }
    
    private View newView(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.channel_border, parent, false);
    }

    private void bindView(int position, ViewHolder viewHolder) {
        String channelid = (String) mChannels.get(position).get("channelid");
        String channelname = mChannels.get(position).get("channelname").toString();
    	String uri = "file://"+mPath+File.separator+channelname+".png";
        mLoader.displayImage(uri, viewHolder.imageChan);
		// For example, index 5 for the channel "News" shows "5. News"; when getindex returns
		// MAXNUMBERCHANNEL, the plain name is shown.
		int index=mDb.getindex(channelid);
		// MAXNUMBERCHANNEL means the channel has no index
		if (index!=DataHelper.MAXNUMBERCHANNEL) channelname=Integer.toString(index)+". "+channelname;
		viewHolder.channelname.setText(channelname);
        		
    }

    /**
     * Caches the two child views of one inflated row, so each view is looked up only once.
     */
    private static class ViewHolder {
        public TextView channelname;
        public ImageView imageChan;
    }

	/**
	 * Only stores the position; getView applies the highlight the next time views are drawn.
	 */
	public void setSelectedItem(int position) {
		mCurrent=position;
	}
}
