/*
 * Binds FilterFragment's filter list field after the base toolbar binding has run.
 */
package com.quaretix.video.app.ui.edit;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.quaretix.video.R;
import com.quaretix.video.app.ui.base.BaseToolbarFragment_ViewBinding;

public final class FilterFragment_ViewBinding extends BaseToolbarFragment_ViewBinding<FilterFragment> {

  /**
   * The source view must contain a RecyclerView with id ex, because findRequiredViewAsType throws
   * when the id is missing or the view has another type.
   */
  public FilterFragment_ViewBinding(FilterFragment target, View source) {
    super(target, source);

    // Only the list is added here. It has no click listener.
    target.mFilterRv = Utils.findRequiredViewAsType(source, R.id.ex, "field 'mFilterRv'", RecyclerView.class);
  }
}
