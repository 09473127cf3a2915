// Stand-in for eightbitlab's RenderScript blur algorithm, which no registry serves.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {
    public RenderScriptBlur(Context context) {
    }
}
