/*
 * Records installed files as bits in one static mask: setFlag(n) sets bit n, initFlags clears the
 * mask, and checkFlags needs every bit below obbfilecount.
 */
package com.fennevo.fsn2;

public class ObbInstallFlags {
    static public final int obbfilecount = 1;
    static public final int assetpackfilecount = 4;
    static private int flags = 0;
    static public void initFlags()
    {
        flags = 0;
    }
    static public void setFlag( int bit )
    {
        flags = (1<<bit) | flags;
    }
    static public boolean checkFlags()
    {
        // With obbfilecount 1 the mask is (1<<1)-1 = 1, so only bit 0 counts.
        return ((flags & ((1<<obbfilecount)-1)) == ((1<<obbfilecount)-1)  );
    }
}
