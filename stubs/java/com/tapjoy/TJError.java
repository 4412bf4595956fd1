// Stand-in for the Tapjoy offer SDK (com.tapjoy), an ad service that is not rebuilt here: a failed request.
package com.tapjoy;

/**
 * This has no code or message, unlike Tapjoy's TJError.
 */
public class TJError {
}
