/*
 * Hosts a vertical series of child fragments, one per StackInfo given to create, each placed in
 * its own FrameLayout inside mLinearLayout. Container ids come from the static stackIds array,
 * which all instances share; it starts with two generated ids and grows when a fragment needs more
 * containers. pushFragment later swaps the fragment in an existing container, chosen by index.
 * Cancelability and refresh are handed to the BaseFragment children that the child fragment
 * manager holds.
 */
package com.quaretix.video.app.ui.edit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.quaretix.video.R;
import com.quaretix.video.app.ui.base.BaseFragment;
import com.quaretix.video.util.CommonUtil;

import kotlin.collections.ArraysKt;

public final class SplitStackFragment extends BaseFragment {
    private static final String TAG;

    /**
     * Static, so ids generated for one instance stay in the array for later instances, and index i
     * maps to the same container id in every instance.
     */
    private static Integer[] stackIds;

    private SplitStackFragment.StackInfo[] stackInfos;

    @BindView(R.id.eu)
    public LinearLayout mLinearLayout;

    @Override
    protected int getLayoutRes() {
        return R.layout.az;
    }

    /**
     * stackId is an index into stackIds, not a view id, and the id at that index must belong to a
     * container that onViewCreated added to this layout.
     */
    public final void pushFragment(int stackId, SplitStackFragment.StackInfo stackInfo) {
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(Companion.getStackIds()[stackId].intValue(),
                stackInfo.getFragment(), stackInfo.getTag());
        transaction.commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SplitStackFragment.StackInfo[] infos = this.stackInfos;
        if (infos != null && infos.length != 0) {
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            // Generates only the missing ids: with 5 infos and 2 ids, last is 5 - 2 - 1 = 2, so
            // the loop runs for i = 0, 1 and 2 and appends three ids, giving 5.
            if (infos.length > Companion.getStackIds().length) {
                byte first = 0;
                int last = infos.length - Companion.getStackIds().length - 1;
                if (first <= last) {
                    int i = first;

                    while (true) {
                        // ArraysKt.plus returns a new, longer array on each pass, so the static
                        // field is reassigned rather than changed in place.
                        stackIds = ArraysKt.plus(Companion.getStackIds(), Integer.valueOf(View.generateViewId()));
                        if (i == last) {
                            break;
                        }

                        ++i;
                    }
                }
            }

            int index = 0;
            Object[] items = infos;
            int count = infos.length;

            for (int i = 0; i < count; ++i) {
                Object item = items[i];
                int position = index++;
                SplitStackFragment.StackInfo stackInfo = (SplitStackFragment.StackInfo) item;
                FrameLayout frameLayout = new FrameLayout(this.getContext());
                // Position i uses stackIds[i], which the block above ensures exists for every
                // info.
                frameLayout.setId(Companion.getStackIds()[position].intValue());
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height fitting
                // the child.
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                LinearLayout linearLayout = this.mLinearLayout;

                linearLayout.addView((View) frameLayout);
                transaction.replace(Companion.getStackIds()[position].intValue(), stackInfo.getFragment(), stackInfo.getTag());
            }

            // A single commit attaches all children once every container is in the layout.
            transaction.commit();
        }
    }

    @Override
    public boolean isCancelable() {
        for (Fragment fragment : this.getChildFragmentManager().getFragments()) {
            // Returns true as soon as any BaseFragment child is cancelable; an empty child list,
            // or one with only other fragment types, gives false.
            if (fragment instanceof BaseFragment && ((BaseFragment) fragment).isCancelable()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void dispatchRefresh() {
        for (Fragment fragment : this.getChildFragmentManager().getFragments()) {
            if (!(fragment instanceof BaseFragment)) {
                // Entries that are not a BaseFragment become null, so the cast below succeeds and
                // those entries are skipped.
                fragment = null;
            }

            BaseFragment child = (BaseFragment) fragment;
            if (child != null) {
                child.dispatchRefresh();
            }
        }

    }

    public static final SplitStackFragment.SplitStackFragmentCompanion Companion = new SplitStackFragment.SplitStackFragmentCompanion();

    static {
        String className = CommonUtil.getClassName(SplitStackFragment.class);
        TAG = className;

        stackIds = new Integer[]{View.generateViewId(), View.generateViewId()};
    }

    public static final class StackInfo {
        private Fragment fragment;
        private String tag;

        public final Fragment getFragment() {
            return this.fragment;
        }

        public final String getTag() {
            return this.tag;
        }

        public StackInfo(Fragment fragment, String tag) {
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    public static final class SplitStackFragmentCompanion {
        public final String getTag() {
            return TAG;
        }

        public final Integer[] getStackIds() {
            return stackIds;
        }

        public final SplitStackFragment create(SplitStackFragment.StackInfo[] stackInfos) {
            SplitStackFragment fragment = new SplitStackFragment();
            fragment.stackInfos = stackInfos;
            return fragment;

        }

        private SplitStackFragmentCompanion() {
        }


    }
}
