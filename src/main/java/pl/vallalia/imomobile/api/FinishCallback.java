/*
 * Single-method callback that API requests run once a save succeeds.
 */
package pl.vallalia.imomobile.api;

public interface FinishCallback {
    public void onFinish();
}
