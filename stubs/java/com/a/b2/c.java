// Stand-in for the tracking SDK (com.a): the listener of the store's install-referrer connection.
package com.a.b2;

public interface c {
}
