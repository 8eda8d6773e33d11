// Stand-in for Google Play Services maps (com.google.android.gms.maps.model.GroundOverlay), which
// no registry serves: a ground overlay kept by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
	private final Collection<GroundOverlay> owner;
	private final GroundOverlayOptions options;

	public GroundOverlay(Collection<GroundOverlay> owner, GroundOverlayOptions options) {
		this.owner = owner;
		this.options = options;
	}

	public void remove() {
		owner.remove(this);
	}
}
