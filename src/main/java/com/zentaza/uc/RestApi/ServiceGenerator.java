/*
 * Builds a Retrofit 1 client for any annotated interface, such as Services, aimed at the given
 * base URL and parsing bodies with a default Gson; each call builds a new adapter.
 */
package com.zentaza.uc.RestApi;

import com.google.gson.Gson;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ServiceGenerator {

    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setConverter(new GsonConverter(new Gson()))
                .build();
        return adapter.create(serviceClass);
    }
}
