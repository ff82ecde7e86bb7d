/*
 * Checks that MarketHelper.toAmazonId turns a details link into an "android?p=" package query and
 * gives an empty string for any other link or an empty id.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MarketHelperTest {

    @Test
    public void amazonIdIsThePackageOfADetailsLinkOnly() {
        assertEquals("android?p=com.meldetec.suaraburungkakatuaoffline",
                MarketHelper.toAmazonId("details?id=com.meldetec.suaraburungkakatuaoffline"));
        assertEquals("", MarketHelper.toAmazonId("developer?id=indonesia"));
        assertEquals("", MarketHelper.toAmazonId("details?id="));
    }
}
