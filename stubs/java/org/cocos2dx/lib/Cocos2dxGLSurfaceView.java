// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxGLSurfaceView (libcocos2dx): only the members this app calls.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

/**
 * A GLSurfaceView without a renderer (no engine draws here). getInstance() is the last one made;
 * the fixed buffer size is taken from the screen of the first one made when nothing set it before.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public static float GLSurfaceView_Fix_Width = 0;
    public static float GLSurfaceView_Fix_Height = 0;
    private static Cocos2dxGLSurfaceView mGLSurfaceView;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mGLSurfaceView = this;
        if (GLSurfaceView_Fix_Width <= 0 || GLSurfaceView_Fix_Height <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            GLSurfaceView_Fix_Width = metrics.widthPixels;
            GLSurfaceView_Fix_Height = metrics.heightPixels;
        }
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mGLSurfaceView;
    }
}
