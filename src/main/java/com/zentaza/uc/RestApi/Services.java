/*
 * Declares the campus REST endpoints as Retrofit 1 asynchronous calls. Each method returns void
 * and hands its parsed body to a Callback, or, for ResponseCallback, the raw response.
 * ServiceGenerator.createService turns the interface into a working client. The four /auth calls
 * send no token, and every other call puts it in the Authorization header. Paged lists take page
 * and limit as query parameters.
 */
package com.zentaza.uc.RestApi;

import com.zentaza.uc.Model.Message;
import com.zentaza.uc.RestApi.GETS.Banner;
import com.zentaza.uc.RestApi.GETS.Comments;
import com.zentaza.uc.RestApi.GETS.Events;
import com.zentaza.uc.RestApi.GETS.Faculties;
import com.zentaza.uc.RestApi.GETS.IdResponse;
import com.zentaza.uc.RestApi.GETS.Me;
import com.zentaza.uc.RestApi.GETS.News;
import com.zentaza.uc.RestApi.GETS.Notification;
import com.zentaza.uc.RestApi.GETS.Notifications;
import com.zentaza.uc.RestApi.GETS.Publications;
import com.zentaza.uc.RestApi.GETS.SidebarWrapper;
import com.zentaza.uc.RestApi.POSTS.Device;
import com.zentaza.uc.RestApi.POSTS.Feedback;
import com.zentaza.uc.RestApi.POSTS.ForgotPassword;
import com.zentaza.uc.RestApi.POSTS.Login;
import com.zentaza.uc.RestApi.POSTS.PublicationSourcesList;
import com.zentaza.uc.RestApi.POSTS.RestorePassword;
import com.zentaza.uc.RestApi.POSTS.UserLogin;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface Services {
    /**
     * Header name for every token-bearing call below; nothing here adds a scheme prefix, so the
     * token goes out exactly as the caller passes it.
     */
    String AUTH = "Authorization";

    /**
     * Login and guest login post the same Login body and both answer with UserLogin.
     */
    @POST("/auth/login")
    void login(@Body Login login, Callback<UserLogin> callback);

    @POST("/auth/guest")
    void loginGuest(@Body Login login, Callback<UserLogin> callback);

    @POST("/auth/forgot")
    void forgotPassword(@Body ForgotPassword body, Callback<ForgotPassword.ForgotPasswordResponse> callback);

    @POST("/auth/restore")
    void restorePassword(@Body RestorePassword body, Callback<Me> callback);

    /**
     * ResponseCallback gets the raw response and no parsed body, so the caller learns only success
     * or failure and the status.
     */
    @POST("/me/devices")
    void setDevice(@Header(AUTH) String token, @Body Device device, ResponseCallback callback);

    /**
     * Requests the whole /me resource, parsed as Me.
     */
    @GET("/me")
    void getProfileImage(@Header(AUTH) String token, Callback<Me> callback);

    /**
     * Reading /me/sources yields the same Faculties shape as /faculties; putSources below sends a
     * PublicationSourcesList body to the same path.
     */
    @GET("/me/sources")
    void getMyFaculties(@Header(AUTH) String token, Callback<Faculties> callback);

    @PUT("/me/sources")
    void putSources(@Header(AUTH) String token, @Body PublicationSourcesList sources, ResponseCallback callback);

    @GET("/faculties")
    void getFaculties(@Header(AUTH) String token, Callback<Faculties> callback);

    /**
     * Query parameters follow the call's arguments; e.g. getNotifications(t, 2, 10, cb) requests
     * /notifications?page=2&limit=10.
     */
    @GET("/notifications")
    void getNotifications(@Header(AUTH) String token, @Query("page") int page, @Query("limit") int limit, Callback<Notifications> callback);

    @GET("/notifications/{id}")
    void getNotification(@Header(AUTH) String token, @Path("id") String id, Callback<Notification.NotificationWrapper> callback);

    @PUT("/notifications/{id}/view")
    void putNotificationView(@Header(AUTH) String token, @Path("id") String id, ResponseCallback callback);

    @GET("/banner")
    void getBanner(@Header(AUTH) String token, Callback<Banner> callback);

    @GET("/sidebar")
    void getSidebar(@Header(AUTH) String token, Callback<SidebarWrapper> callback);

    /**
     * The three /publications calls share one path. Only the optional type query and the Gson
     * target (Publications, News or Events) differ.
     */
    @GET("/publications")
    void getPublications(@Header(AUTH) String token, @Query("page") int page, @Query("limit") int limit, Callback<Publications> callback);

    @GET("/publications")
    void getNews(@Header(AUTH) String token, @Query("page") int page, @Query("limit") int limit, @Query("type") String type, Callback<News> callback);

    @GET("/publications")
    void getActivities(@Header(AUTH) String token, @Query("page") int page, @Query("limit") int limit, @Query("type") String type, Callback<Events> callback);

    /**
     * Like and schedule each use one path, where POST adds and DELETE removes.
     */
    @POST("/publications/{id}/like")
    void postLike(@Header(AUTH) String token, @Path("id") String id, ResponseCallback callback);

    @DELETE("/publications/{id}/like")
    void deleteLike(@Header(AUTH) String token, @Path("id") String id, ResponseCallback callback);

    @POST("/publications/{id}/schedule")
    void postSchedule(@Header(AUTH) String token, @Path("id") String id, ResponseCallback callback);

    @DELETE("/publications/{id}/schedule")
    void deleteSchedule(@Header(AUTH) String token, @Path("id") String id, ResponseCallback callback);

    @POST("/publications/{id}/share")
    void addPublicationShare(@Header(AUTH) String token, @Path("id") String id, ResponseCallback callback);

    @POST("/publications/{id}/view")
    void addPublicationView(@Header(AUTH) String token, @Path("id") String id, ResponseCallback callback);

    @GET("/publications/{id}/comments")
    void getComments(@Header(AUTH) String token, @Path("id") String publicationId, Callback<Comments> callback);

    @POST("/publications/{id}/comments")
    void postComment(@Header(AUTH) String token, @Body Message message, @Path("id") String publicationId, Callback<IdResponse.Id> callback);

    @DELETE("/publications/{id}/comments/{commentId}")
    void deleteComment(@Header(AUTH) String token, @Path("id") String publicationId, @Path("commentId") String commentId, ResponseCallback callback);

    @POST("/feedback")
    void postFeedback(@Header(AUTH) String token, @Body Feedback feedback, ResponseCallback callback);
}
