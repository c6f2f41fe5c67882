/*
 * Callback that receives the boolean authentication result from the remote service.
 */
package dalnetia.navigator.exposure.sdk;

public interface IAuth {
    void isAuthenticator(boolean isAuth);
}
