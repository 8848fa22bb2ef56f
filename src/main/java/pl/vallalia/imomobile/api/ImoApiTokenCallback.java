/*
 * Receives the access token once the token request returns one.
 */
package pl.vallalia.imomobile.api;

public interface ImoApiTokenCallback {
    public void onSuccess(String token);
}
