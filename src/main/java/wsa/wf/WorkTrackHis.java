package wsa.wf;

import java.util.List;

/**
 * A workflow instance's header (topic, creation time) with its track rows, for the track page.
 */
public class WorkTrackHis {

	private String createTime;

	private String topic;

	private List<WorkTrack> tracks;

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public List<WorkTrack> getTracks() {
		return tracks;
	}

	public void setTracks(List<WorkTrack> tracks) {
		this.tracks = tracks;
	}

}
