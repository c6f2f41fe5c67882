/*
 * Stand-in for the Box Android SDK's BoxAndroidClient (com.box.boxandroidlibv2, not served by any
 * reachable registry), built on the served Box Java SDK's BoxClient. Box's hosts (api.box.com,
 * upload.box.com, app.box.com) stay the SDK's defaults unless the system property box.server
 * (scheme://host:port/path) names another server, which then answers all of them.
 */
package com.box.boxandroidlibv2;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

import java.net.URI;

public class BoxAndroidClient extends BoxClient {

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub, IBoxJSONParser parser,
            IBoxConfig config) {
        super(clientId, clientSecret, hub, parser, config != null ? config : config());
    }

    private static IBoxConfig config() {
        BoxConfigBuilder builder = new BoxConfigBuilder();
        String server = System.getProperty("box.server");
        if (server != null) {
            URI uri = URI.create(server);
            String path = uri.getPath();
            builder.apiUrlScheme(uri.getScheme());
            builder.apiUrlAuthority(uri.getAuthority());
            builder.apiUrlPath(path + BoxConfigBuilder.API_URL_PATH);
            builder.setUploadUrlScheme(uri.getScheme());
            builder.setUploadUrlAuthority(uri.getAuthority());
            builder.setUploadUrlPath(path + BoxConfigBuilder.UPLOAD_URL_PATH);
            builder.setDownloadUrlScheme(uri.getScheme());
            builder.setDownloadUrlAuthority(uri.getAuthority());
            builder.setDownloadUrlPath(path + BoxConfigBuilder.DOWNLOAD_URL_PATH);
            builder.setAuthUrlScheme(uri.getScheme());
            builder.setOAuthUrlAuthority(uri.getAuthority());
            builder.setOAuthApiUrlPath(path + BoxConfigBuilder.OAUTH_API_URL_PATH);
            builder.setOAuthUrlPath(path + BoxConfigBuilder.OAUTH_WEB_URL_PATH);
        }
        return builder.build();
    }
}
