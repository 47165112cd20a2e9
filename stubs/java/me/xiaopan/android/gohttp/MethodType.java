// Stand-in replacement for the gohttp HTTP client library: only the members this app calls, written for this project.
package me.xiaopan.android.gohttp;

/**
 * HTTP method of a request; a request is GET unless told otherwise.
 */
public enum MethodType {
    GET,
    POST
}
