/*
 * Declares a public interface with no methods, constants or type parameters.
 */
package com.sellelix.snapemoji.utils.a;

public interface ShareCallback {
}
