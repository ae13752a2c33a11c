/*
 * Application class built on MultiDexApplication; onCreate adds nothing beyond the superclass.
 */
package net.raltenix.midisequencer;

import androidx.multidex.MultiDexApplication;

public class Application extends MultiDexApplication {

  @Override
  public void onCreate() {
    super.onCreate();
  }

}
