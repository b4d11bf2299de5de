package app.model.repair;

import java.io.Serializable;

public class EditLocation implements Serializable {

	private String locId;
	private String jobNum;
	private boolean newLocation;
	private boolean fromJob;
	private boolean saved;
	
	public EditLocation(String locId, String jobNum, boolean newLocation,	boolean fromJob) {
		this.locId = locId;
		this.jobNum = jobNum;
		this.newLocation = newLocation;
		this.fromJob = fromJob;
		this.saved = false;
	}



	public String getJobNum() {
		return jobNum;
	}

	public String getLocId() {
		return locId;
	}

	public boolean isFromJob() {
		return fromJob;
	}

	public boolean isNewLocation() {
		return newLocation;
	}



	public boolean isSaved() {
		return saved;
	}



	public void setFromJob(boolean fromJob) {
		this.fromJob = fromJob;
	}

	public void setJobNum(String jobNum) {
		this.jobNum = jobNum;
	}

	public void setLocId(String locId) {
		this.locId = locId;
	}
	
	public void setNewLocation(boolean newLocation) {
		this.newLocation = newLocation;
	}




	public void setSaved(boolean saved) {
		this.saved = saved;
	}




	@Override
	public String toString() {
		return "EDIT LOCATION [locID = " + locId + ", jobNum = " + jobNum
				+ ", new = " + Boolean.toString(newLocation) + ", fromJob = " + Boolean.toString(fromJob) + "]";
	}



	//Serial UID
		private static final long serialVersionUID = 1L;

		public EditLocation(String locId, String jobNum, boolean newLocation,
				boolean fromJob, boolean saved) {
			this.locId = locId;
			this.jobNum = jobNum;
			this.newLocation = newLocation;
			this.fromJob = fromJob;
			this.saved = saved;
		}
		
		

		

}
