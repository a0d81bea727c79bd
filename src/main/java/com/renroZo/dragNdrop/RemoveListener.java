/*
 * Callback receiving one int that identifies the entry to remove.
 */
package com.renroZo.dragNdrop;

public interface RemoveListener
{
    void onRemove(int which);
}
