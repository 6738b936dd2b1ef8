/*
 * Shows the picture attachments named in the "filenameList" extra as a swipeable gallery and lets
 * the user delete one with a long press. The inner ImageAdapter decodes each picture up front and
 * tags each item view with its filename. The long-click handler reads that tag, deletes the
 * matching .jpg file, drops the entry from the adapter and returns every deletion made so far to
 * the caller as the activity result. Removing the last picture closes the activity.
 */
package com.ixnora.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.Config;
import com.ixnora.ui.R;
import com.ixnora.ui.view.BaseView;
import com.ixnora.ui.view.CustomAlertBuilder;

import java.util.ArrayList;

public class AttachmentsViewActivity extends BaseView
{
    public static final String TAG = "AttachmentsViewActivity";
    /**
     * Collects each filename deleted during this visit. The whole list is sent again after every
     * deletion, so the final result covers all of them, not only the latest.
     */
    final ArrayList<String> removedFilenames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachments_view_activity);
        initToolbar();

        Gallery gallery = (Gallery) findViewById(R.id.gallery);

        Bundle extras = getIntent().getExtras();
        final ArrayList<String> filenames = extras.getStringArrayList("filenameList");
        // The adapter's ArrayAdapter base is built on this same list object, so removing entries
        // through the adapter also changes the count the gallery sees.
        final ImageAdapter adapter = new ImageAdapter(this, filenames);
        gallery.setAdapter(adapter);

        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                AndroidUtils.setSelectedLanguage(AttachmentsViewActivity.this);
                CustomAlertBuilder builder = new CustomAlertBuilder(AttachmentsViewActivity.this);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // getView set the tag to the filename, so it still names the right picture
                        // after earlier deletions have shifted positions.
                        String filename = (String)view.getTag();
                        // For a filename such as "img1" the file deleted is Config.EXTERNAL_PATH +
                        // "img1.jpg", the same path the adapter decoded.
                        String pathName = Config.EXTERNAL_PATH + filename + ".jpg";
                        // The adapter and the result are touched only when the file was actually
                        // deleted; otherwise the list stays as it was and an error toast is shown.
                        if(fileAccess.delete(pathName))
                        {
                            adapter.removeItem(filename);
                            removedFilenames.add(filename);
                            Intent data = new Intent();
                            data.putStringArrayListExtra("removed",removedFilenames);
                            setResult(REQUEST_VIEW_ATTACHMENTS, data);
                            // Refreshing after removeItem makes the gallery drop the view, and
                            // getCount below then reflects the shorter list.
                            adapter.notifyDataSetChanged();
                            // With no pictures left there is nothing to show, so the activity
                            // closes and delivers the result set above.
                            if(adapter.getCount() == 0)
                            {
                                finish();
                            }
                            Toast.makeText(getApplicationContext(), R.string.pictureRemoved, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), R.string.removeNotSuccess, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                });
                builder.setMessage(getText(R.string.removePicture) + "?");
                builder.setIcon(R.drawable.action_about);
                builder.setTitle(getText(R.string.info));
                // Back and outside touches cannot dismiss the dialog; it closes only through OK or
                // through Cancel, which does nothing.
                builder.setCancelable(false);
                builder.create();

                AndroidUtils.checkDialogStyles(builder.show());
                // Returning true consumes the long click so no ordinary click follows.
                return true;
            }
        });
    }

    /**
     * Keeps two lists aligned by index: the filenames, shared with the ArrayAdapter base, and the
     * decoded bitmaps. Both must change together or getView would pair a picture with the wrong
     * filename.
     */
    public class ImageAdapter extends ArrayAdapter<String>
    {
        ArrayList<Bitmap> bitmapList = new ArrayList<>();
        ArrayList<String> filenames;
        private Context mContext;

        public ImageAdapter(Context c, ArrayList<String> filenames)
        {
            super(c, R.layout.attachment_image_template,filenames);
            mContext = c;
            for (String filename : filenames)
            {
                // Every picture is decoded once here rather than in getView, so all of them stay
                // in memory while the gallery is open.
                bitmapList.add(BitmapFactory.decodeFile(Config.EXTERNAL_PATH + filename + ".jpg"));
            }
            this.filenames = filenames;
        }

        /**
         * Removes the entry at the filename's index from both lists. The filename must be in the
         * list, because an index of -1 would make remove throw.
         */
        public void removeItem(String item)
        {
            int index = filenames.indexOf(item);
            filenames.remove(index);
            bitmapList.remove(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled view when the gallery supplies one. The template layout's root
            // must be an ImageView, as the cast below requires.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.attachment_image_template, null);
            }
            ImageView imageView = (ImageView)convertView;
            imageView.setImageBitmap(bitmapList.get(position));
            convertView.setTag(filenames.get(position));
            return convertView;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Log.i(TAG, "onBackPressed");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
