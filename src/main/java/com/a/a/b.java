/*
 * Holds a url, data and version string, set either directly or by parsing key=value lines, plus a
 * tag that is set only through a(String) and read back through d().
 */
package com.a.a;

import java.util.Scanner;

public class b {
    private String c;
    private String b;
    private String a;
    private String d;

    public b(String url, String data, String version) {
        this.c = url;
        this.b = data;
        this.a = version;
    }

    // Reads "url=", "version=" and "data=" lines from the given text.
    public b(char[] input) {
        Scanner scanner = new Scanner(new String(input));
        while (scanner.hasNextLine()) {
            String next = scanner.nextLine();
            // Lines are matched by prefix only and their values are trimmed, so "url= x " gives
            // "x". A later line with the same key overwrites an earlier one, and a key that never
            // appears leaves its field null.
            if (next.startsWith("url=")) {
                this.c = next.substring("url=".length()).trim();
            } else if (next.startsWith("version=")) {
                this.a = next.substring("version=".length()).trim();
            } else if (next.startsWith("data=")) {
                this.b = next.substring("data=".length()).trim();
            }
        }
        scanner.close();
    }

    // version
    public String a() {
        return a;
    }

    // data
    public String b() {
        return b;
    }

    // url
    public String c() {
        return c;
    }


    public String d() {
        return d;
    }

    public void a(String tag) {
        this.d = tag;
    }
}
