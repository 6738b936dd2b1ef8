/*
 * Tests DataStore under Robolectric in two ways. An object with boxed Integer, Long and Float
 * fields is saved to preferences and read back by its class. A real JPEG is written under
 * Config.EXTERNAL_PATH and resized in place. A missing file and Base64 text that is no image must
 * both make save return false.
 */
package com.ixnora.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/** DataStore's objects kept in preferences and its photo files. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

	/**
	 * The fields are private, boxed and have no accessors, so DataStore has to read and set them
	 * itself. The class is static so it can be built without an outer instance.
	 */
	public static class Reading {
		private Integer count;
		private Long time;
		private Float speed;
	}

	@Test
	public void boxedNumberFieldsAreSavedAndRestored() {
		DataStore store = new DataStore(RuntimeEnvironment.getApplication());
		Reading reading = new Reading();
		reading.count = 3;
		reading.time = 1736930000000L;
		reading.speed = 1.5f;

		assertTrue(store.save(reading));

		// get is looked up by class and returns a plain object, hence the cast.
		Reading restored = (Reading) store.get(Reading.class);
		assertEquals(Integer.valueOf(3), restored.count);
		assertEquals(Long.valueOf(1736930000000L), restored.time);
		assertEquals(Float.valueOf(1.5f), restored.speed);
	}

	@Test
	public void photoIsResizedToTheGivenHeightAndWidthAndWhatIsNoImageGivesFalse() throws Exception {
		// as on a device, a missing file or bytes that are no image decode to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		DataStore store = new DataStore(RuntimeEnvironment.getApplication());
		// The folder may not exist yet in the test's sandbox, and FileOutputStream would fail
		// without it.
		new File(Config.EXTERNAL_PATH).mkdirs();
		try (FileOutputStream out = new FileOutputStream(Config.EXTERNAL_PATH + "photo.jpg")) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}

		// The 40x40 source comes back 30 high and 60 wide, which shows that the height argument
		// comes first.
		assertTrue(store.save("photo.jpg", 30, 60));

		Bitmap resized = BitmapFactory.decodeFile(Config.EXTERNAL_PATH + "photo.jpg");
		assertEquals(30, resized.getHeight());
		assertEquals(60, resized.getWidth());
		assertFalse(store.save("missing.jpg", 30, 60));
		// The two-argument save takes Base64 data; plain text encoded this way decodes to null
		// under the setting above.
		assertFalse(store.save("text.png", Base64.encodeToString("not an image".getBytes(), Base64.DEFAULT)));
	}
}
