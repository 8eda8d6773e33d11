/*
 * Holds one immutable marker record for the map clustering library: the cluster manager reads
 * getPosition() to group items, while the name, address, phone and photo are carried along for
 * display.
 */
package com.veltatec.circo.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Simple data object implementing the interface required in a ClusterManager.
 */
public class MyItem implements ClusterItem {
    public final String name;
    public final String address, tel;
    public final BitmapDescriptor profilePhoto;
    private final LatLng mPosition;

    /**
     * The parameter order differs from the field order: position first, then name, photo, address
     * and phone.
     */
    public MyItem(LatLng position, String name, BitmapDescriptor pictureResource, String Address, String phone) {
        this.name = name;
        profilePhoto = pictureResource;
        mPosition = position;
        address = Address;
        tel = phone;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
    public String getName() {
        return name;
    }
    public String getAddress() {
        return address;
    }
    public String getTel() {
        return tel;
    }
}
