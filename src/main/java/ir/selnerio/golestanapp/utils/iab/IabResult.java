package ir.selnerio.golestanapp.utils.iab;

/**
 * The outcome of an in-app billing operation: a response code and a message describing it.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
}
