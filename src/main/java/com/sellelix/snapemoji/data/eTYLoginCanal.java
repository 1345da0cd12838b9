/*
 * Login channel values. The enum is package-private, so only code in this package can name it.
 */
package com.sellelix.snapemoji.data;

enum eTYLoginCanal {
    eTYLoginCanal_none,
    eTYLoginCanal_facebook,
    eTYLoginCanal_weChat
}
