/*
 * Base for pay helpers that forwards each result callback to the PayCenter singleton, leaving the
 * other IPay methods to subclasses.
 */
package org.telrozo.pay;

public abstract class AbstractPayHelper implements IPay {

    @Override
    public void resultCallback(String action, String result) {
        PayCenter.getInstance().resultCallback(action, result);
    }
}
