/*
 * Off-screen render host that owns a GLRenderer built with true and draws into a target chosen by
 * attachSurface: a SurfacePlayer for a given Surface, or an OffscreenGrabber when the surface is
 * null. start, stop and requestFrame do nothing, and this host does its own drawing in
 * captureFrame. That call renders to the surface or reads a bitmap back.
 */
package com.quaretix.video.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;

import com.quaretix.render.target.SurfacePlayer;
import com.quaretix.video.player.GLRenderer;
import com.quaretix.video.player.RenderHost;

import app.filter.blur.OffscreenGrabber;

public class VideoRenderer implements RenderHost {

    private Context context = null;
    private GLRenderer glRenderer = null;
    private SurfacePlayer surfacePlayer = null;
    private OffscreenGrabber grabber = null;

    public VideoRenderer(Context _context) {

        context = _context;
        glRenderer = new GLRenderer(_context, true);
    }

    private int createGrabber(int width, int height) {
        if (grabber == null) {
            grabber = new OffscreenGrabber(width, height);
            grabber.setRenderer(glRenderer);
        }

        return 0;
    }

    /**
     * Each kind of target is built once; later calls for a kind that already exists are ignored,
     * whatever surface or size they pass.
     */
    public int attachSurface(Surface surface, int width, int height) {

        if (surface != null) {
            if (surfacePlayer == null) {
                surfacePlayer = new SurfacePlayer(surface, width, height);
                surfacePlayer.setRenderer(glRenderer);
            }
        } else
            createGrabber(width, height);

        return 0;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void requestFrame() {

    }

    @Override
    public void release() {
        if (glRenderer != null) {
            glRenderer.release();
            glRenderer = null;
        }

        if (surfacePlayer != null) {
            surfacePlayer.release();
            surfacePlayer = null;
        }
    }

    // Only the offscreen grabber yields a bitmap; a surface target is just rendered.
    public Bitmap captureFrame() {

        Bitmap bitmap = null;

        // If both targets were attached, first with null and then with a surface, the surface
        // player takes precedence and null is returned.
        if (surfacePlayer != null)
            surfacePlayer.render();

        else if (grabber != null)
            bitmap = grabber.grabFrame();

        return bitmap;
    }

    @Override
    public GLRenderer getRender() {

        return glRenderer;
    }
}
