/*
 * Registers a new user with the Backendless backend and then logs that user in. On creation it
 * initialises Backendless and fetches the channel list with a Volley GET, turning each record into
 * a ModelChannel and preselecting the first. Submitting runs checkValidation, which stops at the
 * first empty or mismatched field and then applies validate's length rules; only when both pass
 * does getRegister send the user properties, and a successful registration chains into getLogin,
 * which saves the user as JSON and opens the home screen. The channels field is shared state:
 * getData fills it and showChannellist hands it to the adapter.
 */
package com.app.fallguard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.fallguard.adpater.ChannelAdapter;
import com.app.fallguard.constant.Constant;
import com.app.fallguard.model.ModelChannel;
import com.app.fallguard.model.ModelChannelData;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for the submit button and the channel selector;
 * onItemSelected only toasts the chosen item's text.
 */
public class RegistrationActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private Toolbar toolbar;
    private Button btnSubmit;
    private EditText edtFirstName, edtFamilName, edtPassword, edtConfromPassword, edtEmailId, edtMobileNumber, edtChannel;
    private TextView llSelectchannel;
    /**
     * Set only inside the channel request's success listener, so it stays null until that request
     * returns and is replaced by a fresh list on each response.
     */
    private List<ModelChannel> channels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Backendless must have its URL set and be initialised before getRegister and getLogin
        // call UserService, so this runs on every creation, ahead of any click.
        Backendless.setUrl(Constant.SERVER_URL);
        Backendless.initApp(getApplicationContext(), Constant.APPLICATION_ID, Constant.API_KEY);

        //toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar_registration);
        toolbar.setTitle(R.string.registration);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has installed it
        // on the line above.
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        edtFirstName = (EditText) findViewById(R.id.input_first_name);
        edtEmailId = (EditText) findViewById(R.id.input_email);
        edtFamilName = (EditText) findViewById(R.id.input_familty);
        edtPassword = (EditText) findViewById(R.id.input_password);
        edtConfromPassword = (EditText) findViewById(R.id.input_conformation);
        edtMobileNumber = (EditText) findViewById(R.id.input_mobile_number);
        edtChannel = (EditText) findViewById(R.id.input_channelName);

        llSelectchannel = (TextView) findViewById(R.id.llSelectchannel);
        llSelectchannel.setOnClickListener(this);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_action_toolbar));
        // The navigation icon closes the screen without registering anything.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The channel fetch starts only after every view is bound, because its success listener
        // writes into edtChannel.
        getData();
    }

    /**
     * Builds the REST path from the server URL, application id and API key joined by slashes, then
     * "/data/Channel". A progress dialog that cannot be cancelled blocks input until one of the
     * two listeners dismisses it.
     */
    public void getData() {
        ProgressDialog progressDialog = new ProgressDialog(this, R.style.NewDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        String url = Constant.SERVER_URL + "/" + Constant.APPLICATION_ID + "/" + Constant.API_KEY + "/data/Channel";
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {

                    // The anonymous TypeToken subclass keeps the generic type
                    // List<ModelChannelData>, so Gson can build a typed list from the JSON array.
                    Type listType = new TypeToken<List<ModelChannelData>>() {
                    }.getType();
                    List<ModelChannelData> data = new Gson().fromJson(response, listType);
                    Log.d("result", "" + data);

                    // Assigned a new list rather than appended to, so calling getData again never
                    // duplicates channels.
                    channels = new ArrayList<>();
                    if (data != null && data.size() > 0) {
                        for (ModelChannelData model : data) {
                            ModelChannel modelChannel = new ModelChannel();
                            modelChannel.setChannelName(model.getChannelName());
                            modelChannel.setGetChannelID(model.getObjectId());

                            // Description and image are copied only when the record has them;
                            // otherwise ModelChannel keeps its own defaults.
                            if (model.getDescription() != null) {
                                modelChannel.setDescription(model.getDescription());
                            }
                            if (model.getImage() != null) {
                                modelChannel.setImage(model.getImage());
                            }
                            modelChannel.setSelected(false);
                            channels.add(modelChannel);
                        }

                        // Marks the first channel selected and shows its name, so a user who never
                        // opens the dialog still registers with one channel; records [A, B] leave
                        // A selected and the field reading "A".
                        ModelChannel modelChannel = channels.get(0);
                        modelChannel.setSelected(true);
                        channels.set(0, modelChannel);
                        edtChannel.setText(channels.get(0).getChannelName());
                    } else {
                        // A null or empty parse result leaves channels empty and the channel field
                        // unchanged.
                        Toast.makeText(RegistrationActivity.this, "No Channel Availalbe", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Parse errors are only printed; the dialog was dismissed before the try, so
                    // the screen is not left blocked.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error, channels keeps its previous value, which is null on
                // the first load.
                Log.d("result", "" + error.getMessage());
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        // Queued on the application-wide Volley queue; Volley calls both listeners back on the
        // main thread, so they may touch views directly.
        FallGuardApplication.getInstance().

                addToRequestQueue(strReq);
    }

    //Performing action onItemSelected and onNothing selected
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item = parent.getItemAtPosition(position).toString();
        Toast.makeText(parent.getContext(), "Selected: " + item, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Checks length only: each password field must hold 4 to 10 characters, so "abc" (3) and
     * "abcdefghijk" (11) fail while "abcd" passes. Each field gets its own error, so both can show
     * at once. Unlike checkValidation, it measures the untrimmed text, so surrounding spaces count
     * towards the length.
     */
    public boolean validate() {
        boolean valid = true;
        String password = edtPassword.getText().toString();
        // The confirmation field gets the same 4 to 10 length rule as the password.
        String confirmPassword = edtConfromPassword.getText().toString();
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            edtPassword.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            edtPassword.setError(null);
        }

        if (confirmPassword.isEmpty() || confirmPassword.length() < 4 || confirmPassword.length() > 10) {
            edtConfromPassword.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            edtConfromPassword.setError(null);
        }
        return valid;
    }

    /**
     * Shows a full-screen dialog with a transparent background that lists the channels through
     * ChannelAdapter. Selection state lives in the adapter's modelChannels, which the done button
     * reads back.
     */
    public void showChannellist() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.dialog_list);
            dialog.setCancelable(true);
            dialog.show();

            ListView listView = (ListView) dialog.findViewById(R.id.lvChannel);

            final ChannelAdapter channelAdapter = new ChannelAdapter(this, channels, 0, null);
            listView.setAdapter(channelAdapter);

            ImageView imgDone = (ImageView) dialog.findViewById(R.id.imgDone);

            imgDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Joins the name of every selected channel with ", " and then strips the
                    // trailing separator; selecting A and C builds "A, C, " and leaves "A, C".
                    // With nothing selected, the field becomes empty.
                    StringBuilder channelName = new StringBuilder();
                    for (int i = 0; i < channelAdapter.modelChannels.size(); i++) {
                        if (channelAdapter.modelChannels.get(i).isSelected()) {
                            channelName
                                    .append(channelAdapter.modelChannels.get(i).getChannelName()).append(", ");
                        }
                    }
                    edtChannel.setText(channelName.toString().replaceAll(", $", ""));
                }
            });
        } catch (Exception e) {
            // Errors while building the dialog are only printed; by then the dialog may already be
            // on screen.
            e.printStackTrace();
        }
    }

    /**
     * Checks the fields in a fixed order (first name, family name, email, password, confirmation,
     * match, mobile number) on trimmed text. It stops at the first failure, so only one message
     * shows at a time. It returns true only when every field is filled, the passwords match and
     * validate passes.
     */
    private boolean checkValidation() {
        boolean result = false;
        if (TextUtils.isEmpty(edtFirstName.getText().toString().trim())) {
            edtFirstName.setError(getString(R.string.erroe_first_name));

        } else if (TextUtils.isEmpty(edtFamilName.getText().toString().trim())) {
            edtFamilName.setError(getString(R.string.error_family));
        } else if (TextUtils.isEmpty(edtEmailId.getText().toString().trim())) {
            edtEmailId.setError(getString(R.string.error_email));

        } else if (TextUtils.isEmpty(edtPassword.getText().toString().trim())) {
            edtPassword.setError(getString(R.string.error_password));

        } else if (TextUtils.isEmpty(edtConfromPassword.getText().toString().trim())) {
            edtConfromPassword.setError(getString(R.string.error_confrom_password));

        } else if (!edtConfromPassword.getText().toString().trim().equals(edtPassword.getText().toString().trim())) {
            Toast.makeText(this, getString(R.string.error_match_password), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(edtMobileNumber.getText().toString().trim())) {
            edtMobileNumber.setError(getString(R.string.error_mobileNumber));
        } else {
            // validate runs only after every field is non-empty and the trimmed passwords match,
            // so its length errors never appear alongside the empty-field errors.
            if (validate()) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; only the submit button and the channel selector were registered
        // in onCreate, so the default branch does nothing.
        switch (v.getId()) {
            case R.id.btn_submit:
                if (checkValidation()) {
                    getRegister();
                }
                break;
            case R.id.llSelectchannel:
                showChannellist();
                break;
            default:
                break;
        }
    }

    //registration
    public void getRegister() {
        // Collects the form into a BackendlessUser and registers it asynchronously. A non-null
        // registered user is passed to getLogin; a null user or an exception in that step shows a
        // generic error toast.
        try {
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.NewDialog);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            AsyncCallback<BackendlessUser> callback = new AsyncCallback<BackendlessUser>() {
                @Override
                public void handleResponse(BackendlessUser registeredUser) {

                    // Each callback dismisses its own progress dialog first, so neither success
                    // nor fault leaves the screen blocked.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        if (null != registeredUser) {
                            getLogin(registeredUser);
                        } else {
                            Toast.makeText(RegistrationActivity.this, "Error while registration, please try again later", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(RegistrationActivity.this, "Error while registration, please try again later", Toast.LENGTH_LONG).show();
                        e.printStackTrace();

                    }
                }

                @Override
                public void handleFault(BackendlessFault backendlessFault) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The server's fault message is shown directly to the user, who stays on this
                    // screen to retry.
                    Toast.makeText(RegistrationActivity.this, "" + backendlessFault.getMessage(), Toast.LENGTH_LONG).show();
                    // an error has occurred, the error code can be retrieved with backendlessFault.getCode()
                    System.out.println("Server reported an error - " + backendlessFault.getMessage());
                }
            };
            BackendlessUser user = new BackendlessUser();

            user.setProperty("firstname", edtFirstName.getText().toString());
            user.setProperty("familyname", edtFamilName.getText().toString());
            user.setProperty("email", edtEmailId.getText().toString());
            // The display name joins first and family name with one space, so "Ann" and "Lee" give
            // "Ann Lee".
            user.setProperty("name", edtFirstName.getText().toString() + " " + edtFamilName.getText().toString());
            user.setProperty("password", edtPassword.getText().toString());
            user.setProperty("phone", edtMobileNumber.getText().toString());
            // Stores the channel field's text, which holds the comma-joined channel names, not
            // their object ids.
            user.setProperty("channel", edtChannel.getText().toString());
            // Sends the current Firebase instance token with the registration under the key
            // gcm_token.
            user.setProperty("gcm_token", FirebaseInstanceId.getInstance().getToken());

            Backendless.UserService.register(user, callback);
        } catch (Exception e) {

        }
    }

    /**
     * Logs in with the email and password read from the user that register returned. On success it
     * saves the user as JSON plus a logged-in flag through FallGuardPreference, opens
     * MainHomeNavigationActivity and finishes this activity so that Back does not return to
     * registration.
     */
    public void getLogin(BackendlessUser backendlessUser) {
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.NewDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Backendless.UserService.login(backendlessUser.getEmail(), backendlessUser.getPassword(), new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(BackendlessUser user) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null user only dismisses the dialog and leaves the user on this screen, with
                // no message shown.
                if (null != user) {
                    String userData = new Gson().toJson(user);
                    new FallGuardPreference(RegistrationActivity.this).saveLoggedUser(userData);
                    new FallGuardPreference(RegistrationActivity.this).saveLogging(true);
                    Intent mainIntent = new Intent(RegistrationActivity.this, MainHomeNavigationActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A failed login shows the server's message; the account has already been created,
                // so a retry of Submit would register the same details again.
                Toast.makeText(RegistrationActivity.this, "" + fault.getMessage(), Toast.LENGTH_LONG).show();
                // login failed, to get the error code call fault.getCode()
            }
        });
    }
}
