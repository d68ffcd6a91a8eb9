package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxandroidlibv2.jsonparsing.AndroidBoxResourceHub;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.authorization.IAuthFlowMessage;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

/**
 * Client class for communicating with Box.
 */
public class BoxAndroidClient extends BoxClient {

   /**
    * Constructor for a BoxAndroidClient that uses a monitored rest client built from the given connection manager.
    * 
    * @param clientId
    *            - Application's client id.
    * @param clientSecret
    *            - Application's client secret.
    * @param resourceHub
    *            - Instance of implementation of IBoxResourceHub that will be used for the BoxResourceHub.
    * @param parser
    *            - JSON parser to use.
    * @param config
    *            - Application configurations.
    * @param connectionManager
    *            - Connection manager used to create the monitored rest client.
    */
   public BoxAndroidClient(final String clientId, final String clientSecret,
                    final IBoxResourceHub resourceHub, final IBoxJSONParser parser,
                   final IBoxConfig config, final BoxConnectionManagerBuilder.BoxConnectionManager connectionManager) {
      // The monitored rest client is built from the connection manager here. In this base call it
      // goes before config, unlike in the five-argument constructor.
      super(clientId, clientSecret, resourceHub, parser, BoxClient.createMonitoredRestClient(connectionManager) ,config);
   }
   
   /**
    * Takes no connection manager, so the base constructor picks the rest client.
    */
   public BoxAndroidClient(final String clientId, final String clientSecret,
                    final IBoxResourceHub resourceHub, final IBoxJSONParser parser, final IBoxConfig config) {
       super(clientId, clientSecret, resourceHub, parser, config);
    }
   
   @Deprecated
   public BoxAndroidClient(String clientId, String clientSecret, IBoxConfig config) {
      super(clientId, clientSecret, config);
   }
   
   /**
    * Creates the Android resource hub.
    * 
    * @return resource hub
    */
   @Override
   protected IBoxResourceHub createResourceHub() {
       // Overrides the base factory so this client creates an AndroidBoxResourceHub instead of the
       // base hub.
       return new AndroidBoxResourceHub();   
   }
   
   @Override
   protected BoxOAuthToken getOAuthTokenFromMessage(IAuthFlowMessage message) {
      // Wraps the token the base class builds in BoxAndroidOAuthData, so tokens from an auth flow
      // message come back as that subtype rather than as a plain BoxOAuthToken.
      return new BoxAndroidOAuthData(super.getOAuthTokenFromMessage(message));
   }
   
}
