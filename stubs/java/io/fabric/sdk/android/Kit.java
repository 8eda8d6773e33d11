// Stand-in for Fabric (io.fabric.sdk.android.Kit), which no registry serves: what Fabric.with takes
// (Crashlytics, Answers).
package io.fabric.sdk.android;

public abstract class Kit {
}
