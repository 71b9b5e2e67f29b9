/*
 * Lists the logged-in user's FallChannel rows whose is_subscribe is "1" and lets the user edit a
 * channel or unsubscribe from it. onCreateView creates the row callback and then calls getData,
 * which queries Backendless by user_email, converts the rows through Gson and builds a
 * ChannelAdapter in mode 2 from the channels field. Action 1 opens CreateChannel with the channel
 * as JSON, and any other action calls updateChannel, which writes is_subscribe "0" and removes the
 * entry from the list. A RESULT_OK returned from the opened screen calls getData again, so edits
 * appear in the list.
 */
package com.app.fallguard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FragmentSubscriptions extends Fragment {

    private ListView listView;
    /**
     * Stays null until a response yields at least one subscribed row, and updateChannel checks for
     * null before notifying it.
     */
    ChannelAdapter channelAdapter;
    /**
     * Each getData response replaces this list, and updateChannel removes entries from it in
     * place.
     */
    private List<ModelChannel> channels;
    private TextView emptySubscriptions;
    /**
     * Assigned before getData is called, so the adapter built in the response receives it.
     */
    CallbackChannel callbackChannel;
    List<String> list;

    /**
     * Returns a new fragment with no arguments and does not touch the current instance.
     */
    public FragmentSubscriptions getInstance(){
        return new FragmentSubscriptions();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only calls super, so showing or hiding the fragment never reloads the list.
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_subscriptions, container, false);

        listView = (ListView) view.findViewById(R.id.lvData);
        emptySubscriptions = (TextView) view.findViewById(R.id.emptySubscriptions);

        callbackChannel = new CallbackChannel() {
            @Override
            public void getData(int pos, ModelChannel modelChannel, int action) {
                // Action 1 edits: the channel is sent as JSON under the "data" extra, and the
                // result comes back to onActivityResult.
                if(action == 1){
                    Intent intent = new Intent(getActivity(), CreateChannel.class);
                    intent.putExtra("data", new Gson().toJson(modelChannel));
                    startActivityForResult(intent, 100);
                }else{
                    // Any other action value unsubscribes the tapped channel.
                    updateChannel(modelChannel);
                }

            }
        };

        getData();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not request code 100, so every RESULT_OK reloads from
        // the server and rebuilds the adapter.
        if(resultCode == Activity.RESULT_OK){
            getData();
        }
    }

    /**
     * Writes is_subscribe "0" for the channel's objectId; the channel is removed locally only
     * after a non-null server response.
     */
    public void updateChannel(final ModelChannel modelChannel){

        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.NewDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Sends just the flag and the objectId, so the save changes only is_subscribe on the
        // existing row.
        final HashMap channel = new HashMap();
        channel.put( "is_subscribe", "0" );
        channel.put( "objectId", modelChannel.getGetChannelID() );

        Backendless.Data.of("FallChannel").save(channel, new AsyncCallback<Map>() {
            @Override
            public void handleResponse(Map response) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if(response != null){

                    if (channels != null && channels.size() > 0) {
                        // Matching uses ModelChannel.equals; the break right after remove stops
                        // the for-each loop before its iterator moves past the modified list.
                        for (ModelChannel listedChannel : channels) {
                            if (listedChannel.equals(modelChannel)) {
                                channels.remove(modelChannel);
                                break;
                            }
                        }

                        if (channelAdapter != null) {
                            channelAdapter.notifyDataSetChanged();
                        }
                        // Example: unsubscribing from the only listed channel leaves 0 entries, so
                        // the list hides and the empty text shows; with 2 left the list stays
                        // visible.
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
                // A fault only closes the dialog; the channel stays listed and nothing is
                // reported.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        });
    }

    /**
     * Fetches the user's FallChannel rows and keeps those with is_subscribe "1"; the same query
     * runs at view creation and after an accepted edit.
     */
    public void getData() {

        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.NewDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();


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
                // channelRows is used here, outside the try block.
                Log.i( "MYAPP", "Retrieved " + channelRows.size() + " objects" );

                // Closed before parsing so the dialog goes away even when the conversion throws.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    Type listOfChannelData = new TypeToken<List<ModelChannelData>>() {
                    }.getType();

                    // Gson turns the Map rows into JSON and back into typed objects, and the
                    // TypeToken supplies the generic list type.
                    List<ModelChannelData> modelChannelDatas = new Gson().fromJson(new Gson().toJson(channelRows), listOfChannelData);

                    Log.d("result", "" + modelChannelDatas);

                    // A fresh list on every load, so reloading after an edit does not duplicate
                    // earlier entries.
                    channels = new ArrayList<ModelChannel>();

                    if (modelChannelDatas != null && modelChannelDatas.size() > 0) {
                        for (ModelChannelData channelData : modelChannelDatas) {
                            // Keeps only rows whose is_subscribe string is "1"; a null value
                            // throws and is handled by the catch below.
                            if (channelData.getIs_subscribe().equals("1")) {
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
                        if (channels != null && channels.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptySubscriptions.setVisibility(View.GONE);
                            // Mode 2 is passed here, while the search screen passes 1.
                            channelAdapter = new ChannelAdapter(getActivity(), channels, 2, callbackChannel);
                            listView.setAdapter(channelAdapter);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptySubscriptions.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The toast appears only when the server returns no rows; rows that exist
                        // but are all unsubscribed show just the empty text.
                        listView.setVisibility(View.GONE);
                        emptySubscriptions.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), "No Channel Availalbe", Toast.LENGTH_LONG).show();
                    }

                } catch
                        (Exception ex) {
                    // Any failure while converting or building the list falls back to the empty
                    // state.
                    ex.printStackTrace();
                    listView.setVisibility(View.GONE);
                    emptySubscriptions.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void handleFault( BackendlessFault fault )
            {
                // A server fault logs the message, closes the dialog and shows the empty state.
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
