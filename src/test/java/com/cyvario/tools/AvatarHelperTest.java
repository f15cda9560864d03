/*
 * Drives AvatarHelper from outside under Robolectric, playing the chooser, camera, gallery and
 * crop screens with UnityHostExample's helpers. It checks the intents started, the progress
 * dialog, the bytes MockWebServer receives, the files left behind and the JSON that reaches Unity
 * through the log UnityPlayer writes under the tag Unity. Every test starts a fresh activity with
 * cmdid 7, which unityResult asserts, and the server is shut down after each test.
 */
package com.cyvario.tools;

import static com.cyvario.tools.UnityHostExample.answer;
import static com.cyvario.tools.UnityHostExample.choose;
import static com.cyvario.tools.UnityHostExample.output;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.cloudpokers.game.R;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AvatarHelperTest {
    private static final Intent PICKED = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private AvatarHelper start(boolean upload, String saveUrl) {
        // With upload false the uploadurl extra is null and AvatarHelper only saves; otherwise it
        // posts to the mock server's /avatar path.
        return UnityHostExample.start(upload ? server.url("/avatar").toString() : null, 7, saveUrl);
    }

    private static Intent bitmap(int size) {
        // The bitmap is square, so uploadedPngWidth can later check its side against the size
        // returned.
        return new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
    }

    private static void write(Intent request, String text) throws Exception {
        try (OutputStream out = output(request)) {
            out.write(text.getBytes());
        }
    }

    /** Runs until the activity finishes; returns the data Unity got last, under cmdid 7. */
    private static String unityResult(Activity activity) throws Exception {
        // If the activity never finishes, the assertion below fails rather than a stale log being
        // read.
        UnityHostExample.runUntilFinished(activity);
        assertTrue(activity.isFinishing());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // UnityPlayer logs the object and method before the JSON, so parsing starts at the first
        // brace. Only the last line is read, so a test with two activities checks each result as
        // soon as that activity finishes.
        String line = logs.get(logs.size() - 1).msg;
        JSONObject message = new JSONObject(line.substring(line.indexOf('{')));
        assertEquals(7, message.getInt("cmdid"));
        return message.getString("data");
    }

    private int uploadedPngWidth() throws Exception {
        // takeRequest blocks until a request arrives. A PNG starts with byte 0x89 and then PNG,
        // which compares as text because ISO-8859-1 maps each byte to one char.
        byte[] body = server.takeRequest().getBody().readByteArray();
        assertEquals("\u0089PNG", new String(body, 0, 4, "ISO-8859-1"));
        return BitmapFactory.decodeByteArray(body, 0, body.length).getWidth();
    }

    @Test
    public void galleryPhotoIsCroppedAndUploadedWhileProgressShows() throws Exception {
        // The odd ret value shows that the server's body reaches Unity unchanged rather than a
        // result AvatarHelper made up.
        server.enqueue(new MockResponse().setBody("{\"ret\":3}"));
        AvatarHelper activity = start(true, null);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.select_photo), chooser.getTitle().toString());
        assertArrayEquals(new String[]{activity.getString(R.string.take_photo), activity.getString(R.string.pick_photo)},
                chooser.getItems());
        Intent pick = choose(activity, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Intent crop = answer(activity, pick, Activity.RESULT_OK, PICKED);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(PICKED.getData(), crop.getData());
        // Without saveurl the crop asks for 120 pixels; the next test gets 600 when saveurl is
        // given.
        assertEquals(120, crop.getIntExtra("outputX", 0));

        answer(activity, crop, Activity.RESULT_OK, bitmap(120));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());
        assertEquals(activity.getString(R.string.dialogcontent_waitting_up),
                ((TextView) progress.findViewById(R.id.progress_text)).getText().toString());
        progress.onWindowFocusChanged(true); // as the window manager does once the dialog shows
        assertTrue(((AnimationDrawable) progress.findViewById(R.id.progress_image).getBackground()).isRunning());

        // unityResult pumps the looper until the upload callback has run. By then the dialog is
        // closed and the posted body is a PNG 120 wide, the size of the returned bitmap.
        assertEquals("{\"ret\":3}", unityResult(activity));
        assertFalse(progress.isShowing());
        assertEquals(120, uploadedPngWidth());
    }

    @Test
    public void photoTakenWithSaveurlIsCroppedTo600AndUploaded() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        File save = new File(Environment.getExternalStorageDirectory(), "save.png");
        AvatarHelper activity = start(true, save.getPath());
        Intent capture = choose(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        write(capture, "photo");
        File cameraFile = new File(AvatarHelper.TAKE_PHOTO_TO_TEMP_FILE_PATH);
        // The five bytes must land in AvatarHelper's temp file.
        assertEquals(5, cameraFile.length());

        // The camera returns no data, so the crop request points at the temp file instead.
        Intent crop = answer(activity, capture, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(cameraFile), crop.getData());
        assertEquals(600, crop.getIntExtra("outputX", 0));
        // With saveurl the crop screen is told to write its result there.
        assertEquals(Uri.fromFile(save), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        answer(activity, crop, Activity.RESULT_OK, bitmap(600));
        assertEquals("{\"ret\":0}", unityResult(activity));
        assertEquals(600, uploadedPngWidth());
        assertFalse(cameraFile.exists());
    }

    @Test
    public void cropThatOnlyWroteItsFileUploadsThatFile() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        AvatarHelper activity = start(true, null);
        Intent crop = answer(activity, choose(activity, 1), Activity.RESULT_OK, PICKED);
        write(crop, "cropped");

        // No bitmap comes back, so the body posted is the crop file's raw bytes, not a re-encoded
        // PNG.
        answer(activity, crop, Activity.RESULT_OK, null);
        assertEquals("{\"ret\":0}", unityResult(activity));
        assertEquals("cropped", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void withoutUploadurlUnityHearsWhetherTheFileExists() throws Exception {
        File save = new File(Environment.getExternalStorageDirectory(), "save.png");
        AvatarHelper saved = start(false, save.getPath());
        Intent written = answer(saved, choose(saved, 1), Activity.RESULT_OK, PICKED);
        write(written, "cropped"); // a crop that writes its output and returns the bitmap
        answer(saved, written, Activity.RESULT_OK, bitmap(600));
        assertEquals("{\"ret\":0}", unityResult(saved));
        // The saved file decodes as the 600-pixel bitmap, not the text written above, so the
        // returned bitmap replaced the crop's own output.
        assertEquals(600, BitmapFactory.decodeFile(save.getPath()).getWidth());

        AvatarHelper missing = start(false, null);
        Intent crop = answer(missing, choose(missing, 1), Activity.RESULT_OK, PICKED);
        // Neither the crop's output nor its folder is there (in a folder that is there,
        // Robolectric's BitmapFactory.decodeFile creates the missing file).
        File output = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        output.delete();
        // Deleting the folder succeeds only when it is present and empty, so this assertion proves
        // both are gone. The file's own delete result is ignored because the file may not exist.
        assertTrue(output.getParentFile().delete());
        answer(missing, crop, Activity.RESULT_OK, null);
        assertEquals("{\"ret\":-1}", unityResult(missing));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failedUploadReportsMinusOneAndDeletesTheFiles() throws Exception {
        // Round one gets a 500 whose body would read as success, and round two a 200 whose body is
        // not JSON. Both must give -1, so the status and the parse both count.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"ret\":0}"));
        server.enqueue(new MockResponse().setBody("busy"));
        for (int i = 0; i < 2; i++) {
            File save = new File(Environment.getExternalStorageDirectory(), "save.png");
            AvatarHelper activity = start(true, save.getPath());
            Intent crop = answer(activity, choose(activity, 1), Activity.RESULT_OK, PICKED);
            write(crop, "cropped");

            answer(activity, crop, Activity.RESULT_OK, null);
            assertEquals("{\"ret\":-1}", unityResult(activity));
            // A failed upload also removes the saveurl file the crop wrote.
            assertFalse(save.exists());
        }
    }

    @Test
    public void cancelOnTheChooserOrTheCameraReportsMinusOne() throws Exception {
        AvatarHelper back = start(false, null);
        // Backing out of the chooser must finish with -1 even though nothing was started.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertEquals("{\"ret\":-1}", unityResult(back));

        AvatarHelper camera = start(false, null);
        answer(camera, choose(camera, 0), Activity.RESULT_CANCELED, null);
        assertEquals("{\"ret\":-1}", unityResult(camera));
    }

    @Test
    public void withoutSdCardChoosingShowsToastAndStartsNothing() {
        AvatarHelper activity = start(false, null);
        // start sets the card mounted, so it is removed only afterwards. The check then happens at
        // the click, which starts nothing and shows the pick_error toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(choose(activity, 0));
        assertEquals(activity.getString(R.string.pick_error), ShadowToast.getTextOfLatestToast());
    }
}
