package com.zalvorio.carposmobile.net;

import com.google.gson.JsonObject;
import com.zalvorio.carposmobile.service.PacketDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Every command is one packet posted to the same path; the reply is a packet too.
 */
public interface ApiService {
    @POST("api")
    Call<JsonObject> doPost(@Body PacketDto packet);
}
