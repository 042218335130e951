// Stand-in for the analytics library's session listener (short name b), written for this project.
package com.flurry.android;

public interface b {
    /** Called when the analytics session has started. */
    void a();
}
