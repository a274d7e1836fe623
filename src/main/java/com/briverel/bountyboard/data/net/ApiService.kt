/*
 * Declares the BountyBoard API as Retrofit suspend functions. Retrofit generates the
 * implementation, so each method's annotations alone decide its HTTP verb, relative path, query
 * string and body. Every method returns a Retrofit Response rather than the bare body. A non-2xx
 * status therefore comes back as a response with isSuccessful false and an errorBody, while
 * transport failures are thrown from the suspending call. Nullable query and part parameters
 * default to null and are left out of the request when null. Endpoints typed JsonObject pass a raw
 * Gson tree in or out that the caller must build or read itself.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.FileUploadResult
import com.google.gson.JsonObject

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit endpoints of the BountyBoard API.
 */
interface ApiService {

    // --- Auth --------------------------------------------------------------

    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<AuthResponse>

    /**
     * Unit responses carry only the status; any body the server sends is discarded, so callers
     * must check isSuccessful themselves.
     */
    @POST("api/v1/auth/reset")
    suspend fun reset(@Body body: ResetRequest): Response<Unit>

    /**
     * The result is an untyped JsonObject, so its fields are read by name at the call site rather
     * than through a model class.
     */
    @POST("api/v1/auth/forgot")
    suspend fun forgot(@Body body: ForgotRequest): Response<JsonObject>

    @GET("api/v1/auth/me")
    suspend fun me(): Response<AuthResponse>

    @POST("api/v1/auth/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<Unit>

    @POST("api/v1/auth/logout")
    suspend fun logout(): Response<Unit>

    /**
     * Unlike logout, this returns a RevokedResponse body instead of Unit.
     */
    @POST("api/v1/auth/logout-all")
    suspend fun logoutAll(): Response<RevokedResponse>

    // --- Board & leaderboard ------------------------------------------------

    @GET("api/v1/board")
    suspend fun board(
        @Query("customerId") customerId: String? = null,
        @Query("q") q: String? = null,
        @Query("minBounty") minBounty: Double? = null,
        @Query("sort") sort: String? = null,
    ): Response<BoardResponse>

    /**
     * Takes no parameters, so every call requests the same leaderboard.
     */
    @GET("api/v1/leaderboard")
    suspend fun leaderboard(): Response<LeaderboardResponse>

    // --- Tasks --------------------------------------------------------------

    @GET("api/v1/tasks/{id}")
    suspend fun task(@Path("id") id: String): Response<TaskResponse>

    /**
     * Returns the updated task in a TaskResponse, whereas most task actions below return Unit and
     * need a follow-up task call to see the new state.
     */
    @PATCH("api/v1/tasks/{id}")
    suspend fun patchTask(@Path("id") id: String, @Body body: TaskPatchBody): Response<TaskResponse>

    /**
     * The id is URL-encoded into the path segment, and the ClaimBody is serialized as the JSON
     * request body.
     */
    @POST("api/v1/tasks/{id}/claim")
    suspend fun claim(@Path("id") id: String, @Body body: ClaimBody): Response<Unit>

    @POST("api/v1/tasks/{id}/claim/withdraw")
    suspend fun withdrawClaim(@Path("id") id: String): Response<Unit>

    /**
     * The developerId in ApproveClaimBody picks which claimant is approved; the task itself is
     * named only by the path id.
     */
    @POST("api/v1/tasks/{id}/approve-claim")
    suspend fun approveClaim(
        @Path("id") id: String,
        @Body body: ApproveClaimBody,
    ): Response<Unit>

    /**
     * Mirrors approveClaim, but with a DeclineClaimBody.
     */
    @POST("api/v1/tasks/{id}/decline-claim")
    suspend fun declineClaim(
        @Path("id") id: String,
        @Body body: DeclineClaimBody,
    ): Response<Unit>

    /**
     * This call, like start, submitReview, abandon and archiveTask below, posts with no body, so
     * the path id alone names the task and only the status reports the outcome.
     */
    @POST("api/v1/tasks/{id}/unassign")
    suspend fun unassign(@Path("id") id: String): Response<Unit>

    @POST("api/v1/tasks/{id}/start")
    suspend fun start(@Path("id") id: String): Response<Unit>

    @POST("api/v1/tasks/{id}/submit-review")
    suspend fun submitReview(@Path("id") id: String): Response<Unit>

    @POST("api/v1/tasks/{id}/abandon")
    suspend fun abandon(@Path("id") id: String): Response<Unit>

    @POST("api/v1/tasks/{id}/archive")
    suspend fun archiveTask(@Path("id") id: String): Response<Unit>

    /**
     * The single-task publish returns the published task, unlike archiveTask, which returns Unit.
     */
    @POST("api/v1/tasks/{id}/publish")
    suspend fun publish(@Path("id") id: String): Response<TaskResponse>

    /**
     * The fixed path tasks/publish is a separate route from tasks/{id}/publish; the ids travel in
     * IdsBody, and a BulkResult comes back instead of a task.
     */
    @POST("api/v1/tasks/publish")
    suspend fun publishBulk(@Body body: IdsBody): Response<BulkResult>

    @POST("api/v1/tasks/{id}/review")
    suspend fun review(
        @Path("id") id: String,
        @Body body: ReviewBody,
    ): Response<Unit>

    /**
     * A bulk counterpart of archiveTask, built the same way as publishBulk: IdsBody in, BulkResult
     * out.
     */
    @POST("api/v1/tasks/archive")
    suspend fun archiveBulk(@Body body: IdsBody): Response<BulkResult>

    /**
     * Returns a JobResponse rather than the changed task, as do assignAi and extend.
     */
    @POST("api/v1/tasks/{id}/subdivide")
    suspend fun subdivide(
        @Path("id") id: String,
        @Body body: SubdivideBody,
    ): Response<JobResponse>

    /**
     * AssignAiBody's context may be null, so the body can be sent without one.
     */
    @POST("api/v1/tasks/{id}/assign-ai")
    suspend fun assignAi(
        @Path("id") id: String,
        @Body body: AssignAiBody,
    ): Response<JobResponse>

    @POST("api/v1/tasks/{id}/extend")
    suspend fun extend(
        @Path("id") id: String,
        @Body body: ExtendBody,
    ): Response<JobResponse>

    /**
     * Returns the created entry as a TimeEntryResponse, so the caller gets it without reloading
     * the task.
     */
    @POST("api/v1/tasks/{id}/time")
    suspend fun logTime(
        @Path("id") id: String,
        @Body body: TimeBody,
    ): Response<TimeEntryResponse>

    /**
     * Returns the stored comment in a CommentResponse.
     */
    @POST("api/v1/tasks/{id}/comments")
    suspend fun addComment(
        @Path("id") id: String,
        @Body body: CommentBody,
    ): Response<CommentResponse>

    // --- My tasks -----------------------------------------------------------

    @GET("api/v1/my-tasks")
    suspend fun myTasks(): Response<MyTasksResponse>

    // --- Profile & notifications --------------------------------------------

    @GET("api/v1/profile")
    suspend fun profile(): Response<UserResponse>

    /**
     * Returns the full updated user, so callers can replace their cached profile with the result.
     */
    @PATCH("api/v1/profile")
    suspend fun patchProfile(@Body body: ProfilePatchBody): Response<UserResponse>

    @Multipart
    @POST("api/v1/profile/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): Response<AvatarResponse>

    /**
     * All three parameters are optional and dropped when null. A call such as notifications(cursor
     * = c, limit = 20) sends only cursor and limit, and no unread filter.
     */
    @GET("api/v1/notifications")
    suspend fun notifications(
        @Query("unread") unread: Boolean? = null,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int? = null,
    ): Response<NotificationsResponse>

    /**
     * Returns a MarkedResponse, the same type markConversationRead returns.
     */
    @POST("api/v1/notifications/read")
    suspend fun markNotificationsRead(@Body body: NotificationsReadBody): Response<MarkedResponse>

    // --- Users & cards ------------------------------------------------------

    @GET("api/v1/users")
    suspend fun users(@Query("q") q: String? = null): Response<UsersResponse>

    /**
     * The id goes into the path, so any reserved characters in it are percent-encoded.
     */
    @GET("api/v1/users/{id}/card")
    suspend fun userCard(@Path("id") id: String): Response<CardResponse>

    // --- Developer metrics ---------------------------------------------------

    @GET("api/v1/developer/metrics")
    suspend fun developerMetrics(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<JsonObject>

    // --- Messaging -----------------------------------------------------------

    @GET("api/v1/conversations")
    suspend fun conversations(): Response<ConversationsResponse>

    /**
     * Returns a single ConversationResponse, while conversations returns the list type
     * ConversationsResponse.
     */
    @POST("api/v1/conversations")
    suspend fun createConversation(@Body body: CreateConversationBody): Response<ConversationResponse>

    /**
     * Paged by the cursor and limit parameters, both omitted when null, in the same way as
     * notifications.
     */
    @GET("api/v1/conversations/{id}/messages")
    suspend fun messages(
        @Path("id") id: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int? = null,
    ): Response<MessagesResponse>

    /**
     * Returns the stored message as a MessageResponse.
     */
    @POST("api/v1/conversations/{id}/messages")
    suspend fun sendMessage(
        @Path("id") id: String,
        @Body body: SendMessageBody,
    ): Response<MessageResponse>

    /**
     * Has no request body; the conversation is named only by the path id.
     */
    @POST("api/v1/conversations/{id}/read")
    suspend fun markConversationRead(@Path("id") id: String): Response<MarkedResponse>

    // --- Consultant -----------------------------------------------------------

    @GET("api/v1/consultant/board")
    suspend fun consultantBoard(
        @Query("customerId") customerId: String? = null,
        @Query("status") status: String? = null,
    ): Response<ConsultantBoardResponse>

    /**
     * Returns the generic TasksResponse list type rather than a type of its own.
     */
    @GET("api/v1/consultant/reviews")
    suspend fun reviews(): Response<TasksResponse>

    /**
     * GET and POST share this path, and removeFromPool deletes one entry by developer id.
     */
    @GET("api/v1/consultant/pool")
    suspend fun pool(): Response<PoolResponse>

    @POST("api/v1/consultant/pool")
    suspend fun addToPool(@Body body: PoolAddBody): Response<Unit>

    /**
     * The DELETE carries no body; the developer is named only in the path.
     */
    @DELETE("api/v1/consultant/pool/{developerId}")
    suspend fun removeFromPool(@Path("developerId") developerId: String): Response<Unit>

    /**
     * All four filters are optional and omitted when null, so consultantMetrics() sends a bare
     * request.
     */
    @GET("api/v1/consultant/metrics")
    suspend fun consultantMetrics(
        @Query("customerId") customerId: String? = null,
        @Query("developerId") developerId: String? = null,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<JsonObject>

    // --- Admin ----------------------------------------------------------------

    @GET("api/v1/admin/users")
    suspend fun adminUsers(
        @Query("q") q: String? = null,
        @Query("role") role: String? = null,
    ): Response<UsersResponse>

    /**
     * The body is a raw JsonObject, so only the properties the caller puts into it are sent.
     */
    @PATCH("api/v1/admin/users/{id}")
    suspend fun adminPatchUser(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<UserResponse>

    @DELETE("api/v1/admin/users/{id}")
    suspend fun adminDeleteUser(@Path("id") id: String): Response<Unit>

    /**
     * If includeArchived is null, the query parameter is omitted, so the server's default applies.
     */
    @GET("api/v1/admin/customers")
    suspend fun adminCustomers(
        @Query("includeArchived") includeArchived: Boolean? = null,
    ): Response<CustomersResponse>

    /**
     * Create and update both take CustomerBody, and both return the stored customer.
     */
    @POST("api/v1/admin/customers")
    suspend fun adminCreateCustomer(@Body body: CustomerBody): Response<CustomerResponse>

    @GET("api/v1/admin/customers/{id}")
    suspend fun adminCustomer(@Path("id") id: String): Response<CustomerResponse>

    @PATCH("api/v1/admin/customers/{id}")
    suspend fun adminPatchCustomer(
        @Path("id") id: String,
        @Body body: CustomerBody,
    ): Response<CustomerResponse>

    @DELETE("api/v1/admin/customers/{id}")
    suspend fun adminDeleteCustomer(@Path("id") id: String): Response<Unit>

    /**
     * Returns Unit, so only the status shows whether the sync was accepted.
     */
    @POST("api/v1/admin/customers/{id}/sync-now")
    suspend fun adminSyncNow(@Path("id") id: String): Response<Unit>

    /**
     * Tests the customer named by the path id.
     */
    @POST("api/v1/admin/customers/{id}/test-connection")
    suspend fun adminTestConnection(@Path("id") id: String): Response<TestConnectionResult>

    /**
     * The fixed path customers/test-connection sends a CustomerBody instead of naming a stored
     * customer by id.
     */
    @POST("api/v1/admin/customers/test-connection")
    suspend fun adminTestConnectionNew(@Body body: CustomerBody): Response<TestConnectionResult>

    /**
     * actorId, entityId and cursor are each optional; together they filter and page the log.
     */
    @GET("api/v1/admin/audit-log")
    suspend fun adminAuditLog(
        @Query("actorId") actorId: String? = null,
        @Query("entityId") entityId: String? = null,
        @Query("cursor") cursor: String? = null,
    ): Response<AuditResponse>

    // --- Files, status & settings ----------------------------------------------

    @Multipart
    @POST("api/v1/files")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part,
        @Part("scope") scope: RequestBody? = null,
    ): Response<FileUploadResult>

    /** Not under /api/v1. Streams the file body. */
    @Streaming
    @GET("files/{id}")
    suspend fun downloadFile(@Path("id") id: String): Response<ResponseBody>

    /**
     * Sits outside the admin paths and returns an untyped JsonObject.
     */
    @GET("api/v1/service-health")
    suspend fun serviceHealth(): Response<JsonObject>

    @GET("api/v1/admin/service-status")
    suspend fun adminServiceStatus(): Response<JsonObject>

    /**
     * Settings are read and patched as raw JsonObject trees, so no model class fixes their shape.
     */
    @GET("api/v1/admin/settings")
    suspend fun adminSettings(): Response<JsonObject>

    /**
     * Only the properties present in the patch body are sent, and the response is returned as
     * another JsonObject.
     */
    @PATCH("api/v1/admin/settings")
    suspend fun adminPatchSettings(@Body body: JsonObject): Response<JsonObject>
}
