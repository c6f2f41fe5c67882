package com.box.boxjavalibv2.requests;

import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.restclientv2.RestMethod;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.box.restclientv2.requestsbase.DefaultBoxRequest;

/**
 * Request object which contains parameters and logic required for deleting
 * email alias
 */
public class DeleteEmailAliasRequest extends DefaultBoxRequest {

    public static final String URI = "/users/%s/email_aliases/%s";

    public DeleteEmailAliasRequest(IBoxConfig boxConfig, IBoxJSONParser parser,
            String userId, String emailId,
            BoxDefaultRequestObject requestObject) throws BoxRestException {
        // getUri is static, so it can run inside the super(...) arguments before this object
        // exists.
        super(boxConfig, parser, getUri(userId, emailId), RestMethod.DELETE,
                requestObject);
    }

    /**
     * 
     * @param userId
     *            id of the user.
     * @param emailId
     *            The unique identifier of the email alias.
     * @return the uri of the delete email alias request
     */
    public static String getUri(String userId, String emailId) {
        // Ids are inserted unencoded, in order. User "12" and alias "34" give
        // "/users/12/email_aliases/34". A null id becomes the text "null".
        return String.format(URI, userId, emailId);
    }
}
