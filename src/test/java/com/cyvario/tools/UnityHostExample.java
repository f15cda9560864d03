/*
 * Every helper works on Robolectric's shadows instead of a device. start registers MediaProvider
 * under the media authority and builds the activity; choose and answer feed a dialog click or an
 * activity result and then take the next started intent; output writes to the Uri a request names
 * as its output. The test method chains them in that order, answering the picker and then the
 * crop. It ends with runUntilFinished, which pumps the main looper so that work posted from the
 * upload's thread gets delivered.
 */
package com.cyvario.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part and the phone's, with Robolectric as the Android host: starts AvatarHelper
 * with the extras uploadurl, cmdid and saveurl from the system properties of those names, picks
 * chooser item -Dchoice (0 camera, 1 gallery), answers the camera or gallery with the image file
 * -Dimage and the crop screen with its centre square scaled to outputX, then runs until the
 * activity finishes, printing Android's log. The tests use its phone helpers too.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** The phone's media provider, as far as Android asks it: it indexes a camera's file:// output. */
    public static class MediaProvider extends ContentProvider {
        private final List<File> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Each call records the path and returns a content Uri whose id is the path's index in
            // the list, so the first file gets id 0 and openFile can find it again.
            files.add(new File(path));
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size() - 1));
            return scanned;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The Uri's id picks the recorded file, and the mode string, such as "w", is turned
            // into open flags.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts AvatarHelper as the game does, on a phone with an SD card. */
    static AvatarHelper start(String uploadUrl, int cmdId, String saveUrl) {
        // Mounted is set on every start, so a test that needs another state must set it after
        // start returns.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvatarHelper.class)
                .putExtra("uploadurl", uploadUrl).putExtra("cmdid", cmdId).putExtra("saveurl", saveUrl);
        // setup runs the activity through create, start and resume, so its chooser dialog is up
        // when this returns.
        return Robolectric.buildActivity(AvatarHelper.class, intent).setup().get();
    }

    /** Clicks a chooser item; returns the request it started, or null. */
    static Intent choose(Activity activity, int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // null means the click started nothing, as when storage is missing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Gives a request its result; returns the next request, or null. */
    static Intent answer(Activity activity, Intent request, int resultCode, Intent data) {
        // Robolectric matches the intent to the startActivityForResult call that sent it and
        // delivers onActivityResult with that request code.
        shadowOf(activity).receiveResult(request, resultCode, data);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens a camera's or crop screen's output for writing. */
    static OutputStream output(Intent request) throws FileNotFoundException {
        Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        return RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri);
    }

    static void runUntilFinished(Activity activity) throws InterruptedException {
        // Runs at most 2000 rounds of idle plus a 5 ms sleep, about ten seconds, then returns even
        // if the activity is unfinished. The sleep gives the upload's own thread time to answer.
        for (int i = 0; i < 2000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Without -Dimage, getProperty gives null and new File throws NullPointerException.
        File image = new File(System.getProperty("image"));
        AvatarHelper activity = start(System.getProperty("uploadurl"), Integer.getInteger("cmdid", 0),
                System.getProperty("saveurl"));
        Intent request = choose(activity, Integer.getInteger("choice", 1));
        // A camera writes the image into the capture's output and returns no data; a gallery
        // returns the file's Uri.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            try (OutputStream out = output(request)) {
                Files.copy(image.toPath(), out);
            }
            request = answer(activity, request, Activity.RESULT_OK, null);
        } else {
            request = answer(activity, request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        }
        // The crop request's data is the Uri to crop; if it does not decode as an image, the crop
        // is cancelled.
        Bitmap input = BitmapFactory.decodeFile(request.getData().getPath());
        if (input == null) {
            answer(activity, request, Activity.RESULT_CANCELED, null);
        } else {
            // Cuts the largest centred square and scales it. For example, an 800x600 image gives
            // side 600 at x 100, y 0, then 120x120 when outputX is 120; without outputX the square
            // keeps its size.
            int side = Math.min(input.getWidth(), input.getHeight());
            int size = request.getIntExtra("outputX", side);
            Bitmap cropped = Bitmap.createScaledBitmap(Bitmap.createBitmap(input,
                    (input.getWidth() - side) / 2, (input.getHeight() - side) / 2, side, side), size, size, true);
            // The file is written only when the crop asked for one, and the bitmap is returned
            // either way.
            if (request.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null) {
                try (OutputStream out = output(request)) {
                    cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            answer(activity, request, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        }
        runUntilFinished(activity);
    }
}
