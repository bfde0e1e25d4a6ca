// Stand-in for the capture agent host's CaptureRequest: what to capture, its callbacks, and a Future
// that is done when the capture starts or fails.
package cattura.agents.configuration.model.vos.capture;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CaptureRequest extends CompletableFuture<MediaProcessingModule.Session> {

	private String _title;
	private Date _creationTime;
	private String _templateID;
	private String _mediaPackageID;
	private String _titlePattern;
	private List<String> _tags = new ArrayList<>();
	private List _assets = new ArrayList<>();
	private final Map<String, Object> _metadata = Collections.synchronizedMap(new LinkedHashMap<>());
	private Map<String, Map<String, Object>> _publishingOverrides = Collections.emptyMap();
	private boolean _publishingRedundantCopies;
	private boolean _publishingSpeakerFiles;
	private boolean _publishingSpeakerInformation;
	private boolean _publishingTableOfContents;

	private final List<Consumer<MediaProcessingModule.Session>> _startCallbacks = new CopyOnWriteArrayList<>();
	private final List<Consumer<MediaProcessingModule.Session.NodeState>> _stopCallbacks = new CopyOnWriteArrayList<>();
	private final List<Consumer<Throwable>> _failureCallbacks = new CopyOnWriteArrayList<>();
	private final List<Consumer<MediaProcessingModule.Session>> _terminateCallbacks = new CopyOnWriteArrayList<>();

	public void addStartCallback(Consumer<MediaProcessingModule.Session> callback) {
		_startCallbacks.add(callback);
	}

	public void addStopCallback(Consumer<MediaProcessingModule.Session.NodeState> callback) {
		_stopCallbacks.add(callback);
	}

	public void addFailureCallback(Consumer<Throwable> callback) {
		_failureCallbacks.add(callback);
	}

	public void addTerminateCallback(Consumer<MediaProcessingModule.Session> callback) {
		_terminateCallbacks.add(callback);
	}

	/** Called by the device once the session runs. */
	public void started(MediaProcessingModule.Session session) {
		_startCallbacks.forEach(callback -> callback.accept(session));
		complete(session);
	}

	/** Called by the device when the capture cannot start. */
	public void failed(Throwable error) {
		_failureCallbacks.forEach(callback -> callback.accept(error));
		completeExceptionally(error);
	}

	public void stopped(MediaProcessingModule.Session.NodeState state) {
		_stopCallbacks.forEach(callback -> callback.accept(state));
	}

	public void terminated(MediaProcessingModule.Session session) {
		_terminateCallbacks.forEach(callback -> callback.accept(session));
	}

	public String getTitle() { return _title; }
	public void setTitle(String title) { _title = title; }
	public Date getCreationTime() { return _creationTime; }
	public void setCreationTime(Date creationTime) { _creationTime = creationTime; }
	public String getTemplateID() { return _templateID; }
	public void setTemplateID(String templateID) { _templateID = templateID; }
	public String getMediaPackageID() { return _mediaPackageID; }
	public void setMediaPackageID(String mediaPackageID) { _mediaPackageID = mediaPackageID; }
	public String getTitlePattern() { return _titlePattern; }
	public void setTitlePattern(String titlePattern) { _titlePattern = titlePattern; }
	public List<String> getTags() { return _tags; }
	public void setTags(List<String> tags) { _tags = new ArrayList<>(tags); }
	public List getAssets() { return _assets; }
	public void setAssets(List assets) { _assets = new ArrayList<>(assets); }
	public Map<String, Object> getMetadata() { return _metadata; }
	public Object getMetadata(String key) { return _metadata.get(key); }
	public void setMetadata(Map<String, Object> metadata) { _metadata.putAll(metadata); }
	public void setMetadata(String key, Object value) { _metadata.put(key, value); }
	public Map<String, Map<String, Object>> getPublishingOverrides() { return _publishingOverrides; }
	public void setPublishingOverrides(Map<String, Map<String, Object>> overrides) { _publishingOverrides = overrides; }
	public boolean isPublishingRedundantCopies() { return _publishingRedundantCopies; }
	public void setPublishingRedundantCopies(boolean value) { _publishingRedundantCopies = value; }
	public boolean isPublishingSpeakerFiles() { return _publishingSpeakerFiles; }
	public void setPublishingSpeakerFiles(boolean value) { _publishingSpeakerFiles = value; }
	public boolean isPublishingSpeakerInformation() { return _publishingSpeakerInformation; }
	public void setPublishingSpeakerInformation(boolean value) { _publishingSpeakerInformation = value; }
	public boolean isPublishingTableOfContents() { return _publishingTableOfContents; }
	public void setPublishingTableOfContents(boolean value) { _publishingTableOfContents = value; }
}
