/*
 * Sends a plain GET to the buildings endpoint and maps the JSON array body to an ArrayList of
 * Building through the shared Worker.jsonMapper. RestClient adds the auth headers and turns an
 * error status into an exception before readResponse runs.
 */
package com.norlavik.service.rest;

import com.norlavik.model.Building;
import com.norlavik.service.Worker;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The backend's list of buildings, without their floors.
 */
public class OnlineBuildingsRequest extends RestClient.Request<ArrayList<Building>> {

    public OnlineBuildingsRequest(Callback<ArrayList<Building>> callback) {
        super(callback);
    }

    @Override
    protected HttpUriRequest createRequest() {
        return new HttpGet(RestClient.getUri("buildings").toString());
    }

    @Override
    protected ArrayList<Building> readResponse(HttpResponse response) throws IOException {
        // The collection type gives the mapper the element class, which ArrayList.class alone
        // can't carry because of type erasure.
        return Worker.jsonMapper.readValue(response.getEntity().getContent(),
                Worker.jsonMapper.getTypeFactory().constructCollectionType(ArrayList.class, Building.class));
    }
}
