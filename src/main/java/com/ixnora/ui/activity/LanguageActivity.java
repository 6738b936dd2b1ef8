/*
 * Lets the user pick an interface language from a grid of the languages their stored user record
 * offers. Picking one applies the locale on the device and saves it to the logged-in user. On
 * success the app restarts at MainActivity; on failure an error dialog appears and this screen
 * stays open.
 */
package com.ixnora.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.ui.MessageHandler;
import com.ixnora.ui.R;
import com.ixnora.ui.adapter.LanguageGridAdapter;
import com.ixnora.ui.view.BaseView;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

public class LanguageActivity extends BaseView
{
    String[] availableLanguages;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_activity);

        UserLogic userLogic = new UserLogic();
        User user = userLogic.get();
        // The grid shows exactly these strings, in the order the user record returns them.
        availableLanguages = user.getAvailableLanguages();

        GridView gridView = (GridView)findViewById(R.id.grv_languages);
        LanguageGridAdapter gridAdapter = new LanguageGridAdapter(this, availableLanguages);
        gridView.setAdapter(gridAdapter);
    }
    @Override
    public void onBackPressed()
    {
        // Back navigation is disabled until a language is chosen
    }

    public void changeLanguage(String language)
    {
        if(updateLanguage(language))
        {
            Toast.makeText(this,R.string.languageChanged,Toast.LENGTH_SHORT).show();
            // The second toast is shown after this screen has already finished.
            restartApplication();
            Toast.makeText(this, R.string.userSettingsSaved, Toast.LENGTH_SHORT).show();
        }
        else
        {
            MessageHandler.showMessageDialog(this, R.string.error, MessageHandler.ERROR);
        }

    }

    /**
     * The locale is applied before the save, so it stays in effect on the device even when the
     * update fails; the return value reports only whether the save succeeded.
     */
    private boolean updateLanguage(String language)
    {
        AndroidUtils.changeLanguage(language, this);
        User user = getLoggedUser();
        user.setLanguage(language);
        UserLogic userLogic = new UserLogic();
        return userLogic.update(user).isSucceeded();
    }

    private void restartApplication()
    {
        Intent startActivity = new Intent(this,MainActivity.class);
        // The firstStart extra marks this launch for MainActivity, and finish removes the language
        // screen so back cannot return to it.
        startActivity.putExtra("firstStart",true);
        startActivity(startActivity);
        finish();
    }

}
