/*
 * Forwards GLSurfaceView render-thread callbacks to a RenderDelegate. Each frame clears color to
 * transparent black and depth to 1.0, then calls beforeDrawFrame and then drawFrame; a size change
 * resets the viewport and clears color before the delegate is told.
 */
package com.evvivo.common.rendering.internal;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class GlFrameRenderer implements GLSurfaceView.Renderer {

    private final RenderDelegate delegate;

    GlFrameRenderer(RenderDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClearDepthf(1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Both delegate calls come after the clear, so anything they draw stays in this frame.
        delegate.beforeDrawFrame();
        delegate.drawFrame();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        delegate.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport is set before the delegate is notified, so its onSurfaceChanged already
        // sees the full width-by-height viewport.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        delegate.onSurfaceChanged(width, height);
    }
}
