/*
 * Declares the action that reads an organization's operating profile. Replies are decoded with
 * MemoryCurateProfileResponse's stream constructor, the same response type the put action uses,
 * and the private constructor leaves INSTANCE as the only instance.
 */
package io.pelralix.memory.transport;

import io.pelralix.core.action.ActionType;

/**
 * {@code cluster:admin/lucenia/memory/curate/profile/get} — the operating profile in force for an
 * organization: its stored policy, or the neutral defaults when it is unconfigured.
 */
public class MemoryCurateProfileGetAction extends ActionType<MemoryCurateProfileResponse> {

    public static final String NAME = "cluster:admin/lucenia/memory/curate/profile/get";
    public static final MemoryCurateProfileGetAction INSTANCE = new MemoryCurateProfileGetAction();

    private MemoryCurateProfileGetAction() {
        super(NAME, MemoryCurateProfileResponse::new);
    }
}
