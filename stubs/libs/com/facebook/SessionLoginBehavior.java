// Stand-in for the Facebook SDK (3.x): how a Session asks for the login.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK, SUPPRESS_SSO
}
