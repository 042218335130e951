// Stand-in for Glide's builder (the name its callers use): holds the options a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** The bitmap format images are decoded to; Glide's default until a module changes it. */
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
