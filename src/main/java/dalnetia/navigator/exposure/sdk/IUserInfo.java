/*
 * Callback receiving a Bundle with the nickname fetched from the remote service.
 */
package dalnetia.navigator.exposure.sdk;

import android.os.Bundle;

public interface IUserInfo {
    void onReceive(Bundle data);
}
