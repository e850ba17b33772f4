/*
 * Tests changing the profile photo from the editor's photo dialog. On the album path, the
 * open-document request is answered with a content Uri. The crop app's work is then played by
 * writing a 150 by 150 JPEG to the output Uri carried by the crop intent. The upload must finish
 * the page, set an avatar URL on the server and serve bytes at that URL. On the camera path, the
 * test checks the permission request and its refusal toast, and the toast when no app handles
 * image capture. It also checks that a shot saved through the app's own provider is passed on to
 * crop.
 */
package com.dg.newmeet.ui.my;

import static com.dg.newmeet.ui.my.MyFragmentTest.dialog;
import static com.dg.newmeet.ui.my.MyFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MyEditFragmentTest {

    /** Picks the way to change the photo in the editor's dialog. */
    private static void choose(MEContainerActivity edit, int way) {
        // Clicking the avatar brings up the dialog tagged "DSP", dialog() waits until its view
        // exists, and then the option whose id is way is clicked: R.id.choose_album or
        // R.id.take_photo.
        edit.findViewById(R.id.avatar).performClick();
        dialog(edit, "DSP").getView().findViewById(way).performClick();
    }

    @Test
    public void avatarFromTheAlbumIsCroppedUploadedAndSaved() throws IOException {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        MEContainerActivity edit = page(MyEditFragment.class, null);
        choose(edit, R.id.choose_album);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The picked content Uri is handed back as the OK result of the open-document request the
        // editor started.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));

        // The crop app writes a 150 x 150 picture where it is told to.
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("content://media/external/images/1", crop.intent.getData().toString());
        Uri output = crop.intent.getParcelableExtra("output");
        // The crop result below carries null data, so the picture must already sit at output's
        // path when the OK result reaches the editor.
        ImageIO.write(new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, null);

        assertTrue(StubEnv.await(edit::isFinishing));
        assertEquals(edit.getString(R.string.meet_upload_header_image_success), ShadowToast.getTextOfLatestToast());
        String avatar = UserSessionManager.getUserBean().getAvatar();
        // The avatar address must begin with env.baseUrl, so the new picture is hosted by the
        // server and not on the device.
        assertTrue(avatar, avatar.startsWith(env.baseUrl));
        // loadById returns the server's own record, and its avatar must equal the one held in the
        // session.
        assertEquals(avatar, env.post(null, "api/user/loadById", "userId", user.getUserId())
                .getAsJsonObject("result").get("avatar").getAsString());
        // The server keeps the uploaded picture at that address.
        try (InputStream in = new URL(avatar).openStream()) {
            // A non-empty body shows the uploaded picture really exists at that address.
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void cameraNeedsItsPermissionThenGoesToCrop() {
        new StubEnv().signInGuest();
        MEContainerActivity edit = page(MyEditFragment.class, null);
        String[] camera = {Manifest.permission.CAMERA};
        choose(edit, R.id.take_photo);
        // The editor asks for the camera permission with request code 18. The refusal is returned
        // under the same code so that the editor's result handler picks it up.
        assertEquals(18, shadowOf(edit).getLastRequestedPermission().requestCode);
        edit.onRequestPermissionsResult(18, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(edit.getString(R.string.meet_refuse_camera_permission), ShadowToast.getTextOfLatestToast());

        // Granted, with no camera app on the device.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(edit, R.id.take_photo);
        assertEquals(edit.getString(R.string.meet_no_useable_camera), ShadowToast.getTextOfLatestToast());

        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // Registering a resolver for the capture intent lets the package manager find a camera app
        // on the third try.
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        choose(edit, R.id.take_photo);
        ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri photo = shot.intent.getParcelableExtra("output");
        // The output authority is the package name plus ".provider", so the camera writes through
        // the app's own content provider.
        assertEquals(edit.getPackageName() + ".provider", photo.getAuthority());

        // The camera result carries no data, so the editor must crop the Uri it handed out, which
        // is the one the crop intent is checked for.
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
    }
}
