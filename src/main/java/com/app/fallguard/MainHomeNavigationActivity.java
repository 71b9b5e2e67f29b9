/*
 * Runs the app's main screen: a navigation drawer whose items swap fragments into the content
 * frame, a button that opens channel creation, and dialogs for clearing alert history and for
 * logging out. onCreate sets up the Backendless client, the toolbar, the drawer and its header,
 * then calls getData. getData fetches the logged-in user's rows from the "FallChannel" table,
 * subscribes or unsubscribes each channel's messaging topic, and inserts or updates the channel in
 * the local "channel" table. Logout reverses that state and returns to the login screen. A
 * successful result for request code 200 is passed on to the subscriptions fragment when it is the
 * one showing.
 */
package com.app.fallguard;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.fallguard.constant.Constant;
import com.app.fallguard.contentprovider.PushMessageContentProvider;
import com.app.fallguard.database.PushettaDatabaseHelper;
import com.app.fallguard.model.ModelChannelData;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.IDataStore;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class MainHomeNavigationActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Armed by the first back press while the drawer is closed; the next such press leaves to the
     * home screen. It has no timeout, so it stays armed until that second press.
     */
    private boolean isExit = false;
    /**
     * Application context, used for preferences and for the intent that opens the login screen at
     * logout.
     */
    private Context context;
    private Toolbar toolbar;
    View navigation_header;
    ImageView img_createnew;
    /**
     * Created in onCreate and used by logout and getData; sqLiteDatabase is only opened in getData
     * once server rows have arrived.
     */
    PushettaDatabaseHelper pushettaDatabaseHelper;
    SQLiteDatabase sqLiteDatabase;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_home_navigation);
        context = getApplicationContext();
        // The Backendless client must be configured here, before getData runs its query at the end
        // of onCreate.
        Backendless.setUrl(Constant.SERVER_URL);
        Backendless.initApp(getApplicationContext(), Constant.APPLICATION_ID, Constant.API_KEY);
        pushettaDatabaseHelper = new PushettaDatabaseHelper(this);
        // Inflated with no parent and attached to the navigation view below, so its name and
        // e-mail views can be filled in once the saved user is read.
        navigation_header = LayoutInflater.from(this).inflate(R.layout.navigation_header, null);

        //Setting the actionbar to the drawer layout
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.toolbar_notification);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        //Setting the actionbar toggle to drawer layout
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        //calling sync state is necessay or else your hamburger icon wont show up
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        //Initializing NavigationView
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.addHeaderView(navigation_header);
        // Opens the pushes screen first. It has to come after the toolbar is assigned, because
        // displaySelectedScreen sets the toolbar title.
        displaySelectedScreen(R.id.nav_menu1);

        BackendlessUser backendlessUser = new FallGuardPreference(context).getLoggedUser();
        // With no saved user the header keeps the layout's own text. The empty-string prefix turns
        // a missing name into the text "null".
        if(backendlessUser != null)
        {
            ((TextView)navigation_header.findViewById(R.id.tv_name)).setText(""+backendlessUser.getProperty("name"));
            ((TextView)navigation_header.findViewById(R.id.tv_email)).setText(""+backendlessUser.getEmail());
        }

        img_createnew = (ImageView)findViewById(R.id.img_createnew);
        img_createnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 200 is the value onActivityResult checks before it forwards the
                // result.
                startActivityForResult(new Intent(MainHomeNavigationActivity.this,CreateChannel.class),200);
            }
        });

        // Only report whether a token exists; the token itself is not logged
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.e(" Token", token != null ? "available" : "null");

        getData();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results from channel creation are forwarded, and only when
        // FragmentSubscriptions is the fragment now in content_frame; on other screens the result
        // is dropped.
        if (resultCode == RESULT_OK && requestCode == 200 ) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof FragmentSubscriptions) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and does nothing else. Otherwise the first press shows
        // a toast and arms isExit, and the second press starts the home screen and finishes this
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (isExit) {
                isExit = false;
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
                finish();
            } else {
                Toast.makeText(this, "press again to exit from application", Toast.LENGTH_LONG).show();
                isExit = true;
            }
        }
    }


    /**
     * This method is used to change the different fragments
     */
    private void displaySelectedScreen(int id) {
        // Each drawer id maps to a new fragment and a toolbar title. nav_menu5 opens the logout
        // dialog, and an unknown id does nothing; in both cases fragment stays null, so the
        // content frame is left as it is. The drawer is closed in every case.
        Fragment fragment = null;
        switch (id) {
            case R.id.nav_menu1:
                fragment = new FragmentPushes().getInstance();
                toolbar.setTitle(R.string.toolbar_notification);
                break;
            case R.id.nav_menu3:
                toolbar.setTitle(R.string.subscription);
                fragment = new FragmentSubscriptions().getInstance();
                break;
            case R.id.nav_menu4:
                toolbar.setTitle(R.string.morechannel);
                fragment = new FragmentSearchChannels().getInstance();
                break;
            case R.id.nav_menu2:
                fragment = new FragmentProfile().getInstance();
                toolbar.setTitle(R.string.toolbar_profile);
                break;
            case R.id.nav_menu5:
                showLogout();
                break;
            default:
                break;
        }
        //replacing the fragment
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Returning true has the drawer show the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        displaySelectedScreen(item.getItemId());
        return true;
    }

    public void showLogout()
    {
        // Confirming logs out. Each cleanup step has its own try, so a failing step is printed and
        // the later steps still run.
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Alert!")
                .setContentText("Are you sure, Do you want to logout?")
                .setConfirmText("Yes")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {



                        //Clear push cache
                        try{
                            // Deletes every stored push through the content provider, which
                            // empties the alert history.
                            getContentResolver().delete(PushMessageContentProvider.CONTENT_URI, null,null);

                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        sDialog.dismissWithAnimation();
                        try{
                           // Each subscribed topic is unsubscribed so the device stops getting
                           // that channel's messages. A null or empty list skips the loop.
                           List<String> allsubcription = pushettaDatabaseHelper.getAllSubcribe();
                            if(allsubcription != null && allsubcription.size() > 0)
                            {
                                for (String value:allsubcription)
                                {
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(value);
                                }
                            }
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Clears the saved user and sets the login flag to false.
                        // MyFirebaseMessagingService checks both before it raises an alert, so
                        // alerts stop after logout.
                        new FallGuardPreference(context).clearLoggedUser();
                        new FallGuardPreference(context).saveLogging(false);
                        try{
                            SQLiteDatabase sql = pushettaDatabaseHelper.getWritableDatabase();
                            // Empties the local channel table; getData fills it again after the
                            // next login.
                            sql.execSQL("delete from channel");
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        // CLEAR_TOP together with finish removes this screen, so back from login
                        // does not return here.
                        startActivity(new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    }
                })
                .setCancelText("Cancel")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });
        pDialog.show();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items of its own and leaves the menu to the superclass.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // action_delete opens the clear-history dialog. The item is still passed to the superclass
        // afterwards.
        switch (id)
        {

            case R.id.action_delete:
                showAllDeleteAction();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    public void showAllDeleteAction()
    {
        // On confirm, every stored push is deleted. The pushes fragment in content_frame then
        // reloads its list so the screen shows it empty.
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Alert!")
                .setContentText("Are you sure, want to clear alert history?")
                .setConfirmText("Yes")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        getContentResolver().delete(PushMessageContentProvider.CONTENT_URI, null,null);
                        FragmentPushes fragment = (FragmentPushes) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if (fragment != null) {
                            fragment.fillData();

                        }

                    }
                })
                .setCancelText("Cancel")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });
        pDialog.show();
    }

    public void getData()
    {
        // With no saved logged-in user there is no e-mail to query by, so nothing is synced.
        BackendlessUser loggedUser = new FallGuardPreference(MainHomeNavigationActivity.this).getLoggedUser();
        // A dialog that can't be cancelled blocks the screen until handleResponse or handleFault
        // dismisses it.
        if (loggedUser == null) {
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(MainHomeNavigationActivity.this,R.style.NewDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        String user_email= loggedUser.getEmail();
        // Escape single quotes so the e-mail cannot break out of the where clause literal
        String safe_email = user_email == null ? null : user_email.replace("'", "''");
        IDataStore<Map> channelStorage= Backendless.Data.of("FallChannel");
        DataQueryBuilder queryBuilder= DataQueryBuilder.create();
        queryBuilder.setWhereClause("user_email='"+safe_email+"'");
        // find runs asynchronously, so onCreate returns before any rows arrive. The callbacks
        // dismiss the progress dialog on both success and fault.
        channelStorage.find(queryBuilder, new AsyncCallback<List<Map>>(){
            @Override
            public void handleResponse( List<Map> channelRows )
            {
                Log.i( "MYAPP", "Retrieved " + channelRows.size() + " objects" );
                if(progressDialog!= null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                try {
                    // Backendless returns each row as a Map. Serialising the rows to JSON and
                    // parsing that into ModelChannelData maps the row keys onto the model's
                    // fields.
                    Type listType = new TypeToken<List<ModelChannelData>>() {}.getType();
                    String channelRowsJson = new Gson().toJson(channelRows);
                    List<ModelChannelData> modelChannelDatas=  new Gson().fromJson(channelRowsJson, listType);
                    Log.d("result", ""+modelChannelDatas);
                    if(modelChannelDatas != null && modelChannelDatas.size() > 0)
                    {
                        sqLiteDatabase = pushettaDatabaseHelper.getWritableDatabase();
                        for (ModelChannelData modelChannelData:modelChannelDatas)
                        {
                            {
                                try{
                                    // Is_subscribe "1" subscribes the device to the topic named
                                    // after the channel, and any other value unsubscribes it. An
                                    // exception, including a null flag, is printed and the loop
                                    // moves on to the next channel.
                                    if(modelChannelData.getIs_subscribe().equals("1")){
                                        FirebaseMessaging.getInstance().subscribeToTopic(modelChannelData.getChannelName());
                                    }else{
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic(modelChannelData.getChannelName());
                                    }
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                            // A null result means the channel is new and is inserted. Otherwise
                            // the result is used as the existing row's _id and that row is
                            // updated, so repeated syncs don't add duplicate rows for a name.
                            String exist = pushettaDatabaseHelper.isChannelexist(modelChannelData.getChannelName());
                            ContentValues values=new ContentValues();
                            // The empty-string prefix stores the text "null" for any missing field
                            // instead of a database null.
                            values.put("name", ""+modelChannelData.getChannelName());
                            values.put("description", ""+modelChannelData.getDescription());
                            values.put("image", ""+modelChannelData.getImage());
                            values.put("objectid", ""+modelChannelData.getObjectId());
                            if (exist == null)
                                sqLiteDatabase.insert("channel", null, values);
                            else
                                sqLiteDatabase.update("channel", values, "_id=?", new String[] {exist});
                        }
                    }
                }catch(Exception e)
                {
                    e.printStackTrace();
                    if(progressDialog!= null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }
            }
            @Override
            public void handleFault( BackendlessFault fault )
            {
                // an error has occurred, the error code can be retrieved with fault.getCode()
                Log.e( "MYAPP", "Server reported an error " + fault.getMessage());
                // Without this dismissal the blocking progress dialog would stay on screen after a
                // failed query.
                if(progressDialog!= null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
