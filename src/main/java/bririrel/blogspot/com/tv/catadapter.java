/*
 * Binds a category list to rows inflated from cat_item. Each position is paired with the bitmap at
 * the same index in the separate bitmap list, so that list must be at least as long as the
 * categories. A row shows the icon, name and checked state. Clicking its radio button passes the
 * row position to the listener given through setOnClickBackButtonListener, which must be set
 * before any click.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class catadapter extends BaseAdapter {
	private ArrayList<Category> mCatList;
	private LayoutInflater layoutInflater;
	private ArrayList<Bitmap> p;
	private Context mContext;
	private OnClickBackButton onRButtonClick;
	
	public catadapter(Context mContext,ArrayList<Bitmap> p,ArrayList<Category> mCatList) {
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mCatList = mCatList;
		this.p=p;
		this.mContext=mContext;
	}

	@Override
	public int getCount() {
		return mCatList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the category's own id, not its position.
		return mCatList.get(position).id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater
					.inflate(R.layout.cat_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.imgcat);
			holder.title = ((TextView) convertView.findViewById(R.id.textView1));
			holder.check = ((CheckBox) convertView.findViewById(R.id.checkBox1));
			holder.sel = ((RadioButton) convertView.findViewById(R.id.radioButton1));
			// The click listener is attached only when a view is created and reads the tag at
			// click time. Because the tag is rewritten on every bind below, a recycled row reports
			// its current position.
			holder.sel.setTag(Integer.valueOf(position));
			final ViewHolder clickHolder = holder;
			holder.sel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					onRButtonClick.onClickBackButton(((Integer)clickHolder.sel.getTag()).intValue());
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Bitmap image = p.get(position);
		holder.icon.setImageBitmap(image);
		holder.title.setText(mCatList.get(position).name);
		holder.check.setChecked(mCatList.get(position).checked);
		holder.sel.setTag(Integer.valueOf(position));
		return convertView;
	}
	class ViewHolder
	{

		CheckBox check;
		TextView title;
		ImageView icon;
		RadioButton sel;
	}
	public void setOnClickBackButtonListener(OnClickBackButton onRButtonClick) {
		this.onRButtonClick = onRButtonClick;
	}
}
