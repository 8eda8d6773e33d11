/*
 * Supplies the string key that StableArrayAdapter maps to an item id.
 */
package com.veltatec.circo.widget;

public interface StableElement {
    public String getStableId();
}
