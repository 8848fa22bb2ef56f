package pl.vallalia.imomobile;

/**
 * Whether the app's main activity is in front; IncomingCall reads it.
 */
public class AppState {
  private static boolean activityVisible = false;

  public static boolean isActivityVisible() {
    return activityVisible;
  }

  public static void activityResumed() {
    activityVisible = true;
  }

  public static void activityPaused() {
    activityVisible = false;
  }
}
