package core.engine.effect.render.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.belribex.kuafu.jni.TextureConfig;

/**
 * Creates GL textures and fills them from bitmaps; call on a thread with a current GL context.
 */
public class TextureHelper {

    public static int createTexture(TextureConfig config) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(config.getTexture_type(), ids[0]);
        config.commit();
        return ids[0];
    }

    public static void uploadBitmap(int textureId, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
