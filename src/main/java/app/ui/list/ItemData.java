/*
 * Holds one list item's strings and two flags, set either one by one or from a ten-element array
 * in fixed order. Every string starts empty and both flags start false, and getNote never returns
 * null.
 */
package app.ui.list;

public class ItemData {

	private String title = "";
	private String subtitle = "";
	private String code = "";
	private String unit="";
	private String note="";
	private String kind="";
	private String extra="";
	private String label="";
	private boolean enabled=false;
	private boolean visible=false;
	
	public ItemData(){}

	
	/**
	 * The array order is title, subtitle, code, unit, note, kind, extra, enabled, visible, label.
	 * It needs at least ten elements, and elements 7 and 8 must be non-null. "0" means false and
	 * any other string means true: "1" and "0" there give enabled true and visible false.
	 */
	public ItemData(String[] values){
		this.title=values[0];
		this.subtitle=values[1];
		this.code=values[2];
		this.unit=values[3];
		this.note=values[4];
		this.kind=values[5];
		this.extra=values[6];
		if(values[7].equalsIgnoreCase("0")){
			this.enabled=false;
		}else{
			this.enabled=true;
		}
		if(values[8].equalsIgnoreCase("0")){
			this.visible=false;
		}else{
			this.visible=true;
		}
		this.label=values[9];
		// Only note is replaced with "" when null; every other field keeps a null taken from the
		// array.
		if(this.note==null)this.note="";
	}
	
	public String getLabel(){
		return this.label;
	}
	
	public String getCode() {
		return this.code;
	}

	public String getNote() {
		// setNote can store null, so the getter turns it into "" when read.
		if(this.note==null)this.note="";
		return this.note;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public String getTitle() {
		return this.title;
	}

	public String getUnit() {
		return this.unit;
	}

	public String getExtra(){
		return this.extra;
	}
	
	public String getKind(){
		return this.kind;
	}
	
	public boolean isVisible(){
		return this.visible;
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}
	
	public void setLabel(String label){
		this.label=label;
	}
	
	public void setVisible(boolean visible){
		this.visible=visible;	
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setExtra(String extra){
		this.extra=extra;
	}
	
	public void setKind(String kind){
		this.kind=kind;
	}
	
}
