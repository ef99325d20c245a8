/*
 * Immutable record of one submitted request: id, status, type, send method and creation date. All
 * five are strings, set only through the constructor.
 */
package net.seltetor.shahrdary.models;

public class HistoryModel {

    private String id;
    private String status;
    private String type;
    private String send_method;
    private String create_date;

    /**
     * Because every argument is a String, swapping two of them still compiles. Keep the order id,
     * status, type, send_method, create_date.
     */
    public HistoryModel(String id, String status, String type, String send_method, String create_date) {
        this.id = id;
        this.status = status;
        this.type = type;
        this.send_method = send_method;
        this.create_date = create_date;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getSend_method() {
        return send_method;
    }

    public String getCreate_date() {
        return create_date;
    }
}
