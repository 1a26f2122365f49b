/*
 * Checks the failure type that resolveToFailureResponse returns for a range of HTTP status codes.
 */
package com.tortalia.droid.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpResponseCodeResolverTest {

    @Test
    public void mapsHttpStatusToFailureTypeInOrder() {
        // 1: authorization (the app wipes its data), 2: conflict, 3: retry later, 5: client error
        assertEquals(1, HttpResponseCodeResolver.resolveToFailureResponse(401));
        assertEquals(1, HttpResponseCodeResolver.resolveToFailureResponse(407));
        assertEquals(2, HttpResponseCodeResolver.resolveToFailureResponse(422));
        assertEquals(3, HttpResponseCodeResolver.resolveToFailureResponse(408));
        assertEquals(3, HttpResponseCodeResolver.resolveToFailureResponse(503));
        assertEquals(5, HttpResponseCodeResolver.resolveToFailureResponse(404));
        // The redirect 302 is not counted as success; it gets the same type as 408 and 503.
        assertEquals(3, HttpResponseCodeResolver.resolveToFailureResponse(302));
    }
}
