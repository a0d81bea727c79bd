/*
 * Callback contract for drag movement coordinates, plus drag start and stop.
 */
package com.renroZo.dragNdrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener
{
    void onDrag(int x, int y, ListView listView);

    void onStartDrag(View itemView);

    void onStopDrag(View itemView);
}
