/*
 * On-screen render host: a GLSurfaceView that asks for an OpenGL ES 2 context, installs a
 * GLRenderer built with false and starts in on-demand drawing. start and stop switch the view
 * between continuous and on-demand drawing, requestFrame triggers a single draw only while on
 * demand, and release passes on to the renderer.
 */
package com.quaretix.video.release;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.quaretix.video.player.GLRenderer;
import com.quaretix.video.player.RenderHost;

public class GLMediaView extends GLSurfaceView implements RenderHost {

    private GLRenderer renderer = null;
    private MusicSource musicSource = null;
    private Context context = null;

    public GLMediaView(Context context) {
        super(context);

        // Must run before setRenderer in initView, because GLSurfaceView rejects this call once a
        // renderer is set.
        this.setEGLContextClientVersion(2);
        initView(context);
    }

    public GLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setEGLContextClientVersion(2);
        initView(context);
    }

    private void initView(Context context) {

        this.context = context;
        renderer = new GLRenderer(context, false);
        setRenderer(renderer);
        // GLSurfaceView accepts a render mode only after setRenderer, so this call comes second.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private void setViewRenderMode(int mode) {
        if (this.getRenderMode() != mode)
            setRenderMode(mode);
    }

    @Override
    public void start() {
        setViewRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Sets the renderer's clear colour, the background around the video.
     */
    public void setClearColor(float red, float green, float blue, float alpha) {
        if (renderer != null)
            renderer.setClearColor(red, green, blue, alpha);
    }

    @Override
    public void stop() {
        setViewRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void requestFrame() {
        // In continuous mode every frame is drawn anyway, so the extra request is skipped.
        if (this.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY)
            super.requestRender();
    }

    @Override
    public void release() {
        if (renderer != null)
            renderer.release();
    }

    @Override
    public GLRenderer getRender() {
        return renderer;
    }
}
