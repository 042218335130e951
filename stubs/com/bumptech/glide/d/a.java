// Stand-in for Glide's module interface (the name its callers use): a module declared in the
// manifest is handed the builder to set its options.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
