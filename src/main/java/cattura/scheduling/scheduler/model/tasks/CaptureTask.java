/*
 * Stores one scheduled capture as a database row and converts it to and from a CaptureRequest. The
 * request-taking constructor copies each request field through the setters, and toCaptureRequest
 * builds a request from the stored fields, adding scheduling metadata and a callback that clears
 * the live session when it terminates. The media package, session and actions carry no column
 * annotation, so they exist only on the in-memory instance. The copy constructor rebuilds the
 * stored fields by passing through toCaptureRequest, then copies the in-memory state and id
 * directly.
 */
package cattura.scheduling.scheduler.model.tasks;

import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.scheduler.model.abstracts.Task;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

@DatabaseTable(tableName="CaptureTask")
public class CaptureTask extends Task {

    /**
     * Shared by every instance; getAssets uses it to turn map-shaped assets back into typed
     * elements.
     */
    private static final ConfigSerializer SERIALIZER = new ConfigSerializer.Default();
    private static final Logger LOGGER = Logger.getLogger(CaptureTask.class.getName());

    /**
     * Generated by the database on insert; 0 marks an unsaved task, which
     * CaptureTaskSource.saveTask uses to choose create over update.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int _id;
    @DatabaseField(columnName = "eventID")
    private String _eventID;
    @DatabaseField(columnName = "templateID")
    private String _templateID;
    @DatabaseField(columnName = "mediaPackageID")
    private String _mediaPackageID;
    @DatabaseField(columnName = "tags", persisterClass = ORMProxy.JSONPersister.class)
    private List<String> _tags = new ArrayList<>();
    /**
     * Raw list stored as JSON; getAssets passes each Map element through SERIALIZER before handing
     * it out.
     */
    @DatabaseField(columnName = "assets", persisterClass = ORMProxy.JSONPersister.class)
    private List _assets = new ArrayList<>();
    /**
     * The four publishing flags default to true until a request or a loaded row sets them.
     */
    @DatabaseField(columnName = "publishRedundantCopies")
    private boolean _publishRedundantCopies = true;
    @DatabaseField(columnName = "publishTOC")
    private boolean _publishTOC = true;
    @DatabaseField(columnName = "publishSpeakerInfo")
    private boolean _publishSpeakerInfo = true;
    @DatabaseField(columnName = "publishSpeakerFiles")
    private boolean _publishSpeakerFiles = true;
    @DatabaseField(columnName = "started")
    private boolean _started = false;
    @DatabaseField(columnName = "completed")
    private boolean _completed = false;

    /**
     * Not stored; held only on this instance and copied by reference in the copy constructor.
     */
    private MediaPackage _mediaPackage;
    private MediaProcessingModule.Session _session;
    @DatabaseField(columnName="errorMessage")
    private String _errorMessage;
    @DatabaseField(columnName="titlePattern")
    private String _titlePattern;
    @DatabaseField(columnName="metadata", persisterClass = ORMProxy.JSONPersister.class)
    private Map<String, Object> _metadata = Collections.emptyMap();
    @DatabaseField(columnName="publishingOverrides", persisterClass = ORMProxy.JSONPersister.class)
    private Map<String, Map<String, Object>> _publishingOverrides = Collections.emptyMap();

    /**
     * Not stored; CaptureTaskSource rebuilds it with its builder on load and on save.
     */
    private List<Task.Action> _actions = Collections.emptyList();

    /**
     * No-argument form used when ORMLite builds instances from rows; the field initialisers supply
     * the defaults.
     */
    public CaptureTask() {
        super();
    }

    /**
     * Persisted fields come from a round trip through toCaptureRequest, so the copy's metadata is
     * whatever the request reports, including any entries toCaptureRequest added such as scheduled
     * and scheduledID. Id, flags, error, session, media package and actions are then copied
     * directly, with the session and media package shared by reference.
     */
    public CaptureTask(CaptureTask task) {
        this(task.getEventID(), task.toCaptureRequest());
        this._id = task.getID();
        this._session = task._session;
        this._mediaPackage = task._mediaPackage;
        this._started = task.isStarted();
        this._completed = task.isCompleted();
        this._actions = task.getActions();
        this._errorMessage = task.getErrorMessage();
        this._mediaPackageID = task._mediaPackageID;
    }

    /**
     * Tags and assets must not be null, since the setters copy them into new ArrayLists; null
     * metadata or overrides become empty maps.
     */
    public CaptureTask(String eventId, CaptureRequest request) {
        this.setEventID(eventId);
        this.setTags(request.getTags());
        this.setAssets(request.getAssets());
        this.setMediaPackageID(request.getMediaPackageID());
        this.setMetadata(request.getMetadata());
        this.setPublishingRedundantCopies(request.isPublishingRedundantCopies());
        this.setPublishingSpeakerFiles(request.isPublishingSpeakerFiles());
        this.setPublishingSpeakerInformation(request.isPublishingSpeakerInformation());
        this.setPublishingTableOfContents(request.isPublishingTableOfContents());
        this.setTemplateID(request.getTemplateID());
        this.setTitlePattern(request.getTitlePattern());
        this.setPublishingOverrides(request.getPublishingOverrides());
    }

    public int getID() {
        return this._id;
    }

    public void setID(int id) {
        this._id = id;
    }

    @Override
    public void setEventID(String eventID) {
        this._eventID = eventID;
    }

    /**
     * Delegates to the deprecated String overload, which sets the same field as setTemplateID.
     */
    public void setTemplate(TemplateGraph template) { this.setTemplate(template.getID()); }

    public void setTitlePattern(String titlePattern) {
        _titlePattern = titlePattern;
    }

    public void setMetadata(Map<String, Object> metadata) {
        // Copying into a LinkedHashMap keeps insertion order before wrapping it read-only, so
        // later changes to the caller's map do not show through.
        _metadata = Collections.unmodifiableMap(Maps.newLinkedHashMap(MoreObjects.firstNonNull(metadata, Collections.emptyMap())));
    }

    public void setPublishingOverrides(Map<String, Map<String, Object>> publishingOverrides) {
        // ImmutableMap.copyOf keeps insertion order and rejects null keys or values, but the inner
        // maps are not copied.
        _publishingOverrides = ImmutableMap.copyOf(MoreObjects.firstNonNull(publishingOverrides, Collections.emptyMap()));
    }

    @Deprecated
    public void setTemplate(String id) {
        this._templateID = id;
    }

    public void setTemplateID(String id) {
        this._templateID = id;
    }

    public void setMediaPackageID(String mediaPackageID) {
        this._mediaPackageID = mediaPackageID;
    }

    public void setAssets(List assets) {
        // Copies into a new list, so later changes to the caller's list do not affect this task.
        this._assets = new ArrayList(assets);
    }

    public void setTags(List<String> tags) {
        this._tags = new ArrayList(tags);
    }

    public void setMediaPackage(MediaPackage mediaPackage) {
        this._mediaPackage = mediaPackage;
    }

    public void setPublishingTableOfContents(boolean publishTOC) {
        this._publishTOC = publishTOC;
    }

    public void setPublishingSpeakerInformation(boolean publishSpeakerInfo) {
        this._publishSpeakerInfo = publishSpeakerInfo;
    }

    public void setPublishingRedundantCopies(boolean publishRedundantCopies) {
        this._publishRedundantCopies = publishRedundantCopies;
    }

    public void setPublishingSpeakerFiles(boolean publishSpeakerFiles) {
        this._publishSpeakerFiles = publishSpeakerFiles;
    }

    public void setActions(List<Action> actions) {
        // ImmutableList.copyOf rejects a null list or null elements and leaves the stored list
        // read-only.
        this._actions = ImmutableList.copyOf(actions);
    }

    public void setStarted(boolean started) {
        this._started = started;
    }

    public void setCompleted(boolean completed) {
        this._completed = completed;
    }

    public void setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
    }

    public void setSession(MediaProcessingModule.Session session) {
        _session = session;
    }

    // Accessors

    public List<Task.Action> getActions() {
        return _actions;
    }

    public String getTemplateID() { return _templateID; }

    /**
     * Builds a new list on each call. A Map element is stringified to JSON, tagged as JSON and
     * parsed by SERIALIZER; if any step comes back empty the original map is kept, so a map the
     * serializer cannot parse stays a map. Non-map elements pass through unchanged.
     */
    public List getAssets() {
        return (List) _assets.stream().map((object) -> {
            if (object instanceof Map) {
                return JSON.JSON.stringify(object).asOptional().map(StringMimeType::ofJSON).flatMap(SERIALIZER::elementFromString).orElse(object);
            }
            return object;
        }).collect(Collectors.toList());
    }

    @Override
    public String getEventID() {
        return this._eventID;
    }

    public List<String> getTags() {
        // Returns a read-only snapshot, so callers cannot change the stored tags through it.
        return Collections.unmodifiableList(new ArrayList(this._tags));
    }

    public String getMediaPackageID() {
        return this._mediaPackageID;
    }

    public String getTitlePattern() {
        return _titlePattern;
    }

    public Map<String, Object> getMetadata() {
        // Falls back to an empty map if the field is null, so callers never receive null.
        return MoreObjects.firstNonNull(_metadata, Collections.emptyMap());
    }

    public Map<String, Map<String, Object>> getPublishingOverrides() {
        return MoreObjects.firstNonNull(_publishingOverrides, Collections.emptyMap());
    }

    public boolean isStarted() {
        return this._started;
    }

    public boolean isCompleted() {
        return this._completed;
    }

    public boolean isPublishingTableOfContents() {
        return this._publishTOC;
    }

    public boolean isPublishingSpeakerInformation() {
        return this._publishSpeakerInfo;
    }

    public boolean isPublishingRedundantCopies() {
        return this._publishRedundantCopies;
    }

    public boolean isPublishingSpeakerFiles() { return this._publishSpeakerFiles; }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public MediaProcessingModule.Session getSession() {
        return _session;
    }

    /**
     * Tags and assets go through their getters, so the request receives a tag snapshot and assets
     * with map elements already converted.
     */
    public CaptureRequest toCaptureRequest() {
        CaptureRequest request = new CaptureRequest();
        request.setTemplateID(_templateID);
        request.setTags(this.getTags());
        request.setAssets(this.getAssets());
        // The null checks cover the fields being null; the setters themselves always store a map.
        if (_metadata != null) {
            request.setMetadata(_metadata);
        }
        if (_publishingOverrides != null) {
            request.setPublishingOverrides(_publishingOverrides);
        }
        // These two entries are set after the bulk metadata, so they are applied last for this
        // request.
        request.setMetadata("scheduled", true);
        request.setMetadata("scheduledID", this._eventID);
        request.setPublishingRedundantCopies(this._publishRedundantCopies);
        request.setPublishingSpeakerFiles(this._publishSpeakerFiles);
        request.setPublishingSpeakerInformation(this._publishSpeakerInfo);
        request.setPublishingTableOfContents(this._publishTOC);
        request.setMediaPackageID(this._mediaPackageID);
        request.setTitlePattern(_titlePattern);
        // Once the request's terminate callbacks run, this task's session is cleared and
        // getSession returns null.
        request.addTerminateCallback(session -> this._session = null);
        return request;
    }

    @Override
    public String toString() {
        // getAssets reserialises any map assets each time this string is built.
        return "CaptureTask(_id=" + this.getID() + ", _eventID=" + this.getEventID() + ", _templateID=" + this.getTemplateID() + ", _mediaPackageID=" + this.getMediaPackageID() + ", _tags=" + this.getTags() + ", _assets=" + this.getAssets() + ", _publishRedundantCopies=" + this._publishRedundantCopies + ", _publishTOC=" + this._publishTOC + ", _publishSpeakerInfo=" + this._publishSpeakerInfo + ", _publishSpeakerFiles=" + this._publishSpeakerFiles + ", _started=" + this.isStarted() + ", _completed=" + this.isCompleted() + ", _mediaPackage=" + this._mediaPackage + ", _session=" + this.getSession() + ", _errorMessage=" + this.getErrorMessage() + ", _titlePattern=" + this.getTitlePattern() + ", _metadata=" + this.getMetadata() + ", _publishingOverrides=" + this.getPublishingOverrides() + ", _actions=" + this.getActions() + ")";
    }

    /**
     * Action type names for the capture lifecycle, from the early warning through prestart and
     * start to stop.
     */
    public final class ActionTypes {
        public static final String WARNING = "START_CAPTURE_WARNING";
        public static final String PRESTART = "PRESTART_CAPTURE";
        public static final String START = "START_CAPTURE";
        public static final String STOP = "STOP_CAPTURE";
    }
}
