/*
 * Lets the user edit their profile: shows the current nickname and avatar, opens the nickname
 * editor, and replaces the avatar by picking an image from the gallery or taking a photo. The
 * image then goes to the system crop activity, is decoded at a reduced size, shown, uploaded to S3
 * and saved to the profile. Each stage is a separate activity result (1111 gallery, 1112 camera,
 * 1113 crop), and the file paths and Uris created in one stage are kept in fields so the next
 * stage can read them. On success the new user is stored in the session and the screen is closed
 * with presentAnim.
 */
package com.dg.newmeet.ui.my;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.s3.BitmapToS3Uploader;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.timmy.tdialog.TDialog;
import com.timmy.tdialog.base.BindViewHolder;
import com.timmy.tdialog.listener.OnViewClickListener;
import com.videochat.livechat.wemeet.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyEditFragment extends ContainerBaseFragment implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance of the fragment; createOriFile sets it and the
     * camera result reads it. cropImagePath works the same way for the crop stage.
     */
    private static String oriImagePath;
    private static String cropImagePath;
    private View rootView;
    private ImageView backIcon;
    private CircleImageView avatarView;
    private TextView userNameView;
    private View avatarItem;
    private View nicknameItem;
    private UserBean userBean;
    /**
     * The Uri handed to the camera app; it is read back when the camera result arrives, because
     * that result carries no data of its own.
     */
    private Uri cameraUri = null;
    private Uri cropUri = null;
    private String mediaDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mms";

    public MyEditFragment() {
        File mediaStorageDir = new File(mediaDir);
    }

    /**
     * The loading indicator shown here stays up through the profile update and is dismissed only
     * on failure or once updateAvatarUrl gets a response.
     */
    private void uploadAvatar(Bitmap bitmap) {
        showLoading();
        BitmapToS3Uploader uploader = new BitmapToS3Uploader(bitmap, "/avatar/");
        uploader.setCallback(new BitmapToS3Uploader.UploadCallback() {
            @Override
            public void onFailure() {
                dismissLoading();
                showToastRes(R.string.meet_upload_header_image_error);
            }

            @Override
            public void onSuccess(String avatarUrl, String info) {
                // The upload returns the URL of the stored avatar, and that URL becomes the
                // profile's new avatar field.
                updateAvatarUrl(avatarUrl);
            }
        });
        uploader.start();
    }

    /**
     * Decodes the cropped file at a size near the view's size, shows it, then starts the upload
     * with the same downsampled bitmap.
     */
    private void displayScaledImage(ImageView imageView, String imagePath) {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        // Uses the smaller of the two ratios so neither side drops below the view's size. For
        // example, a 600x400 image in a 150x150 view gives min(4, 2) = 2, so it is decoded at
        // 300x200. A result of 0 or 1 decodes at full size.
        int sampleSize = Math.min(outWidth / width, outHeight / height);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        imageView.setImageBitmap(bitmap);
        // What gets uploaded is the downsampled bitmap, not the file on disk.
        uploadAvatar(bitmap);
    }

    /**
     * Sends only the avatar URL to updateProfile; the second argument is an empty string.
     */
    private void updateAvatarUrl(String avatarUrl) {
        ApiClient.createService(UserApi.class).updateProfile(avatarUrl, "").enqueue(new Callback<DataResponse<UserBean>>() {
            @Override
            public void onFailure(Call<DataResponse<UserBean>> call, Throwable th) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        showToastRes(R.string.meet_upload_header_image_error);
                    }
                });
            }

            @Override
            public void onResponse(Call<DataResponse<UserBean>> call, Response<DataResponse<UserBean>> retrofitResponse) {
                dismissLoading();
                DataResponse dataResponse = retrofitResponse.body();
                // A missing body, a response not marked successful, or null data all go through
                // onFailure, so every error ends at the same toast.
                if (dataResponse == null || !dataResponse.isSuccess() || dataResponse.data == null) {
                    onFailure(call, new Throwable());
                } else {
                    // The returned user replaces the session copy, so refreshUserInfo shows the
                    // new avatar the next time any screen reads it.
                    UserSessionManager.setUserBean((UserBean) dataResponse.data, false);
                    // The toast and presentAnim are posted to the main thread, the same as the
                    // failure path.
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            showToastRes(R.string.meet_upload_header_image_success);
                            presentAnim();
                        }
                    });
                }
            }
        });
    }

    /**
     * Broadcasts a media-scan request so the system's media index picks up the new file. A null
     * path, meaning that stage never made a file, is skipped.
     */
    private void scanMediaFile(String imgPath) {
        if (imgPath != null) {
            Intent mediaIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            mediaIntent.setData(Uri.fromFile(new File(imgPath)));
            container.sendBroadcast(mediaIntent);
        }
    }

    /**
     * Request code 18 is handled in onRequestPermissionsResult, which opens the camera once the
     * permission is granted.
     */
    private void openCameraWithPermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplication(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.CAMERA"}, 18);
        }
    }

    /**
     * OPEN_DOCUMENT is used from KitKat on and GET_CONTENT before it. Either way the chosen
     * image's Uri comes back under request code 1111.
     */
    private void openGallery() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction("android.intent.action.OPEN_DOCUMENT");
        } else {
            intent.setAction("android.intent.action.GET_CONTENT");
        }
        intent.setType("image/*");
        startActivityForResult(intent, 1111);
    }

    private boolean hasCameraApp() {
        // Only activities that accept implicit intents count.
        return container.getPackageManager().queryIntentActivities(new Intent("android.media.action.IMAGE_CAPTURE"), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Re-reads the session user on each resume, so a nickname or avatar saved on another screen
     * shows up here. Nothing is drawn if there is no session user.
     */
    private void refreshUserInfo() {
        userBean = UserSessionManager.getUserBean();
        UserBean currentUser = userBean;
        if (currentUser != null) {
            this.userNameView.setText(currentUser.getNickName());
            int defaultHeader = R.drawable.meet_default_header_icon_male;
            // When sex is 1 the female default icon is used; every other value keeps the male one.
            // The chosen icon is both the placeholder and the error image.
            if (userBean.sex == 1) {
                defaultHeader = R.drawable.meet_default_header_icon_female;
            }
            RequestOptions options = new RequestOptions().placeholder(defaultHeader).error(defaultHeader);
            // Glide is bound to the application context, so the load is not tied to this
            // fragment's lifecycle.
            Glide.with(MeetApp.getAppContext()).load(userBean.getAvatar()).apply(options).into(this.avatarView);
        }
    }

    /**
     * Creates the output file first and passes its Uri to the camera app. If creating the file
     * fails, the method returns without starting the camera or showing a message.
     */
    private void openCamera() {
        if (hasCameraApp()) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            File imgFile = null;
            try {
                imgFile = createOriFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (imgFile != null) {
                // Before Android N a plain file Uri is used. From N on, exposing a file Uri to
                // another app throws, so a FileProvider content Uri is used instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    this.cameraUri = Uri.fromFile(imgFile);
                } else {
                    // The authority must match a provider declared as the package name plus
                    // ".provider", or getUriForFile throws.
                    this.cameraUri = FileProvider.getUriForFile(this.container, getActivity().getPackageName() + ".provider", imgFile);
                }
                // The camera app can write to cameraUri.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra("output", this.cameraUri);
                startActivityForResult(intent, 1112);
                Log.i(ContainerBaseFragment.TAG, "openCamera_imgPathOri:" + oriImagePath);
                Log.i(ContainerBaseFragment.TAG, "openCamera_imgUriOri:" + this.cameraUri.toString());
                return;
            }
            return;
        }
        showToastRes(R.string.meet_no_useable_camera);
    }

    /**
     * Creates a uniquely named, timestamped .jpg under the app's external Pictures/CropPicture
     * folder and records its path in cropImagePath for the crop result.
     */
    private File createCropFile() throws IOException {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "HomePic_" + time;
        File storageDir = new File(this.container.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/CropPicture");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // createTempFile appends a random part to the name, so two files made in the same second
        // do not collide.
        File temp = File.createTempFile(fileName, ".jpg", storageDir);
        cropImagePath = temp.getAbsolutePath();
        return temp;
    }

    private File createOriFile() throws IOException {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "HomePic_" + time;
        File storageDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File temp = File.createTempFile(fileName, ".jpg", storageDir);
        oriImagePath = temp.getAbsolutePath();
        return temp;
    }

    /**
     * Does nothing if the camera permission is already granted. If the system says a rationale
     * should be shown, only a toast is shown and nothing is requested. Otherwise all three
     * permissions are requested under code 68.
     */
    private void requestStoragePermissions() {
        String[] permissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        if (ContextCompat.checkSelfPermission(this.container, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.container, "android.permission.CAMERA")) {
            showToastRes(R.string.meet_camera_permission_refuse);
        } else {
            ActivityCompat.requestPermissions(this.container, permissions, 68);
        }
    }

    /**
     * Sends the source Uri to the system crop activity, asking for a 150x150 result written to a
     * new file rather than returned in the Intent. The result comes back as 1113.
     */
    public void cropPhoto(Uri uri) {
        int aspectX;
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        File imgFile = null;
        try {
            imgFile = createCropFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (imgFile != null) {
            // The crop output is given as a file Uri on every API level, unlike the camera output.
            this.cropUri = Uri.fromFile(imgFile);
            cropIntent.setDataAndType(uri, "image/*");
            cropIntent.putExtra("crop", true);
            int aspectY = 1;
            // Huawei devices get their own aspect pair; every other maker gets 1:1.
            if (Build.MANUFACTURER.equals("HUAWEI")) {
                aspectX = 9998;
                aspectY = 9999;
            } else {
                aspectX = 1;
            }
            cropIntent.putExtra("aspectX", aspectX);
            cropIntent.putExtra("aspectY", aspectY);
            cropIntent.putExtra("outputX", 150);
            cropIntent.putExtra("outputY", 150);
            // With return-data false, the cropped image is read from the output file, never from
            // the result Intent.
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra("output", this.cropUri);
            cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cropIntent, 1113);
            Log.i(ContainerBaseFragment.TAG, "cropPhoto_imgPathCrop:" + cropImagePath.toString());
            Log.i(ContainerBaseFragment.TAG, "cropPhoto_imgUriCrop:" + this.cropUri.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled gallery, camera or crop ends the flow silently.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Gallery results crop the Uri that was returned. Camera results crop the cameraUri saved
        // before launch, because the camera writes to that file and returns no Uri.
        if (requestCode == 1111) {
            if (data != null) {
                Uri uri = data.getData();
                cropPhoto(uri);
                Log.i(ContainerBaseFragment.TAG, "openGalleryResult_imgUriSel:" + uri);
            }
        } else if (requestCode == 1112) {
            // The captured photo is scanned into the media index before it is cropped.
            scanMediaFile(oriImagePath);
            cropPhoto(this.cameraUri);
        } else if (requestCode == 1113) {
            scanMediaFile(cropImagePath);
            // This is where the crop result enters the display-and-upload chain.
            displayScaledImage(this.avatarView, cropImagePath);
            // The URI permissions granted to the crop activity are withdrawn once its output has
            // been read.
            this.container.revokeUriPermission(this.cropUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * The back icon closes the screen, the nickname row opens the nickname editor, and the avatar
     * row opens the photo-source dialog. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v == this.backIcon) {
                presentAnim();
            } else if (v != this.avatarItem) {
                if (v == this.nicknameItem) {
                    MEContainerActivity.presentFragment(this.getActivity(), EditNickNameFragment.class, null);
                }
            } else {
                TDialog.Builder builder = new TDialog.Builder(getActivity().getSupportFragmentManager());
                // A centered dialog 80% of the screen wide, dimmed behind and closable by tapping
                // outside. Only the take_photo and choose_album views get click callbacks.
                builder.setLayoutRes(R.layout.meet_dialog_select_change_photo_type).setScreenWidthAspect(getContext(), 0.8f).setGravity(Gravity.CENTER).setTag("DSP").setDimAmount(0.6f).setCancelableOutside(true).addOnClickListener(new int[]{R.id.take_photo, R.id.choose_album}).setOnViewClickListener(new OnViewClickListener() {
                    @Override
                    public void onViewClick(BindViewHolder viewHolder, View view, TDialog dialog) {
                        switch (view.getId()) {
                            case R.id.choose_album:
                                openGallery();
                                break;
                            case R.id.take_photo:
                                openCameraWithPermission();
                                break;
                        }
                        // The dialog is dismissed after either choice; the chosen flow continues
                        // in its own activity result.
                        dialog.dismiss();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning false leaves every key unhandled, so the dialog's default key
                        // handling still applies.
                        return false;
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Binds the three clickable rows and the two display views; their contents are filled later by
     * refreshUserInfo in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.meet_my_edit_fragment, container, false);
        this.backIcon = rootView.findViewById(R.id.back_icon);
        this.avatarItem = rootView.findViewById(R.id.avatar);
        this.nicknameItem = rootView.findViewById(R.id.nickname);
        this.avatarView = rootView.findViewById(R.id.user_icon);
        this.userNameView = rootView.findViewById(R.id.user_name);
        this.backIcon.setOnClickListener(this);
        this.avatarItem.setOnClickListener(this);
        this.nicknameItem.setOnClickListener(this);

        // The storage and camera request is made as the view is created, before the user picks any
        // photo source.
        requestStoragePermissions();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults){
        // Code 18 comes from openCameraWithPermission. The camera opens only if the first result
        // is a grant; an empty result array counts as a refusal.
        if (requestCode == 18) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                showToastRes(R.string.meet_refuse_camera_permission);
            }
        } else if (requestCode == 68 && grantResults.length > 0) {
            int i = grantResults[0];
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes after the parent's resume so the views bound in onCreateView already exist.
        refreshUserInfo();
    }
}
