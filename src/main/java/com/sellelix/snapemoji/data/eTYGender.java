/*
 * TYLoginReturnDataWithIntGender relies on Male being ordinal 0 and Female ordinal 1, so the order
 * matters.
 */
package com.sellelix.snapemoji.data;

public enum eTYGender {

    Male,
    Female,
    Other
}
