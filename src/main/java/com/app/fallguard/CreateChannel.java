/*
 * Lets the user name and describe a channel, then saves it as a FallChannel row in Backendless.
 * onCreate fills the fields from the "data" extra when it is present. The submit button requires a
 * trimmed name before saveChannel sends a map of the fields. When the map carries an objectId, the
 * save updates that row instead of adding a new one. On success the screen returns RESULT_OK so
 * the caller can reload its list; on failure it stays open and shows the fault's message.
 */
package com.app.fallguard;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.app.fallguard.model.ModelChannel;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a FallChannel row for the logged-in user, or edits the one passed as JSON in the "data"
 * extra, then finishes with RESULT_OK.
 */
public class CreateChannel extends AppCompatActivity {

    private EditText edtChannel, edtDescription;
    /**
     * Set only when editing. Its getGetChannelID supplies the objectId that turns the save into an
     * update. When it is null, a new row is created.
     */
    private ModelChannel modelChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_channel);
        edtChannel = (EditText) findViewById(R.id.input_channelName);
        edtDescription = (EditText) findViewById(R.id.input_description);

        // Absent for a new channel, so the fields start empty and modelChannel stays null.
        String data = getIntent().getStringExtra("data");
        if (data != null) {
            modelChannel = new Gson().fromJson(data, ModelChannel.class);
            edtChannel.setText(modelChannel.getChannelName());
            edtDescription.setText(modelChannel.getDescription());
        }

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name made only of spaces counts as empty, so the error is shown and nothing is
                // sent.
                if (TextUtils.isEmpty(edtChannel.getText().toString().trim())) {
                    edtChannel.setError(getString(R.string.error_channel_name));
                } else {
                    saveChannel();
                }
            }
        });
    }

    public void saveChannel() {
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.NewDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The map's keys are the FallChannel column names. The name is trimmed, but the
        // description is saved exactly as typed.
        HashMap channel = new HashMap();
        channel.put("channelName", edtChannel.getText().toString().trim());
        channel.put("description", edtDescription.getText().toString());
        // Needs a saved logged-in user, which LoginActivity writes on a successful login; the row
        // is tied to that user's e-mail.
        channel.put("user_email", new FallGuardPreference(this).getLoggedUser().getEmail());
        // Every saved row, whether new or edited, is marked subscribed, so a created channel shows
        // up in the subscriptions list.
        channel.put("is_subscribe", "1");
        if (modelChannel != null) {
            channel.put("objectId", modelChannel.getGetChannelID());
        }

        Backendless.Data.of("FallChannel").save(channel, new AsyncCallback<Map>() {
            @Override
            public void handleResponse(Map response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // RESULT_OK tells the caller to reload. On a fault no result is set and the screen
                // stays open for another try.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(CreateChannel.this, "" + fault.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
