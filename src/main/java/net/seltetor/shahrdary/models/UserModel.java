/*
 * The user returned by api/register and api/user, read by Gson. It holds the mobile number, the
 * token under JSON key api_token and a nested profile. Being Serializable requires ProfileModel to
 * be Serializable too.
 */
package net.seltetor.shahrdary.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserModel implements Serializable {

    private String mobile;
    @SerializedName("api_token")
    private String apiToken;
    private ProfileModel profile;

    public String getMobile() {
        return mobile;
    }

    public String getApiToken() {
        return apiToken;
    }

    public ProfileModel getProfile() {
        return profile;
    }
}
