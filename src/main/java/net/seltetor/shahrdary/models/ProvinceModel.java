package net.seltetor.shahrdary.models;

import java.util.ArrayList;

public class ProvinceModel {

    private String name;
    private ArrayList<CityModel> citys = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<CityModel> getCitys() {
        return citys;
    }

    // the spinners show the name, and ProfileActivity reads the selected item with toString()
    @Override
    public String toString() {
        return name;
    }
}
