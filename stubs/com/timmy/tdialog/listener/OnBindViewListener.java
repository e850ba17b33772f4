// Stand-in for TDialog's bind listener (com.timmy.tdialog, not served by any registry).
package com.timmy.tdialog.listener;

import com.timmy.tdialog.base.BindViewHolder;

public interface OnBindViewListener {
    void bindView(BindViewHolder viewHolder);
}
