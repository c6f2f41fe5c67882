package dalnetia.navigator.exposure.aidl;

/** Passed with getToken; the agent passes none and waits for the account.add broadcast instead. */
interface ICallBack {
}
