// Stand-in for Flutter's FlutterRenderer (the Flutter engine is a host program that no registry
// serves): hands out SurfaceTextures with ids counting up from 0; Flutter's own drawing is left out.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
    private long nextId = 0;

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextId++;
        final SurfaceTexture texture = new SurfaceTexture(false);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }
}
