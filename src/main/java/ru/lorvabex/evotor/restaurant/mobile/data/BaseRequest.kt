/*
 * Turns a command name and its JSON text into a typed message object. The command is matched to a
 * Type constant by name, then Gson builds the class tied to that constant. Both parsers share the
 * tags but map each one to either a request class or a response class, so the caller picks the
 * direction. Failures return an ErrorResponse instead of throwing.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.lorvabex.evotor.restaurant.ServerAPI

abstract class BaseRequest(val type: Type) {
    /**
     * Constant names are the command strings, matched exactly and case-sensitively by valueOf, so
     * renaming one changes the protocol.
     */
    enum class Type {
        GetUsers,
        GetCatalogs,
        GetVoiceSettings,
        PostVoiceSettings,

        GetOrdersList,
        GetOrderDetails,
        PostOrderAction,
        GetProductParents,

        Error
    }

    companion object {
        fun parseRequest(cmd: String, data: String): BaseRequest? {
            return try {
                // Example: "GetUsers" yields a GetUsersRequest, while "getUsers" makes valueOf
                // throw and lands in the catch.
                when (Type.valueOf(cmd)) {
                    Type.GetUsers -> ServerAPI.GSON.fromJson(data, GetUsersRequest::class.java)
                    Type.GetCatalogs -> ServerAPI.GSON.fromJson(data, GetCatalogsRequest::class.java)
                    Type.GetVoiceSettings -> ServerAPI.GSON.fromJson(data, GetVoiceSettingsRequest::class.java)
                    Type.PostVoiceSettings -> ServerAPI.GSON.fromJson(data, PostVoiceSettingsRequest::class.java)
                    Type.GetOrdersList -> ServerAPI.GSON.fromJson(data, GetOrdersListRequest::class.java)
                    Type.GetOrderDetails -> ServerAPI.GSON.fromJson(data, GetOrderDetailsRequest::class.java)
                    Type.PostOrderAction -> ServerAPI.GSON.fromJson(data, PostOrderActionRequest::class.java)
                    Type.GetProductParents -> ServerAPI.GSON.fromJson(data, GetParentsRequest::class.java)
                    // An incoming Error command is not a request, so it gives null.
                    Type.Error -> null
                }
            } catch (e: Exception) {
                // Reached on unknown commands and on Gson parse errors alike.
                ErrorResponse(ErrorResponse.Severity.NotSupported, "Метод $cmd не поддерживается")
            }
        }

        fun parseResponse(cmd: String, data: String): BaseRequest {
            return try {
                when (Type.valueOf(cmd)) {
                    Type.GetUsers -> ServerAPI.GSON.fromJson(data, GetUsersResponse::class.java)
                    Type.GetCatalogs -> ServerAPI.GSON.fromJson(data, GetCatalogsResponse::class.java)
                    Type.GetVoiceSettings -> ServerAPI.GSON.fromJson(data, GetVoiceSettingsResponse::class.java)
                    Type.PostVoiceSettings -> ServerAPI.GSON.fromJson(data, PostVoiceSettingsResponse::class.java)
                    Type.GetOrdersList -> ServerAPI.GSON.fromJson(data, GetOrdersListResponse::class.java)
                    Type.GetOrderDetails -> ServerAPI.GSON.fromJson(data, GetOrderDetailsResponse::class.java)
                    Type.PostOrderAction -> ServerAPI.GSON.fromJson(data, PostOrderActionResponse::class.java)
                    Type.GetProductParents -> ServerAPI.GSON.fromJson(data, GetParentsResponse::class.java)
                    // Here Error is a valid reply, and its JSON is read as an ErrorResponse.
                    Type.Error -> ServerAPI.GSON.fromJson(data, ErrorResponse::class.java)
                }
            } catch (e: Exception) {
                // Unlike parseRequest, this fallback has no message text.
                ErrorResponse(ErrorResponse.Severity.NotSupported)
            }
        }
    }
}
