/*
 * Shows channels as list rows in one of three modes chosen by `type`, and filters them by name. In
 * mode 0 a row tap flips the channel's checkmark. Mode 1 shows an add button that appends the name
 * to the saved channel list and subscribes to the Firebase topic of that name. Mode 2 shows a
 * delete button that removes the name and unsubscribes. Rows read from `modelChannels`, which
 * `ChannelFilter` swaps for a subset built from `modelChannelsOriginal`, so positions given to
 * `callbackChannel` are positions in the current filtered list.
 */
package com.app.fallguard.adpater;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.fallguard.R;
import com.app.fallguard.interfaces.CallbackChannel;
import com.app.fallguard.model.ModelChannel;
import com.app.fallguard.util.FallGuardPreference;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter implements Filterable {
	Context context;
	LayoutInflater layoutInflater;
	public List<ModelChannel> modelChannels;
	/**
	 * Starts as the same list object as `modelChannels`; filtering reads matches from here and
	 * only ever replaces `modelChannels`, so this keeps the full set.
	 */
	public List<ModelChannel> modelChannelsOriginal;
	/**
	 * Only 0, 1 and 2 set the row controls in `getView`; any other value leaves their visibility
	 * as the layout defines it.
	 */
	int type = 0;
	CallbackChannel callbackChannel;

	public ChannelAdapter(Context context, List<ModelChannel> modelChannels,
			int type, CallbackChannel callbackChannel) {
		this.context = context;
		this.modelChannels = modelChannels;
		this.type = type;
		this.callbackChannel = callbackChannel;
		modelChannelsOriginal = modelChannels;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return modelChannels.size();
	}

	@Override
	public Object getItem(int position) {
		return modelChannels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder caches the row's views in the view tag, so `findViewById` runs only when a
		// row is first inflated.
		MyChannelHolder myChannelHolder = null;
		if (convertView == null) {
			myChannelHolder = new MyChannelHolder();
			convertView = layoutInflater.inflate(R.layout.channel_listitem,
					null);
			myChannelHolder.tvName = (TextView) convertView
					.findViewById(R.id.textChannelName);
			myChannelHolder.btnSubscribeChannel = (ImageButton) convertView
					.findViewById(R.id.btnSubscribeChannel);
			myChannelHolder.iconChannel = (ImageView) convertView
					.findViewById(R.id.iconChannel);
			myChannelHolder.textChannelDescription = (TextView) convertView
					.findViewById(R.id.textChannelDescription);
			myChannelHolder.imgSelect = (ImageView) convertView
					.findViewById(R.id.imgSelect);
			convertView.setTag(myChannelHolder);
		} else {
			myChannelHolder = (MyChannelHolder) convertView.getTag();
		}

		// After filtering, `position` indexes the filtered list, not the full one.
		final ModelChannel modelChannel = modelChannels.get(position);

		myChannelHolder.tvName.setText(modelChannel.getChannelName());
		myChannelHolder.textChannelDescription
				.setText(modelChannel.getDescription());

		String url = modelChannel.getImage();
		// A recycled row gets the layout's icon back first, so a channel with no image, or one
		// that fails to load, doesn't show an earlier channel's.
		ImageLoader.getInstance().cancelDisplayTask(myChannelHolder.iconChannel);
		myChannelHolder.iconChannel.setImageResource(R.mipmap.ic_launcher);
		if (url != null && url.length() > 0) {
			ImageLoader.getInstance().displayImage(url,
					myChannelHolder.iconChannel);
		}

		if (type == 0) {
			myChannelHolder.imgSelect.setVisibility(View.VISIBLE);
			myChannelHolder.btnSubscribeChannel.setVisibility(View.GONE);

			if (modelChannel.isSelected()) {
				myChannelHolder.imgSelect
						.setImageResource(R.drawable.ic_checked);
			} else {
				myChannelHolder.imgSelect
						.setImageResource(R.drawable.ic_unchecked);
			}

		} else if (type == 1) {
			myChannelHolder.imgSelect.setVisibility(View.GONE);
			myChannelHolder.btnSubscribeChannel.setVisibility(View.VISIBLE);
			myChannelHolder.btnSubscribeChannel
					.setImageResource(R.drawable.ic_menu_add);
		} else if (type == 2) {
			myChannelHolder.imgSelect.setVisibility(View.GONE);
			myChannelHolder.btnSubscribeChannel.setVisibility(View.VISIBLE);
			myChannelHolder.btnSubscribeChannel
					.setImageResource(R.drawable.ic_menu_delete);

		}

		// Listeners are set again on every bind, so a recycled row acts on the channel it now
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The toggled object is shared with `modelChannelsOriginal`, so a selection
				// survives clearing the filter.
				if (type == 0) {
					if (modelChannel.isSelected()) {
						modelChannel.setSelected(false);
					} else {
						modelChannel.setSelected(true);
					}
					modelChannels.set(position, modelChannel);
					notifyDataSetChanged();
				} else {
					// In modes 1 and 2 a row tap goes to the caller with code 1; the button below
					// reports with code 2.
					callbackChannel.getData(position, modelChannel, 1);
				}

			}
		});

		myChannelHolder.btnSubscribeChannel
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (type == 1) {

							// Reads the saved names and appends this one; the list is stored back
							// joined with ", ".
							List<String> list = new FallGuardPreference(context)
									.getLoggedUserChannel();
							list.add(modelChannel.getChannelName());
							new FallGuardPreference(context)
									.saveLoggedUserChannel(TextUtils.join(", ",
											list));
							// The preference is written before this call, so if subscribing
							// throws, the name stays saved and the caller is still notified.
							try {
								FirebaseMessaging
										.getInstance()
										.subscribeToTopic(
												modelChannel.getChannelName()
														.trim());
							} catch (Exception e) {
								e.printStackTrace();

							}
						} else if (type == 2) {
							List<String> list = new FallGuardPreference(context)
									.getLoggedUserChannel();
							// `remove(Object)` drops only the first entry equal to the name.
							list.remove(modelChannel.getChannelName());
							new FallGuardPreference(context)
									.saveLoggedUserChannel(TextUtils.join(", ",
											list));

							try {
								FirebaseMessaging
										.getInstance()
										.unsubscribeFromTopic(
												modelChannel.getChannelName()
														.trim());
							} catch (Exception e) {
								e.printStackTrace();

							}

						}
						// Runs after either branch, so the caller hears about every button tap
						// with code 2.
						callbackChannel.getData(position, modelChannel, 2);
					}
				});

		return convertView;
	}

	/*
	 * We create our filter
	 */

	ChannelFilter channelFilter;

	public Filter getFilter() {
		// Created on first request and reused for later calls.
		if (channelFilter == null)
			channelFilter = new ChannelFilter();

		return channelFilter;
	}

	private class ChannelFilter extends Filter {

		// Invoked in a worker thread to filter the data according to the
		// constraint.

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// A null or empty query restores the full original list.
			if (constraint == null || constraint.length() == 0) {
				// No filter implemented we return all the list
				results.values = modelChannelsOriginal;
				results.count = modelChannelsOriginal.size();
			} else {
				// We perform filtering operation
				List<ModelChannel> filteredChannels = new ArrayList<ModelChannel>();

				for (ModelChannel channel : modelChannelsOriginal) {
					// The match ignores case by upper-casing both sides, so the query "fall"
					// matches the name "FallGuard Alerts".
					if (channel.getChannelName().toUpperCase()
							.contains(constraint.toString().toUpperCase()))
						filteredChannels.add(channel);

				}
				results.values = filteredChannels;
				results.count = filteredChannels.size();

			}
			return results;
		}

		// Invoked in the UI thread to publish the filtering results in the user
		// interface.

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// With zero matches, `modelChannels` is not replaced and the adapter is only
			// invalidated.
			if (results.count == 0)
				notifyDataSetInvalidated();
			else {
				modelChannels = (List<ModelChannel>) results.values;
				notifyDataSetChanged();
			}

		}

	}

	public class MyChannelHolder {
		TextView tvName;
		ImageButton btnSubscribeChannel;
		ImageView iconChannel;
		ImageView imgSelect;
		TextView textChannelDescription;
	}
}
