// Stand-in for libGDX's Android backend (AndroidApplicationConfiguration): only the two sensor
// switches the wallpaper sets. The stand-in service reads no sensors, so they change nothing.
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration {
    public boolean useAccelerometer = true;
    public boolean useCompass = true;
}
