/*
 * Feeds list rows inflated from dialog_list_item, each showing a title and, when an image id array
 * is present, an icon. The row count follows the image array when it is set and the titles array
 * otherwise. Because getView indexes titles by position, titles must have at least as many entries
 * as the count.
 */
package com.valvatec.launcher.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevia.privacy.R;

public final class ImageTextAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private int[] imageResIds;
	private String[] titles;
	
	public ImageTextAdapter(Context context, String[] titles)
	{
		super();
		
		this.context = context;
		this.imageResIds = null;
		this.titles = titles;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public final int getCount()
	{
		// With no image array the count is titles.length, so a null titles array throws here.
		return (this.imageResIds != null ? this.imageResIds.length : this.titles.length);
	}

	@Override
	public final Object getItem(int position)
	{
		return null;
	}

	@Override
	public final long getItemId(int position)
	{
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		String title = this.titles[position];
		
		if (convertView == null)
		{
			// Only a null convertView is inflated, and recycled rows are reused. With no parent
			// passed, the root layout params from the XML are not applied.
			convertView = this.inflater.inflate(R.layout.dialog_list_item, null, false);
		}
		
		TextView tvTitle = (TextView)convertView.findViewById(R.id.tv_item_txt);
        ImageView imgIcon = (ImageView)convertView.findViewById(R.id.img_item_im);
        
		tvTitle.setText(title);
		
		if (this.imageResIds != null)
		{
			imgIcon.setImageResource(this.imageResIds[position]);
		}
        		
		return convertView;
	}
}
