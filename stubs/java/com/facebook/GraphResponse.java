// Stand-in for the Facebook SDK's GraphResponse: the Graph API is an outside service (see
// GraphRequest). getJSONObject() is null and getError() set when the server answered an error or
// did not answer.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    public enum PagingDirection {
        NEXT,
        PREVIOUS
    }

    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** A request for the "paging" link the server gave in this direction, or null when none. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = graphObject != null ? graphObject.optJSONObject("paging") : null;
        String key = direction == PagingDirection.NEXT ? "next" : "previous";
        if (paging == null || paging.isNull(key)) {
            return null;
        }
        String link = paging.optString(key);
        if (link.isEmpty() || link.equals(request.pagingUrl)) {
            return null;
        }
        return GraphRequest.forPagingUrl(request.accessToken, link);
    }

    @Override
    public String toString() {
        return "{Response:  graphObject: " + graphObject + ", error: " + error + "}";
    }
}
