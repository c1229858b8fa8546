package app.files;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
 * interface and definition. Keeps which files are active and the one default file per mode.
 */
public class FileStore {

    private final SdkApi engine;
    private final List<SdkFile> files = new ArrayList<>();
    private final Set<SdkFile> active = new HashSet<>();
    private final Map<FileMode, SdkFile> defaults = new EnumMap<>(FileMode.class);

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
            files.clear();
            for (Object file : loaded) {
                files.add((SdkFile) file);
            }
        } catch (DetailedSdkException e) {
            throw new FileStoreException(e.getError(), e);
        }
    }

    public synchronized void clear() {
        files.clear();
        active.clear();
        defaults.clear();
    }

    public synchronized List<SdkFile> getStoredFiles() throws FileStoreException {
        return new ArrayList<>(files);
    }

    /**
     * The files as the public Card view.
     */
    public synchronized List getFiles() throws FileStoreException {
        List cards = new ArrayList();
        for (SdkFile file : files) {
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
            if (file.getState() == state) {
                cards.add(new NeonFile(file));
            }
        }
        return cards;
    }

    public synchronized SdkFile getFileByName(FileName fileName) throws FileStoreException {
        try {
            for (SdkFile file : files) {
                FileName name = new FileName(file.getMetaData().getName(), file.getMetaData().getVersion());
                if (name.equals(fileName)) {
                    return file;
                }
            }
        } catch (Exception e) {
            throw new FileStoreException(ErrorFactory.createErrorWithCause(ErrorCode.FILE_INVALID, "File name not valid", e), e);
        }
        throw notFound(String.valueOf(fileName));
    }

    public synchronized SdkFile getFileByInterface(FileInterface fileInterface) throws FileStoreException {
        for (SdkFile file : files) {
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
     * Takes the backend's file into the list (replacing the one with the same identity) and
     * stores it.
     */
    public synchronized void handleFileUpdate(FileUpdate update) throws FileStoreException {
        SdkFile file = update.toSdkFile();
        try {
            files.remove(file);
            files.add(file);
            engine.storeFile(file);
        } catch (DetailedSdkException e) {
            throw new FileStoreException(e.getError(), e);
        }
    }

    public synchronized void removeFile(SdkFile file) throws FileStoreException {
        try {
            files.remove(file);
            active.remove(file);
            defaults.values().remove(file);
            engine.removeFile(file);
        } catch (DetailedSdkException e) {
            throw new FileStoreException(e.getError(), e);
        }
    }

    private SdkFile known(SdkFile file) throws FileStoreException {
        int index = files.indexOf(file);
        if (index < 0) {
            throw notFound(String.valueOf(file));
        }
        return files.get(index);
    }

    public synchronized void activateFile(SdkFile file) throws FileStoreException {
        SdkFile stored = known(file);
        active.add(stored);
        try {
            engine.setFileState(stored);
        } catch (DetailedSdkException e) {
            active.remove(stored);
            throw new FileStoreException(e.getError(), e);
        }
    }

    /**
     * keepDefault leaves the file's default modes in place.
     */
    public synchronized void deactivateFile(SdkFile file, boolean keepDefault) throws FileStoreException {
        SdkFile stored = known(file);
        active.remove(stored);
        if (!keepDefault) {
            defaults.values().remove(stored);
        }
    }

    public synchronized void resetFileStates(SdkFile file) throws FileStoreException {
        SdkFile stored = known(file);
        active.remove(stored);
        defaults.values().remove(stored);
    }

    public synchronized boolean isDefaultMode(SdkFile file, FileMode mode) throws FileStoreException {
        return known(file).equals(defaults.get(mode));
    }

    /**
     * One default file per mode: setting one replaces the earlier default, unsetting clears it
     * only when this file is the default.
     */
    public synchronized void setDefaultMode(SdkFile file, FileMode mode, boolean isDefault) throws FileStoreException {
        SdkFile stored = known(file);
        if (isDefault) {
            defaults.put(mode, stored);
        } else if (stored.equals(defaults.get(mode))) {
            defaults.remove(mode);
        }
    }
}
