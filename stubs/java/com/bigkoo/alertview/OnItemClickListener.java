/*
 * Stand-in for the AlertView library's click listener (not served by any registry).
 */
package com.bigkoo.alertview;

public interface OnItemClickListener {
    // position: -1 for the cancel button, 0.. for the others.
    void onItemClick(Object o, int position);
}
