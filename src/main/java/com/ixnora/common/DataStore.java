/*
 * Stores plain objects field by field in Android SharedPreferences using reflection, and reads
 * them back into new instances. It also works with files under external storage: it resizes or
 * decodes images to disk, reads whole files into byte arrays, deletes paths, and copies a download
 * stream to disk while posting progress to a Handler. The preference methods need the Context from
 * the one-argument constructor. The no-argument constructor leaves it null, so those methods then
 * fail inside their try blocks and return false or null. save and get must agree on the
 * preferences file name and on how each type is encoded for a value to come back unchanged.
 */
package com.ixnora.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.ixnora.file.ExternalStorageAccess;
import com.ixnora.user.User;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class DataStore implements ExternalStorageAccess {

    private static final String TAG = "DataStore";
    private Context context;

    private static final String CLASS_STRING = "class java.lang.String";
    /**
     * Matches Class.toString() for String[]; get uses it to split stored comma-joined text back
     * into an array.
     */
    private static final String CLASS_STRING_ARRAY = "class [Ljava.lang.String;";

    public DataStore() {
    }

    public DataStore(Context context) {
        super();
        this.context = context;
    }

    // INTERNAL MEMORY METHODS

    /*
     * SAVE METHOD
     */
    public boolean save(Object object) {
        // A null name makes the preferences file the object's fully qualified class name, the same
        // name that get(Class) and delete(Class) use.
        return save(null, object);
    }

    /*
     * SAVE METHOD
     */
    public boolean save(String name, Object object) {
        boolean returnBool = false;

        try {
            SharedPreferences.Editor editor;

            if (name != null) {
                editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
            } else {
                editor = context.getSharedPreferences(object.getClass().getName(), Context.MODE_PRIVATE).edit();
            }

            // getDeclaredFields returns only the fields declared by this exact class, so inherited
            // fields are not stored.
            Field[] fields = object.getClass().getDeclaredFields();
            for (Field field : fields) {

                field.setAccessible(true);
                final Class<?> cl = field.getType();
                // ArrayList and User fields are skipped, so after get they hold whatever the
                // no-argument constructor leaves in them.
                if (cl == ArrayList.class) {
                    continue;
                } else if (cl == User.class) {
                    continue;
                } else if ((cl == Float.class) || (cl == float.class)) {
                    // putFloat, putLong and putInt take primitives, so a null Float, Long or
                    // Integer field throws here; the catch then returns false with nothing
                    // committed.
                    editor.putFloat(field.getName(), (Float) field.get(object));
                } else if ((cl == Long.class) || (cl == long.class)) {
                    editor.putLong(field.getName(), (Long) field.get(object));
                } else if ((cl == Integer.class) || (cl == int.class)) {
                    editor.putInt(field.getName(), (Integer) field.get(object));
                } else {
                    // Everything else, Double and String[] included, goes through toString; a type
                    // it cannot convert, such as boolean, throws, so save returns false and no
                    // field is written.
                    String s = toString(field.get(object));
                    editor.putString(field.getName(), s);
                }
            }

            // commit writes synchronously and returns whether the write succeeded.
            returnBool = editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "save", e);
        }

        return returnBool;
    }

    public Object get(Class clas) {
        return get(clas.getName(), clas);
    }


    public Object get(String name, Class clas) {

        Object returnObject = null;

        try {
            SharedPreferences preferences =
                    context.getSharedPreferences(name, Context.MODE_PRIVATE);

            // newInstance needs an accessible no-argument constructor; without one the catch
            // returns null.
            returnObject = clas.newInstance();

            Field[] fields = returnObject.getClass().getDeclaredFields();

            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }

                field.setAccessible(true);

                final Class<?> cl = field.getType();
                if (cl == ArrayList.class) {
                    continue;
                } else if (cl == User.class) {
                    continue;
                } else if ((cl == Float.class) || (cl == float.class)) {
                    // A missing key yields a sentinel instead of zero: NaN for floats, and
                    // Long.MIN_VALUE or Integer.MIN_VALUE for longs and ints.
                    float value = preferences.getFloat(field.getName(), Float.NaN);
                    field.set(returnObject, value);
                } else if ((cl == Long.class) || (cl == long.class)) {
                    long value = preferences.getLong(field.getName(), Long.MIN_VALUE);
                    field.set(returnObject, value);
                } else if ((cl == Integer.class) || (cl == int.class)) {
                    int value = preferences.getInt(field.getName(), Integer.MIN_VALUE);
                    field.set(returnObject, value);
                } else if ((cl == Double.class) || (cl == double.class)) {
                    // save stores doubles as text, so they are read back as strings; a missing key
                    // parses to Double.MIN_VALUE, the smallest positive double, not a negative
                    // number.
                    String value = preferences.getString(field.getName(), Double.toString(Double.MIN_VALUE));
                    field.set(returnObject, Double.valueOf(value));
                } else {
                    // A String field with no stored key becomes null. For a String[] the text is
                    // split on commas: "a,b" gives {"a","b"}, "" gives a one-element array holding
                    // "", and items that held commas split into extra elements. A missing key
                    // makes split throw, and get returns null.
                    final String string = preferences.getString(field.getName(), null);
                    if (CLASS_STRING_ARRAY.equals(field.getType().toString())) {
                        field.set(returnObject, string.split(","));
                    } else {
                        field.set(returnObject, string);
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "GET " + e.getLocalizedMessage());
            // Any failure discards the partly filled instance and returns null.
            returnObject = null;
        }

        return returnObject;
    }

    /**
     * Clears only the preferences file named after the class, so data saved under an explicit name
     * stays in place.
     */
    public boolean delete(Class clas) {
        try {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(clas.getName(), Context.MODE_PRIVATE).edit();

            editor.clear();
            editor.remove(clas.getName());

            Log.d(TAG, "delete:" + clas.getName());

            return editor.commit();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }

    public boolean delete(Object object) {
        return delete(object.getClass());
    }

    /*
     * INNER HELPER METHODS
     */
    public String toString(Object input) throws UnsupportedOperationException {
        // Arrays are joined with commas and the last comma is dropped: {"a","b","c"} builds
        // "a,b,c," and ends as "a,b,c". An empty array yields "".
        if (null == input) {
            return null;
        } else if (input instanceof String) {
            return (String) input;
        } else if (input instanceof String[]) {
            StringBuffer sb = new StringBuffer();
            for (String item : (String[]) input) {
                sb.append(item);
                sb.append(",");
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        } else if (input instanceof Object[]) {
            StringBuffer sb = new StringBuffer();
            for (Object item : (Object[]) input) {
                sb.append(item);
                sb.append(",");
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        } else if (input instanceof Double) {
            return Double.toString((Double) input);
        }

        // Primitive arrays and every other type, Boolean included, end up here.
        throw new UnsupportedOperationException("No toString conversion for class type "
                + input.getClass().getName());
    }

    // EXTERNAL MEMORY ACCESS
    @Override
    public boolean isExternalStorageAvailable() {
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean save(String photo) {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * h and w are the target height and width. createScaledBitmap takes width first, hence the w,
     * h order. Scaling ignores the aspect ratio and uses no filtering.
     */
    @Override
    public boolean save(String photo, int h, int w) {

        boolean res;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Reads and then overwrites the same path under Config.EXTERNAL_PATH, so the original is
        // replaced by a JPEG at quality 80 whatever its extension. An image that cannot be decoded
        // returns false before anything is written.
        Bitmap bMap = BitmapFactory.decodeFile(Config.EXTERNAL_PATH + photo, options);
        if (bMap == null) {
            return false;
        }
        //resized
        Bitmap rMap = Bitmap.createScaledBitmap(bMap, w, h, false);
        File file = new File(Config.EXTERNAL_PATH + photo);
        try {
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            rMap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
            fOut.close();
            res = true;
        } catch (IOException e) {
            Log.e(TAG, "Can't save image to SD");
            res = false;
        }
        return res;
    }

    @Override
    public boolean save(String photo, String data) {

        boolean res;
        // data holds Base64 image bytes in any format BitmapFactory can decode. They are
        // re-encoded as PNG, which is lossless and ignores the quality of 80, then written over
        // Config.EXTERNAL_PATH + photo.
        byte[] decodedImage = Base64.decode(data, Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
        if (b == null) {
            return false;
        }
        File file = new File(Config.EXTERNAL_PATH + photo);
        try {
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 80, fOut);
            fOut.flush();
            fOut.close();
            res = true;
        } catch (IOException e) {
            Log.e(TAG, "Can't save image to SD");
            res = false;
        }
        return res;
    }

    @Override
    public byte[] open(String file) {

        byte[] array = null;
        try {
            File bufferFile = new File(file);
            InputStream is = new FileInputStream(bufferFile);

            // The buffer is sized from the file length; the int cast limits files to
            // Integer.MAX_VALUE bytes.
            array = new byte[(int) bufferFile.length()];

            // Read data from file before closing stream
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked for, so offset advances until the buffer is
            // full or read returns -1 at end of stream.
            while ((offset < array.length)
                    && ((numRead = is.read(array, offset, array.length - offset)) >= 0)) {
                offset += numRead;
            }
            // If the stream ends early this throws into the catch, which logs and returns null; a
            // missing file also returns null.
            if (offset < array.length) {
                throw new IOException("Could not completely read file "
                        + bufferFile.getName());
            }

            is.close();

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            array = null;
        }
        return array;
    }

    @Override
    public boolean delete(String path) {
        try {
            File file = new File(path);
            // Returns false when the file is absent or cannot be removed; a directory is removed
            // only if it is empty.
            return file.delete();

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public boolean save(String outFileName, InputStream responseStream, Handler messageHandler) {
        BufferedOutputStream outStream = null;
        try {
            // The output always goes under Config.EXTERNAL_PATH. outFileName is resolved relative
            // to it, and an existing file is overwritten.
            File basePath = new File(Config.EXTERNAL_PATH);

            /* Create the Base dir if it doesn't exist. */
            if (!basePath.exists() && !basePath.mkdirs()) {
                Log.e(TAG, "failed to create directory");
                return false;
            }

            /* open a new file under Base with the given filename. */
            File outFile = new File(basePath.getPath(), outFileName);

            /* buffers for reading. */
            int len;
            byte[] buf = new byte[2048];

            /* number of bytes read. */
            int readBytes = 0;

            /* Estimate of total bytes in stream. */
            double estimate = (80 * 960);
            /* maximum value of the reported progress */
            int threshold = (int) (estimate / 0.9);
            // Progress is reported every 4096 counted bytes against a fixed estimate of 76800, so
            // threshold is (int)(76800 / 0.9) = 85333. Each report adds a head start of 7680:
            // after two reads readBytes is 4096 and the bar gets 11776 of 85333. Once readBytes +
            // 7680 reaches 85333, every report is 99 of 100.
            int nextThreshold = 4096;

            outStream = new BufferedOutputStream(new FileOutputStream(outFile));

            while ((len = responseStream.read(buf)) != -1) {
                outStream.write(buf, 0, len);
                // Adds the buffer size for each read, not len, so the counter tracks the number of
                // reads.
                readBytes += 2048;


                if (readBytes >= nextThreshold) {
                    nextThreshold += 4096;
                    if ((readBytes + (estimate * 0.1)) < threshold) {
                        updateProgressBar(readBytes + (int) (estimate * 0.1), threshold, messageHandler);
                    } else {
                        updateProgressBar(99, 100, messageHandler);

                    }
                }
            }
            outStream.flush();
            // The finally block still runs after this return. Any exception while copying returns
            // false and leaves whatever was already written.
            return true;

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            try {
                // This method closes responseStream on every path, the early mkdirs return
                // included; errors from either close are ignored.
                if (responseStream != null) {
                    responseStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    public void updateProgressBar(int value, int max, Handler messageHandler){
        if (messageHandler == null){
            return;
        }

        // what is always 1, arg1 the current value and arg2 the maximum. Receivers must show value
        // out of max, since max is 85333 or 100 depending on the phase.
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = value;
        msg.arg2 = max;
        messageHandler.sendMessage(msg);
    }
}
