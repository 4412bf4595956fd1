// Stand-in for the tracking SDK (com.a): the listener for conversion data that the app hands it.
package com.a;

import java.util.Map;

public interface g {
    void b(Map<String, String> conversionData);

    void b(String errorMessage);

    void a(Map<String, String> attributionData);

    void a(String errorMessage);
}
