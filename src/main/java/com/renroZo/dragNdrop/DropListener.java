/*
 * Callback reporting a list item's original and new positions after dropping.
 */
package com.renroZo.dragNdrop;

public interface DropListener
{
    void onDrop(int from, int to);
}
