/*
 * Reads every stored push from PushMessageContentProvider into ModelMessages objects and shows
 * them through PushBaseAdapter. An empty view appears when there are no pushes. fillData runs when
 * the view is created and can be called again to reload after the store changes. The menu this
 * fragment adds supplies the delete action to the hosting activity's toolbar.
 */
package com.app.fallguard;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.fallguard.adpater.PushBaseAdapter;
import com.app.fallguard.contentprovider.PushMessageContentProvider;
import com.app.fallguard.model.ModelMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored pushes, newest first, and offers the toolbar's delete action while it is shown.
 */
public class FragmentPushes extends Fragment {

    private ListView listView;

    public FragmentPushes getInstance() {
        return new FragmentPushes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_noification, container, false);
        listView = (ListView) view.findViewById(R.id.lvData);
        // The ListView shows this view whenever the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.emptySubscriptions));
        // Without this call, the menu_pushes items would not be added to the activity's menu.
        setHasOptionsMenu(true);
        fillData();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pushes, menu);
    }

    public void fillData() {
        List<ModelMessages> pushMessages = new ArrayList<>();
        Cursor cursor = getActivity().getContentResolver().query(PushMessageContentProvider.CONTENT_URI,
                new String[] {"body", "channel_name", "preview_url", "date_created"}, null, null, "_id DESC");
        // Column indexes follow the projection order above: body, channel_name, preview_url,
        // date_created.
        while (cursor.moveToNext()) {
            ModelMessages modelMessages = new ModelMessages();
            modelMessages.setMessage(cursor.getString(0));
            modelMessages.setChannelname(cursor.getString(1));
            modelMessages.setPreviwimg(cursor.getString(2));
            modelMessages.setCreatedDate(cursor.getString(3));
            pushMessages.add(modelMessages);
        }
        cursor.close();
        // Each call creates a new adapter, so a reload replaces all the old rows.
        listView.setAdapter(new PushBaseAdapter(getActivity(), pushMessages));
    }
}
