// Stand-in for the Facebook SDK's HttpMethod: the Graph API is an outside service.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
