/*
 * Has no members, so implementing it only tags a type.
 */
package com.sellelix.snapemoji.utils.ui;

public interface Marker {
}
