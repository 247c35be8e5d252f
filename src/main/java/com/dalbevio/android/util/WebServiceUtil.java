/*
 * Every call goes through execute, which sets the cookie, accept and content type headers, runs
 * the request on a new DefaultHttpClient and returns the body only for a 200 status. get and post
 * then map that body with one shared ObjectMapper, either to a plain map or to the given class.
 * post first writes its body object as UTF-8 JSON. Any other status becomes a WebServiceException
 * whose message is the body's code field when present, otherwise the status line.
 */
package com.dalbevio.android.util;

import com.dalbevio.GlobalData;
import com.dalbevio.utils.Constants;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * JSON calls to the app's web service. The url is relative to GlobalData's server url and the
 * cookie argument is sent as the Cookie header. A 200 reply is mapped with Jackson (a body of
 * literal null gives null); any other status throws WebServiceException with the error body.
 */
public class WebServiceUtil {

    /**
     * Shared by all calls instead of being built for each request.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static HashMap<String, Object> get(String relUrl, String cookie)
            throws WebServiceException, IOException {
        String json = execute(new HttpGet(GlobalData.getFullUrl(relUrl)), cookie);
        return mapper.readValue(json, new TypeReference<HashMap<String, Object>>() {});
    }

    public static <T> T get(String relUrl, String cookie, Class<T> type)
            throws WebServiceException, IOException {
        String json = execute(new HttpGet(GlobalData.getFullUrl(relUrl)), cookie);
        return mapper.readValue(json, type);
    }

    public static <T> T post(String relUrl, String cookie, Class<T> type, Object body)
            throws WebServiceException, IOException {
        HttpPost httpPost = new HttpPost(GlobalData.getFullUrl(relUrl));
        // The request body is the Jackson serialization of body, encoded as UTF-8.
        httpPost.setEntity(new StringEntity(mapper.writeValueAsString(body), HTTP.UTF_8));
        String json = execute(httpPost, cookie);
        return mapper.readValue(json, type);
    }

    private static String execute(HttpUriRequest request, String cookie)
            throws WebServiceException, IOException {
        request.setHeader(Constants.COOKIE, cookie);
        request.setHeader(Constants.ACCEPT, Constants.APP_JSON_CHARSET);
        request.setHeader(HTTP.CONTENT_TYPE, Constants.APP_JSON_CHARSET);

        // A fresh client is made for each call, so no connection or cookie state carries over
        // between requests.
        HttpResponse response = new DefaultHttpClient().execute(request);
        // The body is read before the status check so it can also serve as the error detail.
        String json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
        if (response.getStatusLine().getStatusCode() == Constants.HTTP200) {
            return json;
        }

        // A body that is not JSON, or is JSON null, leaves info null; it is replaced by an empty
        // map below.
        HashMap<String, Object> info = null;
        try {
            info = mapper.readValue(json, new TypeReference<HashMap<String, Object>>() {});
        } catch (IOException e) {
            // not a JSON error body
        }
        if (info == null) {
            info = new HashMap<String, Object>();
        }
        Object code = info.get(Constants.CODE);
        // E.g. a reply whose body is {"code":"CheckinIntervalError"} gives the message
        // CheckinIntervalError, while a 500 with an HTML body gives the status line.
        throw new WebServiceException(code != null ? code.toString()
                : response.getStatusLine().toString(), info);
    }
}
