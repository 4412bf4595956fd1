/*
 * Checked exception for API failures, with or without a message.
 */
package info.zenberex.fwe.labuesu.api;

public class ApiException extends Exception {

    public ApiException() { super(); }
    public ApiException(String e) { super(e); }

}
