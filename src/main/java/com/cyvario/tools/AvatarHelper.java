/*
 * Runs as a short-lived activity that lets the user take or pick an image, crops it square,
 * uploads it as a file POST and reports a JSON ret code through ExternalCall.callUnity before
 * finishing. onCreate reads the intent extras and shows the chooser, which starts the camera or
 * the gallery picker. onActivityResult sends each result on to cropPhoto and then to
 * uploadPicture, which writes a PNG off the main thread and hands the file to uploadFile. The
 * upload callbacks delete the temp files and call handleUploadResult. The fields photo and
 * savePath are shared by all these steps. A cancel, missing storage or network error ends with ret
 * -1.
 */
package com.cyvario.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.cloudpokers.game.R;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarHelper extends Activity {
    private static final String LOG_TAG = "AvatarHelper";
    private static final int TIME_OUT = 30 * 1000; // 超时时间
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Output file shared by the crop and upload steps: set on the first onActivityResult to
     * savePath, or to the camera temp path when savePath is empty, then given to the crop intent
     * and uploaded when the crop returns no bitmap.
     */
    private File photo;
    private AlertDialog chooser;
    /**
     * Set to this in onCreate; hosts the progress dialog and the crop request.
     */
    private Activity mActivity;
    /**
     * Upload target from the uploadurl extra; when empty, uploadFile skips the network and reports
     * only whether the file exists.
     */
    private String uploadUrl;

    public static final int REQUEST_CODE_SELECT_FROM_ALBUM = 100;
    public static final int REQUEST_CODE_TAKE_PHOTO = 101;
    public static final int REQUEST_CODE_CROP_PHOTO = 102;
    public static final int MSG_UPLOAD_DONE = 0;
    public static final int MSG_DELAY_FINISH = 1;

    /**
     * Resolved once when the class loads; the chooser creates this folder before the camera writes
     * to TAKE_PHOTO_TO_TEMP_FILE_PATH inside it.
     */
    public static final String MJ2P_TEMP_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mj2p" + File.separator + "temp";
    public static final String TAKE_PHOTO_TO_TEMP_FILE_PATH = MJ2P_TEMP_FOLDER + File.separator + "mj2p_temp.jpg";
    /**
     * From the saveurl extra; when set it replaces the default file locations and raises the crop
     * size from 120 to 600 pixels.
     */
    private String savePath;
    /**
     * Command id from the cmdid extra, 0 when absent, sent back with every result through
     * ExternalCall.callUnity.
     */
    private int mCmdId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate()");
        Intent i = getIntent();
        if (null != i) {
            uploadUrl = i.getStringExtra("uploadurl");
            Log.i(LOG_TAG, "onCreate: uploadurl " + uploadUrl);
            mCmdId = i.getIntExtra("cmdid", 0);
            savePath = i.getStringExtra("saveurl");
        }
        mActivity = this;
        showPhotoChooser(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Done before the switch so that cropPhoto can point the crop output at photo.
        if (photo == null) {
            if (TextUtils.isEmpty(savePath)) {
                photo = new File(TAKE_PHOTO_TO_TEMP_FILE_PATH);
            } else {
                photo = new File(savePath);
            }
        }
        // A cancel from any step reports ret -1 and finishes; the switch below still runs, but
        // each case acts only on RESULT_OK.
        if (resultCode == RESULT_CANCELED) {
            Log.i(LOG_TAG, "onActivityResult: RESULT_CANCELED");
            handleUploadResult(false, "");
        }
        switch (requestCode) {
            case REQUEST_CODE_SELECT_FROM_ALBUM:
                if (resultCode == RESULT_OK) {
                    cropPhoto(data.getData());
                }

                break;
            case REQUEST_CODE_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The camera was told to write to this temp path, so the image is read from
                    // the file rather than from data.
                    cropPhoto(Uri.fromFile(new File(TAKE_PHOTO_TO_TEMP_FILE_PATH)));
                }

                break;
            case REQUEST_CODE_CROP_PHOTO:
                if (resultCode == RESULT_OK) {
                    Log.i(LOG_TAG, "onActivityResult: RESULT_OK");
                    Bitmap bitmap = null;
                    // 裁剪结果可能只写入输出文件而不返回数据
                    Bundle extras = data != null ? data.getExtras() : null;
                    if (extras != null) {
                        bitmap = extras.getParcelable("data");
                        if (bitmap != null) {
                            Log.i(LOG_TAG, "bitmap : " + bitmap.getWidth() + " * " + bitmap.getHeight());
                        }
                    }
                    // A null bitmap is allowed. uploadPicture then uploads the File field photo
                    // instead, which covers a crop that only wrote its output file.
                    uploadPicture(bitmap);
                }
                break;
        }
    }

    /**
     * Writes the cropped bitmap as a lossless PNG on a background thread, then starts the upload
     * on the main thread while a progress dialog is shown; with a null bitmap the file in photo is
     * sent as is.
     */
    private void uploadPicture(final Bitmap bitmap) {
        new AsyncTask<Void, Void, File>() {

            @Override
            protected void onPreExecute() {
                CommonTools.showProgress(mActivity, 0, "", getString(R.string.dialogcontent_waitting_up));
            }

            @Override
            protected File doInBackground(Void... params) {
                File file;
                if (bitmap == null) {
                    Log.i(LOG_TAG, "uploadPicture: bitmap = null");
                    file = photo;
                } else {
                    if (TextUtils.isEmpty(savePath)) {
                        // Without savePath the PNG goes to avatar.png at the external storage
                        // root.
                        file = new File(Environment.getExternalStorageDirectory(), "avatar.png");
                    } else {
                        file = new File(savePath);
                    }
                    if (file.exists()) {
                        file.delete();
                    }

                    try {
                        FileOutputStream fOut = new FileOutputStream(file);
                        boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        if (!written) {
                            throw new IOException("PNG not written: " + file);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A missing file reports -1, not an empty or partial upload.
                        file.delete();
                    }
                }
                return file;
            }

            @Override
            protected void onPostExecute(File file) {
                BitmapFactory.decodeFile(file.getAbsolutePath());
                uploadFile(file, uploadUrl);
                // Recycled once the PNG is on disk, since the upload reads only the file.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                CommonTools.dismissProgress();
            }
        }.execute();
    }

    /**
     * Wraps a code as the JSON object sent back through callUnity, so ret -1 gives {"ret":-1}.
     */
    private String getState(int ret) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ret", ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Derives ret only from the result text: a body such as {"ret":0} yields 0, while an empty
     * string, an exception message or a body without an int ret leaves -1. It then reports the
     * code under mCmdId and finishes the activity.
     */
    private void handleUploadResult(boolean success, String result) {
        Log.d(LOG_TAG, "handleUploadResult() : " + result);
        int ret = -1;
        try {
            JSONObject data = new JSONObject(result);
            ret = data.getInt("ret");
            Log.d(LOG_TAG, "Download error:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String state = getState(ret);
        ExternalCall.callUnity(mCmdId, state);
        finish();
    }

    private void uploadFile(File file, String url) {
        if (TextUtils.isEmpty(url)) {
            Log.d(LOG_TAG, "uploadUrl is empty");
            // With no URL, an existing file reports {"ret":0}; a missing one, such as a PNG
            // deleted after a failed write, reports {"ret":-1}.
            ExternalCall.callUnity(mCmdId, getState(file.exists() ? 0 : -1));
            finish();
            return;
        }
        Log.d(LOG_TAG, "upload to " + url + " photo size:" + file.length());
        OkHttpUtils.postFile().url(url)
                .file(file)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // Temp files are removed first because handleUploadResult ends the
                        // activity.
                        clearPhotoFile();
                        // The exception text is not JSON, so this reports ret -1.
                        handleUploadResult(false, e.toString());
                        Log.i(LOG_TAG, "onError: false");
                    }

                    @Override
                    public void onResponse(String response) {
                        clearPhotoFile();
                        handleUploadResult(true, response);
                    }
                });
    }

    /**
     * Deletes the savePath file, if any, and the camera temp file once an upload attempt has
     * finished.
     */
    private void clearPhotoFile() {
        File photo = new File(TAKE_PHOTO_TO_TEMP_FILE_PATH);
        if (!TextUtils.isEmpty(savePath)) {
            File file = new File(savePath);
            if (file.exists()) {
                file.delete();
            }
        }
        if (photo.exists()) {
            photo.delete();
        }
    }

    /**
     * 调用系统裁剪图片，通过requestCode : REQUEST_CODE_CROP_PHOTO
     * 获取裁剪后的图片。
     */
    private void cropPhoto(Uri uri) {
        Log.d(LOG_TAG, "cropPhoto : " + uri);
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", true);
        intent.putExtra("scale", true);
        // 宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 裁剪图片宽高
        int size;
        // Without savePath the crop is 120 by 120 pixels; with it, 600 by 600.
        if (TextUtils.isEmpty(savePath)) {
            size = 120;
        } else {
            size = 600;
        }
        Log.i(LOG_TAG, "cropPhoto: size" + size);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        // Asks for the bitmap in the result extras, which onActivityResult reads from the data
        // key.
        intent.putExtra("return-data", true);
        // On API levels above 21 the crop is also written to photo, the fallback uploadPicture
        // uses when no bitmap comes back.
        if (Build.VERSION.SDK_INT > 21) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        }
        mActivity.startActivityForResult(intent, REQUEST_CODE_CROP_PHOTO);
    }

    /**
     * 更换头像对话框，提供从相册选择，通过requestCode : REQUEST_CODE_SELECT_FROM_ALBUM
     * 获取选择的图片，或者拍摄一张图片，通过requestCode : REQUEST_CODE_TAKE_PHOTO
     * 获取拍摄后的图片。
     */
    private void showPhotoChooser(final Context context) {
        // The dialog is built once and reused, and it is not shown again while it is already
        // visible.
        if (null == chooser) {
            String[] choice = new String[]{context.getResources().getString(R.string.take_photo), context.getResources().getString(R.string.pick_photo)};

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.select_photo));
            builder.setItems(choice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The camera writes into this folder, so it is created before either choice is
                    // launched.
                    File file = new File(MJ2P_TEMP_FOLDER);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // Without external storage the flow ends at once with ret -1.
                    if (!CommonTools.isSdCardExist()) {
                        CommonTools.showToast(context,
                                context.getString(R.string.pick_error));
                        handleUploadResult(false, "");
                    } else {
                        // which is the index into choice: 0 takes a photo, 1 picks one from the
                        // gallery.
                        switch (which) {
                            case 0:
                                Log.d(LOG_TAG, "Take a photo as Avatar");
                                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TAKE_PHOTO_TO_TEMP_FILE_PATH)));
                                ((Activity) context).startActivityForResult(it,
                                        REQUEST_CODE_TAKE_PHOTO);
                                break;
                            case 1:
                                Log.d(LOG_TAG, "Pick from gallery.");
                                Intent intent = new Intent(
                                        Intent.ACTION_PICK);
                                intent.setType(IMAGE_UNSPECIFIED);
                                ((Activity) context).startActivityForResult(
                                        intent, REQUEST_CODE_SELECT_FROM_ALBUM);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
            // Closing the dialog without a choice reports ret -1 and ends the activity.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    handleUploadResult(false, "");
                    finish();
                }
            });
            chooser = builder.create();
        }
        if (!chooser.isShowing()) {
            chooser.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
