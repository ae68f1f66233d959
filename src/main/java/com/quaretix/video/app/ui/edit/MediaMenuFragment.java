/*
 * A small menu fragment holds one MediaItem and turns three button taps into events posted through
 * DimenUtils.post. Delete removes the item from MediaQueue's shared instance and announces it,
 * sort asks for the sort screen, and trim asks for the trimming screen for that item. The item is
 * set only by the companion's create, so a fragment made any other way has a null item and each
 * action does nothing.
 */
package com.quaretix.video.app.ui.edit;

import butterknife.OnClick;

import com.quaretix.media.model.MediaItem;
import com.quaretix.video.R;
import com.quaretix.video.app.config.DimenUtils;
import com.quaretix.video.app.frame.AnyProperty;
import com.quaretix.video.app.frame.ClipProperty;
import com.quaretix.video.app.glide.MediaQueue;
import com.quaretix.video.app.ui.base.BaseFragment;
import com.quaretix.video.util.CommonUtil;

public final class MediaMenuFragment extends BaseFragment {
    private static final String TAG;

    private MediaItem element;

    @Override
    protected int getLayoutRes() {
        return R.layout.b5;
    }

    @OnClick
    public final void delete() {
        MediaItem it = this.element;
        // The DELETE event is posted only when remove reports success, so an item that is not in
        // the queue produces no event.
        if(it != null && MediaQueue.instance.remove(it)) {
            DimenUtils.post(new AnyProperty(AnyProperty.DELETE));
        }

    }

    @OnClick
    public final void sort() {
        if(element != null) {
            DimenUtils.post(new AnyProperty(AnyProperty.OPEN));
        }

    }

    @OnClick
    public final void trim() {
        MediaItem it = this.element;
        if(it != null) {
            // Both segment bounds are zero; only the item is filled in.
            DimenUtils.post(new ClipProperty(ClipProperty.OPEN_ELEMENT,
                    new ClipProperty.ClipSegment(0, 0, it)));
        }

    }

    public static final class MediaMenuFragmentCompanion {
        public final String getTag() {
            return MediaMenuFragment.TAG;
        }

        public final MediaMenuFragment create(MediaItem element) {
            MediaMenuFragment fragment = new MediaMenuFragment();
            fragment.element = element;
            return fragment;
        }

        private MediaMenuFragmentCompanion() {
        }
    }

    public static final MediaMenuFragment.MediaMenuFragmentCompanion Companion;

    static {
        Companion = new MediaMenuFragment.MediaMenuFragmentCompanion();
        String className = CommonUtil.getClassName(MediaMenuFragment.class);
        TAG = className;
    }
}
