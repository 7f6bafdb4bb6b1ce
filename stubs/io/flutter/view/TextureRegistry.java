// Stand-in for Flutter's TextureRegistry (the Flutter engine is a host program that no registry
// serves).
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
