/*
 * Public-field value object for one result row, built with or without the failed indicator and
 * label.
 */
package app.asset;

public class ResultRow {
    public ResultRow(String id, String name, String location, String newFlag, String color, String failed, String label) {
        this.failed = failed;
        this.location = location;
        this.name = name;
        this.id = id;
        this.newFlag = newFlag;
        this.color = color;
        this.label = label;
    }
    /**
     * Leaves failed and label null.
     */
    public ResultRow(String id, String name, String location, String nf, String color){
        this.id = id;
        this.name = name;
        this.location = location;
        this.newFlag = nf;
        this.color = color;
    }

    public String id;
    public String name;
    public String location;
    public String newFlag;
    public String color;
    public String failed;
    public String label;
}
