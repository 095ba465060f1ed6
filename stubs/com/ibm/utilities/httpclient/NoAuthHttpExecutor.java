package com.ibm.utilities.httpclient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;

/**
 * Stand-in for the platform's HTTP executor, which no registry serves: sends a request by
 * Apache HttpClient as it is, adding no credentials.
 */
public class NoAuthHttpExecutor {
    private static NoAuthHttpExecutor instance = null;

    private final HttpClient client = HttpClients.createDefault();

    private NoAuthHttpExecutor() {
    }

    public static synchronized NoAuthHttpExecutor getInstance() {
        if (instance == null) {
            instance = new NoAuthHttpExecutor();
        }
        return instance;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpResponse response = client.execute(request);
        if (response.getEntity() != null) {
            // read now, so that the connection is released whether or not the caller reads the body
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return response;
    }
}
