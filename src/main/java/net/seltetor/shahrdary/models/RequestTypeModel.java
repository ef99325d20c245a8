/*
 * One request category from api/request-types, filled by Gson. id is numeric, while title and
 * image are strings.
 */
package net.seltetor.shahrdary.models;

public class RequestTypeModel {

    private int id;
    private String title;
    private String image;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
