// Stand-in for the Facebook SDK (3.x): the states a Session reports.
package com.facebook;

public enum SessionState {
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
