/*
 * Holds the last status the plugin reported for each interface and checks it before asking the
 * engine to activate or deactivate an interface on the plugin. Requests never change the map; the
 * new state arrives later through updateInterfaceStatus. A project-id addressing flag, when set,
 * replaces the requested mode in both requests, and reset drops active interfaces back to
 * hardware-enabled and clears the flag.
 */
package app.interfaces;

import java.util.EnumMap;
import java.util.Map;

import app.core.SdkError;

import app.model.SdkFile;

import app.sdk.DetailedSdkException;
import app.sdk.ErrorCode;
import app.sdk.ErrorFactory;
import app.sdk.SdkApi;

import app.types.InterfaceId;
import app.types.InterfaceMode;
import app.types.InterfaceStatus;

/**
 * Keeps the hardware-enabled and active state of each RF interface, as the plugin reports it
 * through updateInterfaceStatus, and asks the plugin to (de)activate interfaces.
 */
public class InterfaceManager {

    private final SdkApi engine;
    /**
     * Interfaces never reported have no entry and count as neither enabled nor activated.
     */
    private final Map<InterfaceId, InterfaceStatus> statuses = new EnumMap<>(InterfaceId.class);
    private boolean projectIdAddressing = false;

    public InterfaceManager(SdkApi engine) {
        this.engine = engine;
    }

    public synchronized void updateInterfaceStatus(InterfaceId interfaceId, InterfaceStatus status) {
        statuses.put(interfaceId, status);
    }

    public synchronized boolean isInterfaceEnabled(InterfaceId interfaceId) throws InterfaceException {
        // An activated interface counts as enabled too; a null status counts as neither.
        InterfaceStatus status = statuses.get(interfaceId);
        return status == InterfaceStatus.HARDWARE_ENABLED || status == InterfaceStatus.ACTIVATED;
    }

    public synchronized boolean isInterfaceActivated(InterfaceId interfaceId) throws InterfaceException {
        return statuses.get(interfaceId) == InterfaceStatus.ACTIVATED;
    }

    public synchronized boolean hasActiveInterface() {
        // True if any interface's last reported status is ACTIVATED.
        return statuses.containsValue(InterfaceStatus.ACTIVATED);
    }

    public void activateInterface(long mobileAppId, InterfaceMode mode, InterfaceId interfaceId) throws InterfaceException {
        // An interface already activated passes this check too, so activating it again still goes
        // to the plugin.
        if (!isInterfaceEnabled(interfaceId)) {
            SdkError error = ErrorFactory.createError(ErrorCode.INTERFACE_NOT_HW_ENABLED, "Interface " + interfaceId + " not hardware enabled");
            throw new InterfaceException(error);
        }
        try {
            // the plugin reports the new state through updateInterfaceStatus
            engine.activateInterfaceOnPlugin(mobileAppId, mode(mode), interfaceId);
        } catch (DetailedSdkException e) {
            throw new InterfaceException(e.getError(), e);
        }
    }

    public void deactivateInterface(long mobileAppId, InterfaceMode mode, InterfaceId interfaceId) throws InterfaceException {
        // Only an interface reported ACTIVATED can be deactivated; HARDWARE_ENABLED alone is
        // refused with INTERFACE_NOT_ACTIVE.
        if (!isInterfaceActivated(interfaceId)) {
            SdkError error = ErrorFactory.createError(ErrorCode.INTERFACE_NOT_ACTIVE, "Interface " + interfaceId + " not active");
            throw new InterfaceException(error);
        }
        try {
            engine.deactivateInterfaceOnPlugin(mobileAppId, mode(mode), interfaceId);
        } catch (DetailedSdkException e) {
            throw new InterfaceException(e.getError(), e);
        }
    }

    /**
     * The files deployed to the interfaces are handed to the plugin by the engine's setFileState;
     * no interface state depends on the file here.
     */
    public void updateFileMode(SdkFile file) {
    }

    /**
     * With the project addressing flag set, interfaces address readers by LC project id.
     */
    private synchronized InterfaceMode mode(InterfaceMode mode) {
        // Example: with the flag set, a request for any mode reaches the plugin as ProjectIdMode;
        // with it clear, the requested mode passes through unchanged.
        return projectIdAddressing ? InterfaceMode.ProjectIdMode : mode;
    }

    public synchronized void setProjectIdAddressing(boolean projectIdAddressing) {
        this.projectIdAddressing = projectIdAddressing;
    }

    public synchronized void reset() {
        // setValue on an entry is allowed while iterating an EnumMap; other statuses are kept, so
        // hardware availability survives the reset.
        for (Map.Entry<InterfaceId, InterfaceStatus> entry : statuses.entrySet()) {
            if (entry.getValue() == InterfaceStatus.ACTIVATED) {
                entry.setValue(InterfaceStatus.HARDWARE_ENABLED);
            }
        }
        projectIdAddressing = false;
    }
}
