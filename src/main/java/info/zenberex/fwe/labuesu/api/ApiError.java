package info.zenberex.fwe.labuesu.api;

/**
 * Result of a billing call: a response code (0 is success) and a message.
 */
public class ApiError {

    /**
     * Either a store response code or one of the negative ERROR_ codes in IabHelper.
     */
    int code;
    String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
