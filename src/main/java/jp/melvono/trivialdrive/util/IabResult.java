/*
 * Pairs a response code with a message that already ends in the code's name; success means exactly
 * code 0, so every helper code and every other service code is a failure.
 */
package jp.melvono.trivialdrive.util;

/**
 * The result of an in-app billing operation: the billing service's response code, or one of
 * IabHelper's own negative codes, and a message that says what happened and names the response.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Example: new IabResult(3, "x") gives the message "x (response: 3:Billing Unavailable)".
        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
}
