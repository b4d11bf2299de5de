package app.model.repair;

import java.io.Serializable;

public class ComplexRepairDetail implements Serializable {
	
	
	private String repairId;
	private String repairDetailId;
	private String repairNote;
	private String lastDescr;
	private String limit;
	private String action;
	private boolean actionFiltered;
	private boolean filterDetails;
	private String repairType;
	private String lastRepairDate;
	private String repairStatus;
	private String repairCode;
	private String repairCause;
	private String repairNotes;
	private String repairOwner;
	private String repairCategory;
	private String repairSubtype;
	private String repairComment;
	
	public ComplexRepairDetail() {
		repairId = "";
		this.repairDetailId = "";
		this.repairNote = "";
		this.lastDescr = "";
		this.limit = "";
		this.action = "";
		this.actionFiltered = false;
		this.filterDetails = false;
		this.repairType = "";
		this.lastRepairDate = "";
		this.repairStatus = "";
		this.repairCode = "";
		this.repairCause = "";
		this.repairNotes = "";
		this.repairOwner = "";
		this.repairCategory = "";
		this.repairSubtype = "";
		this.repairComment = "";
	}
	
	
	

	

	public void setLimit(String limit) {
		this.limit = limit;
	}


	public void setLastRepairDate(String lastRepairDate) {
		this.lastRepairDate = lastRepairDate;
	}




	public void setRepairStatus(String repairStatus) {
		this.repairStatus = repairStatus;
	}




	public void setRepairCode(String repairCode) {
		this.repairCode = repairCode;
	}




	public void setRepairCause(String repairCause) {
		this.repairCause = repairCause;
	}




	public void setRepairNotes(String repairNotes) {
		this.repairNotes = repairNotes;
	}




	public void setRepairOwner(String repairOwner) {
		this.repairOwner = repairOwner;
	}




	public void setRepairNote(String repairNote) {
		this.repairNote = repairNote;
	}




	public void setRepairType(String repairType) {
		this.repairType = repairType;
	}




	public void setRepairDetailId(String repairDetailId) {
		this.repairDetailId = repairDetailId;
	}




	public void setRepairId(String repairId) {
		this.repairId = repairId;
	}




	public String getRepairSubtype() {
		return repairSubtype;
	}




	public String getRepairCategory() {
		return repairCategory;
	}




	public String getRepairComment() {
		return repairComment;
	}




	public String getAction() {
		return action;
	}




	public boolean isActionFiltered() {
		return actionFiltered;
	}




	public String getLastDescr() {
		return lastDescr;
	}




	public String getLimit() {
		return limit;
	}




	public String getLastRepairDate() {
		return lastRepairDate;
	}




	public String getRepairStatus() {
		return repairStatus;
	}




	public String getRepairCode() {
		return repairCode;
	}




	public String getRepairCause() {
		return repairCause;
	}




	public String getRepairNotes() {
		return repairNotes;
	}




	public String getRepairOwner() {
		return repairOwner;
	}




	public String getRepairNote() {
		return repairNote;
	}




	public String getRepairType() {
		return repairType;
	}




	public String getRepairDetailId() {
		return repairDetailId;
	}




	public String getRepairId() {
		return repairId;
	}




	public boolean isFilterDetails() {
		return filterDetails;
	}




	public void setRepairSubtype(String repairSubtype) {
		this.repairSubtype = repairSubtype;
	}
	
	public void setRepairCategory(String repairCategory) {
		this.repairCategory = repairCategory;
	}




	public void setRepairComment(String repairComment) {
		this.repairComment = repairComment;
	}




	public void setAction(String action) {
		this.action = action;
	}




	public void setActionFiltered(boolean actionFiltered) {
		this.actionFiltered = actionFiltered;
	}




	public void setFilterDetails(boolean filterDetails) {
		this.filterDetails = filterDetails;
	}




	public void setLastDescr(String lastDescr) {
		this.lastDescr = lastDescr;
	}

	
	
	
	
	@Override
	public String toString() {
		return "ComplexRepairDetail [_repairID=" + repairId
				+ ", _repairDetailID=" + repairDetailId + ", _lastDescr="
				+ lastDescr + ", _limit=" + limit + ", _action=" + action
				+ ", _actionFiltered=" + actionFiltered + ", _filterDetails="
				+ filterDetails + "]";
	}



	public ComplexRepairDetail(String repairDetailId, String lastDescr, String limit, String action, boolean actionFiltered, boolean filterDetails) {
		repairId = "";
		this.repairDetailId = repairDetailId;
		this.lastDescr = lastDescr;
		this.limit = limit;
		this.action = action;
		this.actionFiltered = actionFiltered;
		this.filterDetails = filterDetails;
		
		this.repairNote = "";
		this.repairType = "";
		this.lastRepairDate = "";
		this.repairStatus = "";
		this.repairCode = "";
		this.repairCause = "";
		this.repairNotes = "";
		this.repairOwner = "";

		this.repairCategory = "";
		this.repairSubtype = "";
		this.repairComment = "";
		
	
	}




	public ComplexRepairDetail(String repairDetailId, String lastDescr, String limit, String action, boolean actionFiltered,   boolean filterDetails, String test) {
		repairId = "";
		this.repairDetailId = repairDetailId;
		this.lastDescr = lastDescr;
		this.limit = limit;
		this.action = action;
		this.actionFiltered = actionFiltered;
		this.filterDetails = filterDetails;
		this.repairNote = "";
		this.repairType = "";
		this.lastRepairDate = "";
		this.repairStatus = "";
		this.repairCode = "";
		this.repairCause = "";
		this.repairNotes = "";
		this.repairOwner = "";

		this.repairCategory = "";
		this.repairSubtype = "";
		this.repairComment = "";
		
	
	}
	
	public ComplexRepairDetail(String repairId, String repairDetailId, String lastDescr, String limit, String action, boolean actionFiltered, boolean filterDetails) {
		
		this.repairId = repairId;
		this.repairDetailId = repairDetailId;
		this.lastDescr = lastDescr;
		this.limit = limit;
		this.action = action;
		this.actionFiltered = actionFiltered;
		this.filterDetails = filterDetails;
		
		this.repairNote = "";
		this.repairType = "";
		this.lastRepairDate = "";
		this.repairStatus = "";
		this.repairCode = "";
		this.repairCause = "";
		this.repairNotes = "";
		this.repairOwner = "";

		this.repairCategory = "";
		this.repairSubtype = "";
		this.repairComment = "";
		
	
	}
	
	
	public ComplexRepairDetail(String repairId, String repairDetailId, String repairComment, String lastDescr, String limit, String action, boolean actionFiltered, boolean filterDetails) {
		
		this.repairId = repairId;
		this.repairDetailId = repairDetailId;
		this.lastDescr = lastDescr;
		this.limit = limit;
		this.action = action;
		this.actionFiltered = actionFiltered;
		this.filterDetails = filterDetails;
		
		this.repairNote = "";
		this.repairType = "";
		this.lastRepairDate = "";
		this.repairStatus = "";
		this.repairCode = "";
		this.repairCause = "";
		this.repairNotes = "";
		this.repairOwner = "";
		this.repairCategory = "";
		this.repairSubtype = "";
		this.repairComment = repairComment;

		
	
	}


	

			private static final long serialVersionUID = 1L;

	
}
