package net.seltetor.shahrdary.models;

public class CityModel {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // the spinners show the name, and ProfileActivity reads the selected item with toString()
    @Override
    public String toString() {
        return name;
    }
}
