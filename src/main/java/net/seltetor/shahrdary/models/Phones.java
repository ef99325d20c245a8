/*
 * One emergency contact from api/emergency-phones, filled by Gson. The JSON key phone_number maps
 * to phoneNumber, and title maps by its own name.
 */
package net.seltetor.shahrdary.models;

import com.google.gson.annotations.SerializedName;

public class Phones {

    private String title;
    @SerializedName("phone_number")
    private String phoneNumber;

    public String getTitle() {
        return title;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
