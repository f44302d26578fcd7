/*
 * Covers how pictures and videos travel between Android and the engine: picking from the gallery
 * or the camera, turning by the recorded orientation, handing bitmaps over, sharing through the
 * FileProvider, saving to public storage behind a permission check, encoding as PNG or JPEG, and
 * passing a picked video's URI. Native graphics mode makes bitmaps compress and decode real bytes.
 * Gallery and DecodingMedia make the decoded size depend on the file the test wrote. Activity
 * results are injected with ShadowActivity.receiveResult, and the engine's side is read from
 * Engine's recorded calls.
 */
package com.syvara.gu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.syvara.picmix.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

/** Gallery picture, camera picture, share, save, compress, gallery video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PicturesTest.DecodingMedia.class)
public class PicturesTest {
    MainActivity activity;
    ShadowActivity shadow;

    /** The gallery app's part: serves one picture, with its ORIENTATION column. */
    public static class Gallery extends ContentProvider {
        /**
         * These fields are static because Robolectric builds the provider instance itself; each
         * test sets them before the app queries the provider.
         */
        static File picture;
        static int orientation;
        public boolean onCreate() { return true; }
        /**
         * The query ignores its arguments and returns one row holding only the orientation column,
         * which is enough for the rotation lookup.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
            cursor.addRow(new Object[]{orientation});
            return cursor;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Robolectric's getBitmap makes up a 100x100 bitmap; the device's decodes the stream. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        /**
         * The resolver routes the stream to Gallery.openFile, so the decoded size is that of the
         * file the test wrote. BitmapFactory returns null if the bytes do not decode, and the
         * try-with-resources block closes the stream either way.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    public void setUp() throws InterruptedException {
        activity = Engine.launch().get();
        shadow = shadowOf(activity);
    }

    @After
    public void tearDown() throws Exception {
        Engine.reset();
    }

    /**
     * The quality of 90 matters only for JPEG, because PNG is lossless.
     */
    static void write(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    @Test
    public void galleryPictureIsTurnedAndPassed() throws Exception {
        activity.showImagePicker();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(MainGUActivity.SELECT_PICTURE, request.requestCode);
        assertEquals("image/*", ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Gallery.picture = new File(activity.getCacheDir(), "picked.png");
        // A 4x2 picture with orientation 90 should reach the engine turned, as 2x4.
        write(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG, Gallery.picture);
        Gallery.orientation = 90;
        // Registering the provider under the "gallery" authority lets the content URI below
        // resolve to it.
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        Intent picked = new Intent().setData(Uri.parse("content://gallery/images/1"));

        // A cancelled result and an OK result without data must both be ignored, even though the
        // first one carries a valid URI.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, picked);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(Engine.calls("passBitmap").isEmpty());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, picked);
        // The turned 2x4 bitmap is passed with flag 0 and an empty pack on the calling thread,
        // unlike the camera path below.
        assertEquals("passBitmap 2x4 0  " + Thread.currentThread().getName(), Engine.await("passBitmap"));
    }

    @Test
    public void cameraPictureIsPassedOnTheGLThreadWhenTheEngineCanTakeIt() throws Exception {
        // The camera result is read from this fixed file in the app's external pictures folder.
        // With EXIF rotation 270, the 6x2 JPEG should arrive as 2x6.
        File camera = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera.jpg");
        write(Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG, camera);
        ExifInterface exif = new ExifInterface(camera.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();

        ((MainGUActivity) activity).onActivityResult(MainGUActivity.TAKE_CAMERA_PICTURE, Activity.RESULT_OK, null);
        assertEquals(camera.getAbsolutePath(), Pictures.cameraTempFileAbsolutePath);
        assertTrue(Pictures.hasUnpassedCameraBitmap);
        // A drained GL queue still passes nothing until Engine.canPassBitmap is set, so the bitmap
        // stays pending.
        Engine.drainGL();
        assertTrue(Engine.calls("passBitmap").isEmpty());

        Engine.canPassBitmap = 1;
        Pictures.cameraPackList = "pack";
        // Once the engine can take the bitmap, the pending file is passed with flag 1 and the
        // current pack list on the GL thread, and the pending flag is cleared.
        Pictures.passTheCameraTempFile();
        assertFalse(Pictures.hasUnpassedCameraBitmap);
        assertTrue(Engine.await("passBitmap").startsWith("passBitmap 2x6 1 pack GLThread"));
    }

    @Test
    public void sharedPictureGoesThroughTheFileProvider() throws Exception {
        byte[] data = {1, 2, 3};
        // True selects PNG: the bytes go unchanged into shared.png, and a chooser wraps a SEND
        // intent that grants read access to the FileProvider URI.
        Pictures.sharePictureFileData(data, true);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.syvara.picmix.fileprovider/pictures/shared.png", uri.toString());
        File shared = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shared.png");
        assertArrayEquals(data, Files.readAllBytes(shared.toPath()));

        // False selects JPEG, which changes both the MIME type and the file extension.
        Pictures.sharePictureFileData(data, false);
        send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/shared.jpg"));
    }

    @Test
    public void savedPictureNeedsThePermission() throws Exception {
        byte[] data = {4, 5, 6};
        // Without the storage permission, nothing is written: the user gets this message and the
        // permission is requested.
        assertEquals("Please grant the app permission to write to your storage, then try again.",
                Pictures.savePictureFileData(data, true));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // With the permission granted, the file goes into an app-named folder under public
        // Pictures, and a media-scanner broadcast names it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("The picture has been saved.", Pictures.savePictureFileData(data, false));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File saved = new File(scan.getData().getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicMix"), saved.getParentFile());
        // The name is "save" followed by six digit groups, so each save gets its own file.
        assertTrue(saved.getName().matches("save\\d{4}(-\\d\\d){5}\\.jpg"));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void compressionFollowsTheCode() {
        // Seeded random opaque pixels make every run produce the same bytes.
        Bitmap noisy = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) noisy.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
        // Code 3 gives PNG, recognized by its 0x89 'P' signature; codes 2 and 1 give JPEG at
        // qualities 20 and 97.
        byte[] png = Pictures.compressPicture(noisy, 3);
        byte[] low = Pictures.compressPicture(noisy, 2);
        byte[] high = Pictures.compressPicture(noisy, 1);
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        ByteArrayOutputStream q20 = new ByteArrayOutputStream(), q97 = new ByteArrayOutputStream();
        noisy.compress(Bitmap.CompressFormat.JPEG, 20, q20);
        noisy.compress(Bitmap.CompressFormat.JPEG, 97, q97);
        // The output must match Bitmap.compress byte for byte at the chosen quality.
        assertArrayEquals(q20.toByteArray(), low);
        assertArrayEquals(q97.toByteArray(), high);
    }

    @Test
    public void galleryVideoUrlIsPassed() throws InterruptedException {
        activity.showVideoPicker();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(MainGUActivity.SELECT_VIDEO, request.requestCode);
        assertEquals("video/*", ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A result with no data is dropped, so exactly one URI reaches the engine, passed as its
        // string.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/video/7")));
        assertEquals("[passVideoByURL content://gallery/video/7]", Engine.calls("passVideoByURL").toString());
    }
}
