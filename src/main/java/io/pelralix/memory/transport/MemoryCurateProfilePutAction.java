/*
 * Declares the action that stores an organization's operating profile. It shares
 * MemoryCurateProfileResponse with the get action, so both return the profile in force; INSTANCE
 * is the only instance.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/**
 * {@code cluster:admin/lucenia/memory/curate/profile/put} — install an organization's operating
 * profile.
 */
public class MemoryCurateProfilePutAction extends ActionType<MemoryCurateProfileResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/curate/profile/put";
    public static final MemoryCurateProfilePutAction INSTANCE = new MemoryCurateProfilePutAction();

    private MemoryCurateProfilePutAction() {
        super(NAME, MemoryCurateProfileResponse::new);
    }
}
