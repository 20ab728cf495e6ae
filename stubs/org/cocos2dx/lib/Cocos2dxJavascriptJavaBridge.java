// Stand-in for the cocos2d-x script bridge: there is no JavaScript engine, the script that the
// project hands over is logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    /**
     * Always returns 0, as no script is evaluated.
     */
    public static int evalString(String script) {
        Log.i("Cocos2dxJS", "evalString: " + script);
        return 0;
    }
}
