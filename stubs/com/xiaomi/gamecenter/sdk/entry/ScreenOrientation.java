/* Stand-in for the game-center SDK's screen orientation values. */
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
    horizontal
}
