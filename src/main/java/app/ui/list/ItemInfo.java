package app.ui.list;

/**
 * A key/value pair with optional display fields. Every field starts non-null, so getters return
 * null only if null was passed in.
 */
public class ItemInfo {

    private String key = "";
    private String value = "";
    private String label = "";
    private String hint = "";
    private String detail = "";
    /**
     * The count is kept as text and defaults to "1".
     */
    private String count = "1";
    private String extra = "";

    public ItemInfo(String k, String v){
        key = k;
        value = v;
    }

    public String getLabel(){
        return label;
    }

    public String getHint(){
        return hint;
    }

    public String getCount(){
        return count;
    }

    public String getKey(){
        return key;
    }

    public String getValue(){
        return value;
    }

    public String getDetail(){
        return detail;
    }

    public String getExtra() { return extra; }

    public void setLabel(String l){
        label = l;
    }

    public void setHint(String h){
        hint = h;
    }

    public void setCount(String c){
        count = c;
    }

    public void setKey(String k){
        key = k;
    }

    public void setValue(String v){
        value = v;
    }

    public void setDetail(String d){
        detail = d;
    }

    public void setExtra(String e) { this.extra = e; }
}
