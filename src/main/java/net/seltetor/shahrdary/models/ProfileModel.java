/*
 * Profile data that Gson reads from the user response. Every field is a string, and the birth date
 * is split into day, month and year. The class is Serializable so that it can be serialized as
 * part of its enclosing UserModel.
 */
package net.seltetor.shahrdary.models;

import java.io.Serializable;

public class ProfileModel implements Serializable {

    private String name;
    private String image;
    // "male" or "female"
    private String sex;
    private String day;
    private String month;
    private String year;
    /**
     * province and city hold plain names, not ProvinceModel or CityModel objects.
     */
    private String province;
    private String city;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getSex() {
        return sex;
    }

    public String getDay() {
        return day;
    }

    public String getMonth() {
        return month;
    }

    public String getYear() {
        return year;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
