/*
 * Lists the logged-in user's FallChannel rows whose is_subscribe is "0" and lets the user
 * subscribe to one. onCreateView binds the views, wires the search box to the adapter's filter,
 * creates the row callback and then calls getData. getData queries Backendless by user_email,
 * converts the rows through Gson and builds a ChannelAdapter from the channels field. A row action
 * other than 1 calls updateChannel, which writes is_subscribe "1" for that objectId and, on
 * success, removes the entry from channels and refreshes the adapter. Both network calls are
 * asynchronous, and each shows a non-cancelable progress dialog that its callbacks dismiss.
 */
package com.app.fallguard;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fallguard.adpater.ChannelAdapter;
import com.app.fallguard.interfaces.CallbackChannel;
import com.app.fallguard.model.ModelChannel;
import com.app.fallguard.model.ModelChannelData;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.Backendless;
import com.backendless.IDataStore;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentSearchChannels extends Fragment {

    LinearLayout llSearchView;
    private ListView listView;
    /**
     * Null until a getData response yields at least one unsubscribed row; the text watcher and
     * updateChannel both check for null before using it.
     */
    ChannelAdapter channelAdapter;
    /**
     * A new list is built by each getData response; updateChannel removes entries from it and then
     * calls notifyDataSetChanged on the adapter that was built from it.
     */
    private List<ModelChannel> channels;
    private TextView emptySubscriptions;
    private EditText input_search;
    /**
     * Assigned in onCreateView before getData is called, so the adapter built in the response gets
     * a non-null callback.
     */
    CallbackChannel callbackChannel;

    /**
     * Ignores the current object and returns a fresh fragment that has no arguments.
     */
    public FragmentSearchChannels getInstance(){
        return new FragmentSearchChannels();
    }

    public FragmentSearchChannels() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_noification, container, false);

        listView = (ListView) view.findViewById(R.id.lvData);
        emptySubscriptions = (TextView) view.findViewById(R.id.emptySubscriptions);
        input_search = (EditText) view.findViewById(R.id.input_search);
        llSearchView = (LinearLayout) view.findViewById(R.id.llSearchView);

        // Shown explicitly here, so whether search appears does not depend on the visibility set
        // in the inflated layout.
        llSearchView.setVisibility(View.VISIBLE);

        input_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing before the first response, or when no row qualified, does nothing because
                // no adapter exists yet; each change passes the whole current text, not just the
                // edited part.
                if (channelAdapter != null) {
                    channelAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        callbackChannel = new CallbackChannel() {
            @Override
            public void getData(int pos, ModelChannel modelChannel, int action) {
                // Action 1 is ignored in this list; any other action value subscribes the tapped
                // channel.
                if (action == 1) {
                } else {
                    updateChannel(modelChannel);
                }

            }
        };

        // The list loads once for each view creation and is not refreshed again while this view
        // lives.
        getData();
        return view;
    }


    /**
     * Writes is_subscribe "1" to the FallChannel row whose objectId is the channel's id; the
     * channel leaves the visible list only after the server returns a non-null map.
     */
    public void updateChannel(final ModelChannel modelChannel) {

        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.NewDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Only these two keys are sent, and the objectId tells Backendless which existing row the
        // save applies to.
        final HashMap channel = new HashMap();
        channel.put("is_subscribe", "1");
        channel.put("objectId", modelChannel.getGetChannelID());

        Backendless.Data.of("FallChannel").save(channel, new AsyncCallback<Map>() {
            @Override
            public void handleResponse(Map response) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (response != null) {

                    // Skipped when the list is null or empty, so the visibility toggles below also
                    // run only when there was a list to shrink.
                    if (channels != null && channels.size() > 0) {
                        // The match and the removal both go through ModelChannel.equals; break
                        // ends the for-each loop right after the list is modified, so the iterator
                        // never advances over the changed list.
                        for (ModelChannel listedChannel : channels) {
                            if (listedChannel.equals(modelChannel)) {
                                channels.remove(modelChannel);
                                break;
                            }
                        }

                        if (channelAdapter != null) {
                            channelAdapter.notifyDataSetChanged();
                        }
                        // Example: with 3 channels listed, subscribing to one leaves 2 and the
                        // list stays visible; subscribing to the last one leaves 0 and the
                        // empty-state text replaces the list.
                        if (channels != null && channels.size() == 0) {
                            listView.setVisibility(View.GONE);
                            emptySubscriptions.setVisibility(View.VISIBLE);
                        }else {
                            listView.setVisibility(View.VISIBLE);
                            emptySubscriptions.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                // On failure only the dialog closes; the channel stays listed and no message is
                // shown.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        });


    }

    /**
     * Fetches every FallChannel row for the logged-in user's e-mail and keeps only the rows with
     * is_subscribe "0".
     */
    public void getData() {

        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.NewDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();


        // Expects a stored logged-in user, because getLoggedUser's result is used without a null
        // check.
        String userEmail = new FallGuardPreference(getActivity()).getLoggedUser().getEmail();
        // escape quotes so the e-mail cannot break out of the where clause
        String safeEmail = userEmail != null ? userEmail.replace("'", "''") : null;
        IDataStore<Map> channelStorage = Backendless.Data.of( "FallChannel" );
        DataQueryBuilder queryBuilder = DataQueryBuilder.create();
        queryBuilder.setWhereClause( "user_email='"+safeEmail+"'" );

        channelStorage.find( queryBuilder, new AsyncCallback<List<Map>>()
        {
            @Override
            public void handleResponse( List<Map> channelRows )
            {
                // channelRows is dereferenced here, before the try block.
                Log.i( "MYAPP", "Retrieved " + channelRows.size() + " objects" );

                // The dialog closes before parsing, so it is gone even if the conversion below
                // throws.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    Type listOfChannelData = new TypeToken<List<ModelChannelData>>() {
                    }.getType();

                    // Writing the untyped rows to JSON and reading them back lets Gson map each
                    // row's keys onto ModelChannelData fields; the anonymous TypeToken subclass
                    // keeps the List<ModelChannelData> element type that a plain class literal
                    // would lose.
                    List<ModelChannelData> modelChannelDatas = new Gson().fromJson(new Gson().toJson(channelRows), listOfChannelData);

                    Log.d("result", "" + modelChannelDatas);

                    channels = new ArrayList<ModelChannel>();

                    if (modelChannelDatas != null && modelChannelDatas.size() > 0) {
                        for (ModelChannelData channelData : modelChannelDatas) {
                            // Only rows whose is_subscribe is the string "0" are kept; a null
                            // value throws here and lands in the catch, which shows the empty
                            // state.
                            if (channelData.getIs_subscribe().equals("0")) {
                                ModelChannel modelChannel = new ModelChannel();
                                modelChannel.setChannelName(channelData.getChannelName());
                                modelChannel.setGetChannelID(channelData.getObjectId());
                                if (channelData.getDescription() != null) {
                                    modelChannel.setDescription(channelData.getDescription());
                                }

                                if (channelData.getImage() != null) {
                                    modelChannel.setImage(channelData.getImage());
                                }

                                modelChannel.setSelected(false);
                                channels.add(modelChannel);
                            }

                        }
                        // Example: 5 rows with 2 marked "0" give a 2-item list; if all 5 are "1"
                        // the empty text shows without a toast, and the toast appears only when
                        // the server returns no rows at all.
                        if (channels != null && channels.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptySubscriptions.setVisibility(View.GONE);
                            // Mode 1 is passed to the adapter here; FragmentSubscriptions passes
                            // 2.
                            channelAdapter = new ChannelAdapter(getActivity(), channels, 1, callbackChannel);
                            listView.setAdapter(channelAdapter);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptySubscriptions.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setVisibility(View.GONE);
                        emptySubscriptions.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), "No Channel Availalbe", Toast.LENGTH_LONG).show();
                    }

                } catch
                        (Exception ex) {
                    // Any exception while converting or building the list hides the list and shows
                    // the empty text.
                    ex.printStackTrace();
                    listView.setVisibility(View.GONE);
                    emptySubscriptions.setVisibility(View.VISIBLE);
                    ex.printStackTrace();
                }
            }

            @Override
            public void handleFault( BackendlessFault fault )
            {
                // A server fault closes the dialog and shows the same empty state as having no
                // rows, but without the toast.
                Log.e( "MYAPP", "Server reported an error " + fault.getMessage() );
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                listView.setVisibility(View.GONE);
                emptySubscriptions.setVisibility(View.VISIBLE);
            }
        } );
    }
}
