/*
 * Declares no methods, so implementing it only tags a type.
 */
package com.sellelix.snapemoji.utils.onekey;

public interface OnekeyMarker {
}
