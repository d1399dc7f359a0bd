/*
 * Drives ImagePicker through its source dialog and the screen it starts, answers that screen, and
 * decodes the picker's image bytes to check size, cropping and format. The camera feature is
 * switched on before each test so the dialog offers a choice. Item 0 leads to a library pick, item
 * 1 to a request answered with a bitmap in the data extra, and item 2 cancels.
 */
package com.pelsaro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.javascript.AppTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

public class ImagePickerTest extends AppTest {
    private final ImagePicker picker = new ImagePicker();

    @Before
    public void camera() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /**
     * A solid green image, so any pixel taken from outside the kept area shows up by its colour.
     */
    private static Bitmap image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        return bitmap;
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts a pick with the given target size and format, then taps the given dialog item.
     */
    private void choose(int targetSize, boolean isJpeg, int item) {
        assertTrue(picker.startPick(true, true, targetSize, true, isJpeg));
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private Bitmap pickFromLibrary(Bitmap image, int targetSize, boolean isJpeg) throws IOException {
        File file = File.createTempFile("picked", ".png");
        save(image, file.getPath());
        Uri uri = Uri.parse("content://gallery/images/1");
        // The cursor remembers the requested projection and returns the saved file's path only for
        // the MediaStore DATA column, so the picker reads the image from that file; any other
        // column reads as 1.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            private String[] columns;

            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                columns = projection;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return columns != null && MediaStore.Images.Media.DATA.equals(columns[column]) ? file.getPath() : "1";
            }

            @Override
            public void close() {
            }
        });
        choose(targetSize, isJpeg, 0);
        Intent request = answer(Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(Intent.ACTION_PICK, request.getAction());
        return picked();
    }

    private Bitmap picked() {
        // Exactly one done event must come before the bytes are read.
        assertEquals(List.of(GameEvent.IMAGE_PICKER_DONE), events());
        return BitmapFactory.decodeByteArray(picker.getImageData(), 0, picker.getImageData().length);
    }

    @Test
    public void libraryPickGivesTheImageCutToTheTarget() throws Exception {
        // A 400x300 image at target 100 comes back as a 100x100 square.
        Bitmap result = pickFromLibrary(image(400, 300), 100, false);
        assertEquals(100, result.getWidth());
        assertEquals(100, result.getHeight());
    }

    @Test
    public void sizeRulesAndSources() {
        // Target sizes 4 and 0 are refused, and -1 is refused when both leading flags are false.
        // With the camera feature off, -1 is accepted and the library pick starts at once, without
        // a dialog.
        assertFalse(picker.startPick(true, true, 4, true, false));
        assertFalse(picker.startPick(true, true, 0, true, false));
        assertFalse(picker.startPick(false, false, -1, true, false));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertTrue(picker.startPick(true, true, -1, true, false));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aboveThumbnailSizeTheLongerSideIsFitted() throws Exception {
        Bitmap result = pickFromLibrary(image(1000, 600), 800, true);
        // JPEG output starts with the 0xFF 0xD8 start-of-image marker; 1000x600 at target 800
        // scales by 0.8 to 800x480.
        assertEquals((byte) 0xFF, picker.getImageData()[0]);
        assertEquals((byte) 0xD8, picker.getImageData()[1]);
        assertEquals(800, result.getWidth());
        assertEquals(480, result.getHeight());
    }

    @Test
    public void thumbnailIsCroppedFromTheCentre() {
        // Red fills the leftmost and blue the rightmost 50 columns. The centre 200x200 square
        // spans columns 50 to 249, so a centre crop shrunk to 100 wide keeps only green at both
        // edges.
        Bitmap photo = image(300, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 50; x++) {
                photo.setPixel(x, y, Color.RED);
                photo.setPixel(299 - x, y, Color.BLUE);
            }
        }
        choose(100, false, 1);
        // The request carries no output extra, so the bitmap comes back in the result's data
        // extra.
        assertFalse(shadowOf(activity).peekNextStartedActivityForResult().intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        answer(Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Bitmap result = picked();
        assertEquals(100, result.getWidth());
        assertEquals(Color.GREEN, result.getPixel(0, 50));
        assertEquals(Color.GREEN, result.getPixel(99, 50));
    }

    @Test
    public void cancelsAndFailedPicksAreCancels() {
        // The dialog's cancel item, a cancelled library result and a URI with no cursor behind it
        // each give one cancel event.
        choose(100, false, 2);
        choose(100, false, 0);
        answer(Activity.RESULT_CANCELED, null);
        choose(100, false, 0);
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/2")));
        assertEquals(List.of(GameEvent.IMAGE_PICKER_CANCELED, GameEvent.IMAGE_PICKER_CANCELED, GameEvent.IMAGE_PICKER_CANCELED), events());
    }
}
