package dalnetia.navigator.exposure.aidl;

import dalnetia.navigator.exposure.aidl.ICallBack;

/** The navigator app's remote service, as TokenUtils calls it. */
interface IRemoteService {
    /** Whether the user is signed in at the navigator; clientId is the app's encoded id:secret. */
    boolean isAuth(String clientId);

    /** Asks the navigator for a token: it signs the user in and sends its account.add broadcast. */
    void getToken(String clientId, ICallBack callBack);

    /** The user's info as JSON: {"user":{"nickName":...}}. */
    String getUserInfo(String token);
}
