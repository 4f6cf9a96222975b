/*
 * Converts between OAuthServiceProto messages and the oauthservice domain types with static
 * methods. Token info converts both ways, field by field. Config info goes only to proto, and the
 * two responses only from proto. protobufVRTResponseToVRTResponse reuses protobufToAccessTokenInfo
 * for its nested token.
 */
package com.vallalor.credentials.util;

import com.vallalor.connect.oauthservice.OAuthServiceProto;
import com.vallalor.credentials.interfaces.oauthservice.AccessTokenInfo;
import com.vallalor.credentials.interfaces.oauthservice.OAuthConfigInfo;
import com.vallalor.credentials.interfaces.oauthservice.ValidateCustomOAuthConfigResponse;
import com.vallalor.credentials.interfaces.oauthservice.ValidateOrRefreshTokenResponse;

public class OAuthServiceProtoConverter {

    /**
     * Proto setters throw NullPointerException on null, so every string in accessTokenInfo must be
     * non-null here. No defaults are applied, unlike the config id in
     * oauthConfigInfoToProtobufOAuthConfigInfo.
     */
    public static OAuthServiceProto.AccessTokenInfo accessTokenInfoToProtobuf(AccessTokenInfo accessTokenInfo) {
        return OAuthServiceProto.AccessTokenInfo.newBuilder()
                .setAccessToken(accessTokenInfo.getAccessToken())
                .setAccessTokenIssueTime(accessTokenInfo.getAccessTokenIssueTime())
                .setAccessTokenExpiresIn(accessTokenInfo.getAccessTokenExpiresIn())
                .setAccessTokenExpired(accessTokenInfo.isAccessTokenExpired())
                .build();
    }

    /**
     * Unset proto fields read as empty strings or false, so the result holds no null strings.
     */
    public static AccessTokenInfo protobufToAccessTokenInfo(OAuthServiceProto.AccessTokenInfo accessTokenInfo) {
        return new AccessTokenInfo(
                accessTokenInfo.getAccessToken(),
                accessTokenInfo.getAccessTokenIssueTime(),
                accessTokenInfo.getAccessTokenExpiresIn(),
                accessTokenInfo.getAccessTokenExpired());
    }

    public static OAuthServiceProto.ValidateOrRefreshTokenRequest.OAuthConfigInfo oauthConfigInfoToProtobufOAuthConfigInfo(OAuthConfigInfo oauthConfigInfo) {
        String oauthConfigId = oauthConfigInfo.getOauthConfigId();
        // A null config id is sent as an empty string because the proto setter rejects null. The
        // client id and secret get no such default.
        if (oauthConfigId == null) {
            oauthConfigId = "";
        }

        return OAuthServiceProto.ValidateOrRefreshTokenRequest.OAuthConfigInfo.newBuilder()
                .setOauthConfigId(oauthConfigId)
                .setClientId(oauthConfigInfo.getClientId())
                .setClientSecret(oauthConfigInfo.getClientSecret())
                .build();
    }

    /**
     * An unset token info reads as the proto default instance, which yields an AccessTokenInfo of
     * empty strings and false.
     */
    public static ValidateOrRefreshTokenResponse protobufVRTResponseToVRTResponse(OAuthServiceProto.ValidateOrRefreshTokenResponse protoTokenResponse) {
        return new ValidateOrRefreshTokenResponse(
                protobufToAccessTokenInfo(protoTokenResponse.getAccessTokenInfo()),
                protoTokenResponse.getRefreshToken(),
                protoTokenResponse.getIdToken());
    }

    /**
     * The id and label are copied straight from the proto. Unset fields arrive as empty strings.
     */
    public static ValidateCustomOAuthConfigResponse protobufVCOCResponseToVCOCResponse(OAuthServiceProto.ValidateCustomOAuthConfigResponse protoValidateConfigResponse) {
        return new ValidateCustomOAuthConfigResponse(
                protoValidateConfigResponse.getCustomOAuthConfigId(), protoValidateConfigResponse.getConfigLabel());
    }

}
