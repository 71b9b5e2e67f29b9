/*
 * Shows stored push messages, one row each, with channel icon, channel name, message body and a
 * formatted creation time. Each row's delete control removes every message of that row's channel
 * in two places. It removes them from the content provider, and from the list handed to the
 * constructor, which the adapter edits in place, before refreshing the rows.
 */
package com.app.fallguard.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fallguard.R;
import com.app.fallguard.contentprovider.PushMessageContentProvider;
import com.app.fallguard.model.ModelMessages;
import com.app.fallguard.util.UIHelpers;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PushBaseAdapter extends BaseAdapter {
	Context context;
	LayoutInflater layoutInflater;
	List<ModelMessages> pushMessages;

	public PushBaseAdapter(Context context, List<ModelMessages> pushMessages) {
		this.context = context;
		this.pushMessages = pushMessages;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return pushMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return pushMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Views are cached in the row tag, so a recycled row skips the `findViewById` lookups.
		MyPushHolder myPushHolder = null;
		if (convertView == null) {
			myPushHolder = new MyPushHolder();
			convertView = layoutInflater
					.inflate(R.layout.listitem_pushes, null);
			myPushHolder.iconChannel = (ImageView) convertView
					.findViewById(R.id.iconChannel);
			myPushHolder.textChannelName = (TextView) convertView
					.findViewById(R.id.textChannelName);
			myPushHolder.textMessageBody = (TextView) convertView
					.findViewById(R.id.textMessageBody);
			myPushHolder.txtTimeStamp = (TextView) convertView
					.findViewById(R.id.txtTimeStamp);
			myPushHolder.llDelete = (LinearLayout) convertView
					.findViewById(R.id.llDelete);
			convertView.setTag(myPushHolder);
		} else {
			myPushHolder = (MyPushHolder) convertView.getTag();
		}

		String url = pushMessages.get(position).getPreviwimg();
		// A recycled row gets the layout's icon back first, so a message with no image, or one
		// that fails to load, doesn't show an earlier message's.
		ImageLoader.getInstance().cancelDisplayTask(myPushHolder.iconChannel);
		myPushHolder.iconChannel.setImageResource(R.mipmap.ic_launcher);
		if (url != null && url.length() > 0) {
			ImageLoader.getInstance().displayImage(url,
					myPushHolder.iconChannel);
		}
		// String concatenation turns a null name or message into the visible text "null" instead
		// of throwing.
		myPushHolder.textChannelName.setText(""
				+ pushMessages.get(position).getChannelname());
		myPushHolder.textMessageBody.setText(""
				+ pushMessages.get(position).getMessage());
		// If the date cannot be parsed or formatted, the timestamp is left empty. The pattern
		// uses a 12-hour clock with an AM/PM marker.
		try {
			// `UIHelpers` turns the stored date string into a `Date`. The same concatenation makes
			// a null date arrive as "null", which then fails to parse and goes to the catch block.
			Date createdOn = UIHelpers.getDateFromUIString(""
					+ pushMessages.get(position).getCreatedDate());
			String formatedDate = new SimpleDateFormat(
					"dd MMM yyyy hh:mm:ss a").format(createdOn);
			myPushHolder.txtTimeStamp.setText(formatedDate);
		} catch (Exception e) {
			e.printStackTrace();
			myPushHolder.txtTimeStamp.setText("");
		}
		myPushHolder.llDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The provider delete removes every stored message for this channel name, so every
				// row of that channel leaves the in-memory list too.
				String channelName = pushMessages.get(position).getChannelname();
				context.getContentResolver().delete(
						PushMessageContentProvider.CONTENT_URI,
						"channel_name=?",
						new String[] { channelName });
				// The loop walks backwards so that removing an index does not skip the next
				// element. If indices 2 and 3 both match, a forward loop would remove 2, shift the
				// old 3 into slot 2, and then move on to check 3.
				for (int i = pushMessages.size() - 1; i >= 0; i--) {
					if (channelName.equals(pushMessages.get(i).getChannelname())) {
						pushMessages.remove(i);
					}
				}
				notifyDataSetChanged();
			}

		});
		return convertView;
	}

	public class MyPushHolder {
		ImageView iconChannel;
		TextView textChannelName;
		TextView textMessageBody;
		TextView txtTimeStamp;
		LinearLayout llDelete;
	}
}
