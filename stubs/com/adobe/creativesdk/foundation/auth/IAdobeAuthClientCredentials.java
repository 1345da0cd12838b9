// Stand-in for the Adobe Creative SDK's IAdobeAuthClientCredentials (Adobe's cloud can't be reached
// here): the app's Application hands its Adobe client credentials through it.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {

    String getClientID();

    String getClientSecret();
}
