/*
 * Stand-in for the cocos2d-x engine's base activity (a whole engine, not rebuilt here):
 * a plain Activity, so that Cocos2dxInterfaceActivity can extend it and run.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty, unlike the engine's Cocos2dxActivity, which creates its GL view in onCreate.
 */
public class Cocos2dxActivity extends Activity {
}
