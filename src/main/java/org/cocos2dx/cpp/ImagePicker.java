package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;

import com.dh.logsdk.log.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives the image the game's native side picked (it starts the picker with REQUEST_PICK): the
 * image is copied into the app's cache and its path goes to the game through
 * AppActivity.dalvaDexCallBack(REQUEST_PICK, 0, path); a cancel or a failed copy gives resultCode 1 and "".
 */
public class ImagePicker {

    public static final int REQUEST_PICK = 0x1201;
    private static final ImagePicker INSTANCE = new ImagePicker();
    private Activity mActivity;

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) {
            return;
        }
        String path = "";
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            File out = new File(mActivity.getCacheDir(), "picked_image");
            try (InputStream in = mActivity.getContentResolver().openInputStream(data.getData());
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    os.write(buffer, 0, n);
                }
                path = out.getAbsolutePath();
            } catch (Exception e) {
                Log.e("ImagePicker: " + e);
            }
        }
        final String result = path;
        ((Cocos2dxActivity) mActivity).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.dalvaDexCallBack(REQUEST_PICK, result.isEmpty() ? 1 : 0, result);
            }
        });
    }
}
