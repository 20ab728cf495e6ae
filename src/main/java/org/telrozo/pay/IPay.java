/*
 * Contract between PayCenter and one payment or platform SDK: setup and teardown, string and
 * integer commands, a result callback, and hooks for each activity lifecycle step.
 */
package org.telrozo.pay;

public interface IPay {

    /**
     * ctx is typed as Object; KTPlayHelper casts it to Activity.
     */
    void initSDK(Object ctx);

    void exitSDK(Object ctx);

    void pay(String action, Object param);

    void operate(int action, Object param);

    void resultCallback(String action, String result);

    void onActivityCreate();

    void onActivityPause();

    void onActivityResume();

    void onActivityStop();

    void onActivityDestroy();
}
