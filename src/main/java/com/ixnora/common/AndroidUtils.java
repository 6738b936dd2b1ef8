package com.ixnora.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.Toast;

import com.ixnora.file.FileAccessFactory;
import com.ixnora.ui.R;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Static methods for Android.
 */
public class AndroidUtils
{
    public static final int REQUEST_CAMERA_IMAGE_CAPTURE = 535;

    /**
     * Get a string resource from a string with the name of the resource id.
     * @param name
     * @param context
     * @return String|null
     */
    public static String getStringResourceByName(String name, Context context)
    {
        try {
            // The package name is fixed, so lookups always use that package. An unknown name
            // yields id 0, whose getString throws, and the catch returns null.
            int resId = context.getResources().getIdentifier(name, "string", "com.ixnora.ui");

            return context.getString(resId);
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Change the user selected language.
	 * 
	 * @param language
	 * @param context 
	 */
	public static void changeLanguage(String language, Context context) 
	{
        Locale locale = new Locale(language);
        // This changes the JVM-wide default locale, not only this context.
        Locale.setDefault(locale);
        final Configuration config = new Configuration();
        // Only the locale is set on the new Configuration before it is applied to the application
        // resources.
        config.locale = locale;
        context.getApplicationContext().getResources().updateConfiguration(config, null);
	}

	/**
	 * Used in the alert dialog to give the buttons a light style.
	 * @param alertDialog
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void checkDialogStyles(AlertDialog alertDialog)
	{
		// only change the styles for api below honeycomb
		if(android.os.Build.VERSION.SDK_INT < 11){
			Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

			if(neutralButton != null) {
				neutralButton.setBackgroundResource(R.drawable.btn_default_holo_light);
				neutralButton.setTextColor(Color.parseColor("#000000"));
			}

			if(positiveButton != null){
				positiveButton.setBackgroundResource(R.drawable.btn_default_holo_light);
				positiveButton.setTextColor(Color.parseColor("#000000"));
			}

			if(negativeButton != null){
				negativeButton.setBackgroundResource(R.drawable.btn_default_holo_light);
				negativeButton.setTextColor(Color.parseColor("#000000"));
			}
		}
	}

	/**
	 * Set the language for this Android client according to the language of the stored user.
	 * @param context Application context
	 */
	public static void setSelectedLanguage(Activity context)
	{
		User user = new UserLogic().get();
		// With no stored user, the language is left unchanged.
		if (user != null) {
			changeLanguage(user.getLanguage(), context);
		}
	}

	/**
	 * Force the overflow menu to be shown by clearing the permanent menu key flag.
	 * @param context
	 */
	public static void getOverflowMenu(Context context) 
	{
		 try {
			ViewConfiguration config = ViewConfiguration.get(context);
		    // The field is static, so the config instance passed to setBoolean is ignored. If the
		    // field does not exist, getDeclaredField throws and the exception is only printed.
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean hasStorageWritePermission(Context context)
	{
        // Runtime permissions exist only from API 23. Below that the manifest grant applies, so
        // this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Switch to the camera.
     *
     * @param activity to return to
     * @return id of the photo, or null if the file could not be prepared
     */
    public static String startCamera(final Activity activity)
    {
        // The id is returned even when no activity resolves the intent. In that case no camera is
        // started and no file is named.
        final String photoId = UUID.randomUUID().toString();

        // launch camera activity for result
        Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
        // checking the package manager is important!
        if (camera.resolveActivity(activity.getPackageManager()) != null) {
            File path = new File(Config.EXTERNAL_PATH);
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    Log.d("MHG_MOBILE", "failed to create directory");
                    return null;
                }
            }
            File file;
            try {
                file = new File(path.getPath(), photoId + ".jpg");
            } catch (Exception ex) {
                Log.d("MHG_MOBILE", "failed to create image file");
                return null;
            }

            // The authority must match a FileProvider declared with this name, or getUriForFile
            // throws.
            Uri capturedImageUri = FileProvider.getUriForFile(activity, "com.ixnora.ui.fileprovider", file);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

            // The result comes back in onActivityResult with REQUEST_CAMERA_IMAGE_CAPTURE.
            activity.startActivityForResult(camera, REQUEST_CAMERA_IMAGE_CAPTURE);
        }

        return photoId;
    }

    /**
     * Resize captured photo to the size from app preferences and save it.
     *
     * @param activity used for preferences and messages
     * @param photoId is unique identifier for the photo currently being saved
     */
    public static void resizeAndSavePhoto(Activity activity, final String photoId)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored value must be a key of Config.CAMERA_RESOLUTION ("1", "2" or "3").
        String preferredSize = preferences.getString("camera_resolution", Config.DEFAULT_CAMERA_SIZE);
        if (preferredSize == null) {
            preferredSize = Config.DEFAULT_CAMERA_SIZE;
        }

        int[] widthHeight = getImageWidthHeight(photoId + ".jpg");
        int width = widthHeight[0];
        int height = widthHeight[1];
        int newWidth;
        int newHeight;

        // Only the first preset number is used, for the longer side. The other side keeps the
        // aspect ratio with integer division, so 3264x2448 at "2" gives 1024x768.
        if (width > height) {
            newWidth = Config.CAMERA_RESOLUTION.get(preferredSize) [0];
            newHeight = (newWidth * height) / width;
        } else {
            newHeight = Config.CAMERA_RESOLUTION.get(preferredSize) [0];
            newWidth = (newHeight * width) / height;
        }

        try {
            if (!FileAccessFactory.getInstance().save(photoId + ".jpg", newHeight, newWidth)) {
                Toast.makeText(activity, R.string.pictureCreatingError, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read the width and height of a picture without decoding it.
     *
     * @param fileName of the picture
     * @return width and height
     */
    private static int[] getImageWidthHeight(String fileName)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read and no bitmap is allocated. If the file cannot be decoded,
        // outWidth and outHeight are -1.
        options.inJustDecodeBounds = true;
        // EXTERNAL_PATH ends in "/", so the file name is appended directly.
        BitmapFactory.decodeFile(Config.EXTERNAL_PATH + fileName, options);

        int[] widthHeight = new int[3];
        widthHeight[0] = options.outWidth;
        widthHeight[1] = options.outHeight;

        return widthHeight;
    }

    /**
     * Get the rotation of an image from its EXIF orientation.
     *
     * @param fileName of the photo
     * @return degrees
     */
    public static int getImageOrientation(Context context, Uri uri, String fileName)
    {
        int degrees = 0;

        try {
            context.getContentResolver().notifyChange(uri, null);
            File f = new File(fileName);
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            // A missing tag reads as 0. That value and the flip orientations all give 0 degrees.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return degrees;
    }


    /**
     * Write string array to file in internal storage.
     *
     * @param content
     * @param name
     * @param context
     */
    public static void writeStringArrayToFile(ArrayList<String> content, String name, Context context)
    {
        try (FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // MODE_PRIVATE replaces any existing file of the same name. The stream is closed even
            // when a write fails.
            if (fos != null) {
                for(String line : content) {
                    // No line separator is written, so callers must end each line themselves.
                    // Otherwise readLinesFromFile returns them joined. The bytes use the platform
                    // default charset.
                    fos.write(line.getBytes());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read all lines from file in internal storage.
     *
     * @param name of file
     * @param context
     */
    public static ArrayList<String> readLinesFromFile(String name, Context context)
    {
        ArrayList<String> result = new ArrayList<>();
        String line;

        try {
            FileInputStream fis = context.openFileInput(name);
            // Decodes with the platform default charset. A missing file is printed and yields an
            // empty list.
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            while ((line = br.readLine()) != null) {
                result.add(line);
            }

            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }
}
