/*
 * A toolbar screen trims one MediaItem. A horizontal strip of VideoFrame thumbnails sampled from
 * the item's file sits above a RangeView whose two pins mark the kept range in fixed-size ticks.
 * Each pin move updates the toolbar's duration text and posts a CHANGE ClipProperty on the default
 * EventBus. Done posts APPLY and Cancel posts CANCEL, both carrying the trim bounds read when the
 * view was created. The item sits in a Kotlin notNull delegate, so it must be set through the
 * companion's create before onViewCreated reads it.
 */
package com.quaretix.video.app.ui.edit;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.quaretix.media.model.MediaItem;
import com.quaretix.video.R;
import com.quaretix.video.app.TheApplication;
import com.quaretix.video.app.frame.ClipProperty;
import com.quaretix.video.app.frame.VideoFrame;
import com.quaretix.video.app.ui.base.BaseToolbarFragment;
import com.quaretix.video.app.ui.edit.frame.FrameListAdapter;
import com.quaretix.video.app.widget.RangeView;
import com.quaretix.video.util.CommonUtil;
import com.quaretix.video.util.ScreenUtil;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.collections.IntIterator;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.ranges.IntRange;
import kotlin.reflect.KProperty;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class TrimFragment extends BaseToolbarFragment {
    private static final String TAG;

    /**
     * startTick and endTick are the trim bounds read from the item in onViewCreated and clamped to
     * zero; pin moves do not change them.
     */
    private int startTick;

    private int endTick;

    /**
     * lastStartIndex and lastEndIndex remember the last pin indices sent, so an unchanged side can be
     * marked as -1.
     */
    private int lastStartIndex;

    private int lastEndIndex;

    @BindView(R.id.f_)
    public RecyclerView mFrameRv;

    @BindView(R.id.fa)
    public RangeView mRangeView;

    private MediaItem getElement() {
        return (MediaItem)this.elementDelegate.getValue(this, propertyDelegates[0]);
    }

    private void setElement(MediaItem element) {
        this.elementDelegate.setValue(this, propertyDelegates[0], element);
    }

    @Override
    public String getTitle() {
        String title = TheApplication.Companion.getInstance().getString(R.string.d1);
        return title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.b6;
    }

    private FrameListAdapter createAdapter(MediaItem element) {

        String filePath = element.getPath();
        int trimDuration = element.getOriginalEnd() - element.getOriginalStart();
        // A clip of 2000 or more gets a step of 1000; 1999 gives 1999 / 1000 = 1, which is not
        // above 1, so the step is 100.
        int frameStep = trimDuration / 1000 > 1 ? 1000 : 100;
        int totalCount = trimDuration / frameStep;
        int frameWidth = getResources().getDimensionPixelOffset(R.dimen.e3);
        int frameHeight = getResources().getDimensionPixelOffset(R.dimen.e2);
        // E.g. screen 1080, margins 2*24 and 2*16, frame width 100 gives 10 frames; a 30000 ms
        // clip then gives 3000 ms per frame, so the step becomes max(1000, 3000) = 3000 and the
        // frames span the whole clip.
        int maxFrameCount = (ScreenUtil.getScreenWidth() - getResources().getDimensionPixelOffset(R.dimen.d9)*2 -
                getResources().getDimensionPixelOffset(R.dimen.e6)*2)/frameWidth;
        // Divides by zero if not even one frame fits.
        int maxPerFrameDuration = trimDuration/maxFrameCount;
        frameStep = Math.max(frameStep, maxPerFrameDuration);
        // With room for 10 frames, a 1500 clip gets step max(100, 150) = 150 and count min(15, 10)
        // = 10, which gives times 0 to 1350.
        totalCount = Math.min(totalCount, maxFrameCount);
        // IntRange is inclusive, so 0 to totalCount - 1 yields exactly totalCount frames, and a
        // count of zero yields none.
        Iterable<Integer> indices = new IntRange(0, totalCount - 1);
        Collection frames = new ArrayList(10);
        Iterator<Integer> iterator = indices.iterator();

        while(iterator.hasNext()) {
            // The product is computed as an int and only then widened to long.
            long timeMs = ((IntIterator) iterator).nextInt() * frameStep;
            VideoFrame frame = new VideoFrame(frameWidth, frameHeight, timeMs, filePath);
            frames.add(frame);
        }

        return new FrameListAdapter(this, (List)frames);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = this.mFrameRv;

        // 0 is the horizontal orientation, and false means the list is not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 0, false));
        recyclerView = this.mFrameRv;

        recyclerView.setAdapter(this.createAdapter(this.getElement()));
        int duration = this.getElement().getOriginalEnd() - this.getElement().getOriginalStart();
        // Same rule as the frame step: 1000 for clips of 2000 or more, else 100; the pins move in
        // multiples of it.
        final int tickInterval = duration / 1000 > 1 ? 1000 : 100;
        this.startTick = Math.max(0, this.getElement().getTrimStart());
        this.endTick = Math.max(0, this.getElement().getTrimEnd());
        TextView label = this.getActionText();
        String time = CommonUtil.formatTime(this.endTick - this.startTick);
        label.setText((CharSequence)time);
        RangeView rangeView = this.mRangeView;

        rangeView.setTickEnd(duration);
        rangeView = this.mRangeView;

        rangeView.setTickInterval(tickInterval);
        rangeView = this.mRangeView;

        // Pins are tick indices: a trimStart of 4500 at interval 1000 becomes index 4 by integer
        // division, so a bound between ticks is rounded down.
        rangeView.setPins(this.startTick / tickInterval, this.endTick / tickInterval);
        // The opening pins, so the first move reports only the side that moved.
        this.lastStartIndex = rangeView.getStartIndex();
        this.lastEndIndex = rangeView.getEndIndex();

        rangeView = this.mRangeView;

        rangeView.setRangeChangeListener(
                new RangeView.RangeChangeListener() {
                    @Override
                    public final void onRangeChanged(RangeView rv, int startIndex, int endIndex) {
                        // Turns indices back into tick units; indices 3 and 12 at interval 1000
                        // give 3000 and 12000, shown as a span of 9000.
                        int trimStart = startIndex*tickInterval;
                        int trimEnd = endIndex*tickInterval;
                        getActionText().setText((CharSequence)CommonUtil.formatTime(trimEnd - trimStart));
                        // Sends -1 for a side whose pin did not move since the last event.
                        if (lastStartIndex == startIndex) {
                            trimStart = -1;
                        } else {
                            lastStartIndex = startIndex;
                        }

                        if (lastEndIndex == endIndex) {
                            trimEnd = -1;
                        } else {
                            lastEndIndex = endIndex;
                        }

                        // Receivers see -1 for a side left in place, and if the listener fires
                        // with neither pin changed, both sides are -1.
                        EventBus.getDefault().post(new ClipProperty(ClipProperty.CHANGE, ClipProperty.COMPANION.create(trimStart, trimEnd, getElement())));
                    }
                }
        );

    }


    @Override
    protected void handleCancel() {
        // Posts the opening bounds, not the current pin positions.
        EventBus.getDefault().post(new ClipProperty(ClipProperty.CANCEL,
                    ClipProperty.COMPANION.create(startTick, endTick, getElement())));

    }

    @Override
    protected void handleDone() {
        ClipProperty.ClipSegment clipSegment = new ClipProperty.ClipSegment(startTick, endTick, getElement());
        EventBus.getDefault().post(new ClipProperty(ClipProperty.APPLY, clipSegment));
    }

    public static final class TrimFragmentCompanion {
        public final String getTag() {
            return TrimFragment.TAG;
        }

        public final TrimFragment create(MediaItem element) {
            TrimFragment fragment = new TrimFragment();
            fragment.setElement(element);
            return fragment;
        }

        private TrimFragmentCompanion() {
        }
    }

    public static final TrimFragment.TrimFragmentCompanion Companion;

    private static final KProperty[] propertyDelegates;

    /**
     * The Kotlin notNull delegate throws IllegalStateException if the item is read before any
     * value was set.
     */
    private final ReadWriteProperty elementDelegate = Delegates.INSTANCE.notNull();

    static {
        Companion = new TrimFragment.TrimFragmentCompanion();
        String className = CommonUtil.getClassName(TrimFragment.class);
        TAG = className;
        // This single property reference is index 0, which the element getter and setter pass to
        // the delegate.
        propertyDelegates = new KProperty[]{(KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(TrimFragment.class), "mElement", "getMElement()Lcom/quaretix/media/util/MediaElement;"))};
    }
}
