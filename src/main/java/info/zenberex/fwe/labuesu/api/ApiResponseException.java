/*
 * Checked exception that carries an ApiError. Each constructor ends in the (ApiError, cause) one,
 * which takes the exception message from the error. A code and message pair is first wrapped in a
 * new ApiError.
 */
package info.zenberex.fwe.labuesu.api;

public class ApiResponseException extends Exception {

    ApiError error;

    public ApiResponseException(ApiError error) {
        this(error, null);
    }
    public ApiResponseException(int code, String message){
        this(code, message, null);
    }
    public ApiResponseException(ApiError error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }
    public ApiResponseException(int code, String message, Exception cause) {
        this(new ApiError(code, message), cause);
    }
    public ApiError getError() {
        return this.error;
    }
}
