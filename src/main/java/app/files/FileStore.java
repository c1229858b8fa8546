/*
 * Holds the engine's files in memory under the object's lock: load fills the list from the
 * engine's storage, handleFileUpdate merges files sent by the backend, and the getters copy or
 * wrap the list so callers never hold the live one. Activation and default-mode changes first find
 * the stored copy through known or deployed, pass activation to the plugin through setFileState,
 * and are written back with store. The list starts empty, so lookups before load throw not found.
 */
package app.files;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.backend.FileUpdate;

import app.core.FileName;
import app.core.SdkError;

import app.model.FileDefinition;
import app.model.FileInterface;
import app.model.FileState;
import app.model.NeonFile;
import app.model.SdkFile;

import app.sdk.DetailedSdkException;
import app.sdk.ErrorCode;
import app.sdk.ErrorFactory;
import app.sdk.SdkApi;

import app.types.FileMode;

/**
 * The engine's file list: loaded from storage, updated from the backend, queried by state, name,
 * interface and definition. Keeps which files are active and the one default file per mode; each
 * change is stored with its file.
 */
public class FileStore {

    private final SdkApi engine;
    /**
     * Kept in load order plus later additions; lookups return the first match and indexOf relies
     * on SdkFile.equals.
     */
    private final List<SdkFile> files = new ArrayList<>();

    public FileStore(SdkApi engine) {
        this.engine = engine;
    }

    private static FileStoreException notFound(String what) {
        SdkError error = ErrorFactory.createError(ErrorCode.FILE_NOT_FOUND, "File not found: " + what);
        return new FileStoreException(error);
    }

    public synchronized void load() throws FileStoreException {
        try {
            List loaded = engine.loadFiles();
            // Cleared only after loadFiles returned, so a failed load leaves the earlier list in
            // place.
            files.clear();
            for (Object file : loaded) {
                // The engine returns a raw list; an element that is not an SdkFile throws
                // ClassCastException and leaves the list partly filled.
                files.add((SdkFile) file);
            }
        } catch (DetailedSdkException e) {
            throw new FileStoreException(e.getError(), e);
        }
    }

    public synchronized void clear() {
        files.clear();
    }

    public synchronized List<SdkFile> getStoredFiles() throws FileStoreException {
        // A shallow copy: callers can't change the list through it, but the SdkFile objects are
        // the stored ones.
        return new ArrayList<>(files);
    }

    /**
     * The files as the public Card view.
     */
    public synchronized List getFiles() throws FileStoreException {
        List cards = new ArrayList();
        for (SdkFile file : files) {
            // Each call wraps every file in a new NeonFile.
            cards.add(new NeonFile(file));
        }
        return cards;
    }

    public List getAllFiles() throws FileStoreException {
        return getFiles();
    }

    public synchronized List getFilesByState(FileState state) throws FileStoreException {
        List cards = new ArrayList();
        for (SdkFile file : files) {
            // Compared by reference, which for enum constants is the same as equals.
            if (file.getState() == state) {
                cards.add(new NeonFile(file));
            }
        }
        return cards;
    }

    public synchronized SdkFile getFileByName(FileName fileName) throws FileStoreException {
        try {
            for (SdkFile file : files) {
                // The stored name is rebuilt from its name and version and compared with the one
                // asked for; any exception while reading a stored name, such as a null file name,
                // ends the search as FILE_INVALID rather than not found.
                FileName name = new FileName(file.getFileName().getName(), file.getFileName().getVersion());
                if (name.equals(fileName)) {
                    return file;
                }
            }
        } catch (Exception e) {
            throw new FileStoreException(ErrorFactory.createErrorWithCause(ErrorCode.FILE_INVALID, "File name not valid", e), e);
        }
        // Reached only when no file matched; String.valueOf turns a null name into the text null.
        throw notFound(String.valueOf(fileName));
    }

    public synchronized SdkFile getFileByInterface(FileInterface fileInterface) throws FileStoreException {
        for (SdkFile file : files) {
            // Objects.equals lets a null fileInterface match a file whose interface is null.
            if (Objects.equals(file.getFileInterface(), fileInterface)) {
                return file;
            }
        }
        throw notFound(String.valueOf(fileInterface));
    }

    public synchronized SdkFile getFileByDefinition(FileDefinition fileDefinition) throws FileStoreException {
        for (SdkFile file : files) {
            if (Objects.equals(file.getFileDefinition(), fileDefinition)) {
                return file;
            }
        }
        throw notFound(String.valueOf(fileDefinition));
    }

    /**
     * No earlier file layout needs migrating, so there is no migration info.
     */
    public List getMigrationInfo() throws FileStoreException {
        return new ArrayList();
    }

    /**
     * Takes the backend's file into the list (replacing the one with the same identity, whose
     * activation and default modes it keeps), hands it to the plugin, stores it and tells the file listeners.
     */
    public synchronized void handleFileUpdate(FileUpdate update) throws FileStoreException {
        SdkFile file = update.toSdkFile();
        // A match is the stored file that the backend's version replaces in place, keeping its
        // position.
        int index = files.indexOf(file);
        if (index >= 0) {
            SdkFile old = files.get(index);
            // Whatever activation and defaults the backend's file came with are overwritten by the
            // stored file's, so an update never changes them.
            file.setActive(old.isActive());
            for (FileMode mode : FileMode.values()) {
                file.setDefault(mode, old.isDefault(mode));
            }
            files.set(index, file);
        } else {
            files.add(file);
        }
        try {
            // The list already holds the new file here; if the plugin rejects it the exception
            // leaves it in the list unstored and listeners are not told.
            engine.setFileState(file);
        } catch (DetailedSdkException e) {
            throw new FileStoreException(e.getError(), e);
        }
        // Stored before the notification; a failing store throws and skips it.
        store(file);
        engine.notifyFileChanged(file);
    }

    public synchronized void removeFile(SdkFile file) throws FileStoreException {
        try {
            // The file leaves the list before the engine call, so it is gone from memory even when
            // removeFile fails.
            files.remove(file);
            engine.removeFile(file);
        } catch (DetailedSdkException e) {
            throw new FileStoreException(e.getError(), e);
        }
        // Marked removed only after both steps succeed, so listeners receive it in that state.
        file.setState(FileState.removed);
        engine.notifyFileChanged(file);
    }

    private void store(SdkFile file) throws FileStoreException {
        try {
            engine.storeFile(file);
        } catch (DetailedSdkException e) {
            throw new FileStoreException(e.getError(), e);
        }
    }

    private SdkFile known(SdkFile file) throws FileStoreException {
        // Returns the stored instance, not the argument, so changes land on the object in the list
        // even when the caller holds an equal copy.
        int index = files.indexOf(file);
        if (index < 0) {
            throw notFound(String.valueOf(file));
        }
        return files.get(index);
    }

    /**
     * Only deployed files can be activated or made a default.
     */
    private SdkFile deployed(SdkFile file) throws FileStoreException {
        SdkFile stored = known(file);
        // Checked on the stored copy, so the caller's own copy of the state doesn't matter.
        if (stored.getState() != FileState.deployed) {
            SdkError error = ErrorFactory.createError(ErrorCode.WRONG_FILE_STATE, "File has wrong state " + stored.getState());
            throw new FileStoreException(error);
        }
        return stored;
    }

    /**
     * The plugin gets the file with its new activation; the change is stored after the plugin
     * took it.
     */
    private void setActive(SdkFile stored, boolean active) throws FileStoreException {
        boolean before = stored.isActive();
        stored.setActive(active);
        try {
            engine.setFileState(stored);
        } catch (DetailedSdkException e) {
            // Restoring the earlier value keeps memory in step with the plugin; a store failure
            // after the plugin accepted keeps the new activation in memory.
            stored.setActive(before);
            throw new FileStoreException(e.getError(), e);
        }
        store(stored);
    }

    public synchronized void activateFile(SdkFile file) throws FileStoreException {
        setActive(deployed(file), true);
    }

    /**
     * keepDefault leaves the file's default modes in place.
     */
    public synchronized void deactivateFile(SdkFile file, boolean keepDefault) throws FileStoreException {
        // Unlike activateFile, any known file can be deactivated whatever its state.
        SdkFile stored = known(file);
        // Defaults are cleared in memory before the plugin call and are not put back if it fails.
        if (!keepDefault) {
            for (FileMode mode : FileMode.values()) {
                stored.setDefault(mode, false);
            }
        }
        setActive(stored, false);
    }

    public synchronized void resetFileStates(SdkFile file) throws FileStoreException {
        // Every default mode is cleared before the file is deactivated.
        deactivateFile(file, false);
    }

    public synchronized boolean isDefaultMode(SdkFile file, FileMode mode) throws FileStoreException {
        return known(file).isDefault(mode);
    }

    /**
     * One default file per mode: setting one clears the mode on the earlier default, unsetting
     * clears it on this file only.
     */
    public synchronized void setDefaultMode(SdkFile file, FileMode mode, boolean isDefault) throws FileStoreException {
        // Setting a default needs a deployed file; clearing one needs only a known file.
        SdkFile stored = isDefault ? deployed(file) : known(file);
        if (isDefault) {
            for (SdkFile other : files) {
                // Example: with A default for mode M, setDefaultMode(B, M, true) clears and stores
                // A first, then sets and stores B; a store failure partway leaves the files
                // already handled changed.
                if (other != stored && other.isDefault(mode)) {
                    other.setDefault(mode, false);
                    store(other);
                }
            }
        }
        // Default changes are only stored; they never go through setFileState to the plugin.
        stored.setDefault(mode, isDefault);
        store(stored);
    }
}
