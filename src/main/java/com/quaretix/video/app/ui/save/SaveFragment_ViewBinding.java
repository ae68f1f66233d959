/*
 * Binds SaveFragment's progress bar and progress text, and makes the text call retrySave on
 * debounced clicks. unbind clears the fields and the listener once and throws if called again.
 */
package com.quaretix.video.app.ui.save;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;

public final class SaveFragment_ViewBinding implements Unbinder {
    private SaveFragment target;
    private View view;

    public SaveFragment_ViewBinding(SaveFragment target, View source) {
        this.target = target;
        target.mProgress = Utils.findRequiredViewAsType(source, R.id.eo, "field 'mProgress'", ProgressBar.class);
        // One view serves as both the text field and the retry target, so it is looked up once and
        // then cast.
        View view = Utils.findRequiredView(source, R.id.en, "field 'mProgressText' and method 'retrySave'");
        // castView checks that the view is a TextView and throws with this description otherwise.
        target.mProgressText = Utils.castView(view, R.id.en, "field 'mProgressText'", TextView.class);
        this.view = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.retrySave();
            }
        });
    }

    @Override
    public void unbind() {
        SaveFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mProgress = null;
        target.mProgressText = null;

        // Removing the listener drops the view's reference to the fragment held by the anonymous
        // class.
        this.view.setOnClickListener(null);
        this.view = null;
    }
}
