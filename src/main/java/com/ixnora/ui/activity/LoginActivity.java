/*
 * Collects the network, username and password, checks connectivity and then authenticates in a
 * background task behind a non-cancelable progress dialog. The network field may start with a
 * prefix ending in a colon; it is split off and sent with the login call. A successful login opens
 * LanguageActivity and closes this screen. A failed one shows an error dialog and leaves the form
 * for another try.
 */
package com.ixnora.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnora.common.Utils;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.ui.MessageHandler;
import com.ixnora.ui.R;
import com.ixnora.ui.dialog.MobileNetworkSettingsDialog;
import com.ixnora.ui.dialog.ProgressDialogFragment;
import com.ixnora.ui.view.BaseView;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.util.Locale;

public class LoginActivity extends BaseView {

    private EditText mNetwork;
    private EditText mUsername;
    private EditText mPassword;

    /**
     * Set on the UI thread in onClickOk just before the task starts, then read by the background
     * login. It is empty when the network field has no colon.
     */
    private String mNetworkPrefix = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        mNetwork = (EditText)findViewById(R.id.edt_network);
        mUsername = (EditText)findViewById(R.id.edt_username);
        mPassword = (EditText)findViewById(R.id.edt_password);
    }

    /**
     * Performs login validation.
     *
     * @param view
     */
    public void onClickOk(View view)
    {
        // Validate network connectivity
        if(ConnectionUtils.haveNetworkConnection(this))
        {
            User nuser = new User();
            String network = mNetwork.getText().toString();

            // The split is at the first colon: "eu:1234" gives prefix "eu:", colon kept, and
            // network code "1234", while "a:b:c" gives prefix "a:" and code "b:c".
            if(network.contains(":"))
            {
                String netcode = network.substring(network.indexOf(":") + 1, network.length());
                nuser.setNetworkCode(netcode);
                mNetworkPrefix = network.substring(0, network.indexOf(":") + 1);
            }
            else
            {
                nuser.setNetworkCode(mNetwork.getText().toString());
                mNetworkPrefix = "";
            }

            nuser.setUsername(mUsername.getText().toString());
            // The user object carries only the MD5 digest of the password, never the typed text.
            nuser.setPassword(Utils.getMd5Digest(mPassword.getText()
                    .toString()));
            // Uses the device's current locale language for this login.
            nuser.setLanguage(Locale.getDefault().getLanguage());
            LoginTask login = new LoginTask();
            login.execute(nuser);
        }
        else
        {
            // Without a connection no login is attempted; the MobileNetworkSettingsDialog is shown
            // instead.
            new MobileNetworkSettingsDialog(this);
        }
    }

    /**
     * Checks if login was successful
     *
     * @param success
     */
    private void onPostLogin(boolean success) {

        if (success)
        {
            Intent intent = new Intent(this, LanguageActivity.class);
            startActivity(intent);
            // Finishing removes the login screen from the back stack once the user is
            // authenticated.
            finish();
        }
        else
        {
            MessageHandler
                    .showMessageDialog(this, R.string.userIdentificationFailed,
                            MessageHandler.ERROR);
        }
    }

    /**
     * Handles back button click - shows confirmation dialog
     */
    @Override
    public void onBackPressed() {
        MessageHandler.showExitDialog(this, R.string.exitNotice);
    }

    /**
     * Handles login authentication
     *
     */
    private class LoginTask extends AsyncTask<User, Boolean, Boolean> {
        ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute()
        {
            dialog = ProgressDialogFragment.newInstance(null,getString(R.string.loggingIn));
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(),"loginDialog");
        }

        @Override
        protected Boolean doInBackground(User... users)
        {
            // Authenticate the user
            UserLogic userLogic = new UserLogic();
            // Runs off the UI thread; users[0] is the single user that onClickOk passed to
            // execute.
            return userLogic.login(users[0], mNetworkPrefix).isSucceeded();
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is dismissed before the outcome is handled, so it does not stay
            // over the next screen or the error dialog.
            if(dialog.getShowsDialog())
                dialog.dismiss();
            onPostLogin(result);
        }
    }
}
