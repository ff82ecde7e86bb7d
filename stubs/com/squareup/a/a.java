/* Stand-in for the event bus the app holds under its short name: the shared instance, with nothing posted. */
package com.squareup.a;

public class a {
    public static final a a = new a();
}
