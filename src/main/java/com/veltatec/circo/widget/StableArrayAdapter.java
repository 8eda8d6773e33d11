/*
 * An ArrayAdapter whose getItemId turns each item's getStableId key into its list index through a
 * map. The map is built in the constructor and rebuilt by updateAll. hasStableIds reports true
 * only below API level 20.
 */
package com.veltatec.circo.widget;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StableArrayAdapter<E extends StableElement> extends ArrayAdapter<E> {
    final int INVALID_ID = -1;
    /**
     * Maps each key to its list index; a repeated key keeps the last index.
     */
    HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

    public StableArrayAdapter(Context context, int textViewResourceId,
            List<E> objects) {
        super(context, textViewResourceId, objects);
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i).getStableId(), i);
        }
    }

    /**
     * Replaces the contents, then rebuilds the map in the new order before notifying.
     */
    public void updateAll(List<E> new_objects) {
        // A copy, as the list may be the adapter's own one, which clear empties.
        new_objects = new ArrayList<E>(new_objects);
        clear();
        addAll(new_objects);
        mIdMap.clear();
        for (int i = 0; i < new_objects.size(); ++i) {
            mIdMap.put(new_objects.get(i).getStableId(), i);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give INVALID_ID; a key missing from the map unboxes null, throws,
        // is logged and also gives INVALID_ID.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        long stable_id = INVALID_ID;
        try {
            E item = getItem(position);
            stable_id = mIdMap.get(item.getStableId());
        } catch (Exception ex) {
            Log.d("StableArray", "Exception:" + ex.toString());
        }
        return stable_id;
    }

    @Override
    public boolean hasStableIds() {
        return Build.VERSION.SDK_INT < 20;
    }
}
