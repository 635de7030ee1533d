/*
 * Declares the backend's POST endpoints for Retrofit; each call takes a request body and a header
 * map that the caller builds, so signing happens outside this interface. Each method returns a
 * Call that runs only when the caller executes or enqueues it.
 */
package io.teldano.hq_core.interfaces;

import io.teldano.hq_core.Props;
import io.teldano.hq_core.models.ApiKey;
import io.teldano.hq_core.models.ApiResponse;
import io.teldano.hq_core.models.EncodedRequest;
import io.teldano.hq_core.models.GetSegmentsResponse;
import io.teldano.hq_core.models.Report;
import io.teldano.hq_core.models.SegmentRequest;
import io.teldano.hq_core.models.SegmentSavedRequest;
import io.teldano.hq_core.models.SiloResponse;
import io.teldano.hq_core.models.UserGroup;
import io.teldano.hq_core.models.UserGroupsRequestBody;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The backend's endpoints. NetworkHelper signs "register" with the API key, the rest with the secret.
 */
public interface IEndpoints {
    /**
     * The path comes from the Props.REGISTER_SEGMENT constant rather than a literal.
     */
    @POST(Props.REGISTER_SEGMENT)
    Call<ApiResponse> register(@Body ApiKey body, @HeaderMap Map<String, String> headers);

    @POST("silo")
    Call<SiloResponse> sendToSilo(@Body EncodedRequest body, @HeaderMap Map<String, String> headers);

    @POST("get_segments")
    Call<GetSegmentsResponse> getSegments(@Body SegmentRequest body, @HeaderMap Map<String, String> headers);

    @POST("segment_saved")
    Call<ApiResponse> segmentSaved(@Body SegmentSavedRequest body, @HeaderMap Map<String, String> headers);

    /**
     * Answers with the group list itself, not a wrapped response.
     */
    @POST("user_groups")
    Call<List<UserGroup>> getUserGroups(@Body UserGroupsRequestBody body, @HeaderMap Map<String, String> headers);

    @POST("report")
    Call<ApiResponse> report(@Body Report body, @HeaderMap Map<String, String> headers);
}
