// Stand-in for the FMOD audio library's Java side (fmod.jar): only the members this app calls.
package org.fmod;

import android.content.Context;

/**
 * init hands the context to the library, close takes it back. No audio is played here.
 */
public class FMOD {

    private static Context gContext = null;

    public static void init(Context context) {
        gContext = context;
    }

    public static void close() {
        gContext = null;
    }
}
