// Stand-in for the Google licence library (LVL): the policy a licence check goes by, and its refusal code.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
