/*
 * Declares one shared descriptor for the cloud messaging service, built once in the static
 * initializer, and a client class whose constructor passes its four arguments straight to the
 * GoogleApi base.
 */
package app.cloudmessaging;

import android.content.Context;

import apidef.Api;

import client.ClientBuilder;

import api.ApiOptions;
import api.ApiSettings;
import api.ClientKey;
import api.GoogleApi;

/** Google Cloud Messaging API client. */
public final class CloudMessagingApi extends GoogleApi {

  public static final Api CLOUD_MESSAGING_API;

  static {
    ClientKey key = new ClientKey();
    ClientBuilder builder = new ClientBuilder(8);
    // The name string, builder and key are fixed at class load, and every instance shares this one
    // descriptor object.
    CLOUD_MESSAGING_API = new Api("CloudMessaging.API", builder, key);
  }

  public CloudMessagingApi(Context context, Api api, ApiOptions options, ApiSettings settings) {
    super(context, api, options, settings);
  }
}
