/*
 * Identifies the partition a memory belongs to by up to five optional strings. It carries that
 * scope over the binary stream, renders it into an enclosing object, and flattens it into a joined
 * key. presentFields is the single source for rendering, so only set fields appear in output. The
 * Builder lets callers set any subset of the fields, and equals and hashCode cover all five with
 * null-aware comparison.
 */
package io.pelralix.memory.model;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentFragment;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The scope that partitions memory: {@code tenant_id}, {@code namespace}, {@code agent_id},
 * {@code session_id} and {@code user_id}.
 *
 * <p>Each field is independently optional. A null field is omitted from the rendered object.
 */
public record MemoryScope(String tenant, String namespace, String agent, String session, String user)
        implements Writeable, ToXContentFragment {

    /**
     * Wire names used both as rendered field names and as the keys returned by presentFields.
     */
    public static final String TENANT = "tenant_id";
    public static final String NAMESPACE = "namespace";
    public static final String AGENT = "agent_id";
    public static final String SESSION = "session_id";
    public static final String USER = "user_id";

    /** Deserialize in declared order, matching the write order below. */
    public MemoryScope(StreamInput in) throws IOException {
        // readOptionalString lets each field come back as null; the read order must stay matched
        // to writeTo.
        this(in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
            in.readOptionalString(), in.readOptionalString());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(tenant);
        out.writeOptionalString(namespace);
        out.writeOptionalString(agent);
        out.writeOptionalString(session);
        out.writeOptionalString(user);
    }

    /** Non-null scope fields, keyed by their wire name, insertion ordered. */
    public Map<String, String> presentFields() {
        // A LinkedHashMap keeps the order tenant, namespace, agent, session, user, so rendered
        // output is stable from call to call.
        Map<String, String> m = new LinkedHashMap<>();
        putIf(m, TENANT, tenant);
        putIf(m, NAMESPACE, namespace);
        putIf(m, AGENT, agent);
        putIf(m, SESSION, session);
        putIf(m, USER, user);
        return m;
    }

    /**
     * Identity string of the scope: the fields joined with {@code |}; absent (null) fields render
     * as empty.
     */
    public String key() {
        // The key always contains four separators, whichever fields are set. For example, tenant
        // "t" and user "u" with the rest null give "t||||u".
        return String.join("|", nz(tenant), nz(namespace), nz(agent), nz(session), nz(user));
    }

    /** True when no scope field is set (a global, unscoped record). */
    public boolean isGlobal() {
        // Only an all-null scope is global; an empty string counts as a set field here.
        return tenant == null && namespace == null && agent == null && session == null && user == null;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // As a fragment, this writes fields into an object the caller has already opened, and the
        // caller must also close it.
        for (Map.Entry<String, String> e : presentFields().entrySet()) {
            builder.field(e.getKey(), e.getValue());
        }
        return builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static void putIf(Map<String, String> m, String k, String v) {
        if (v != null) {
            m.put(k, v);
        }
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }

    /**
     * Every field starts as null, and any setter that is not called leaves its field absent. build
     * can be called more than once, and each call yields a scope from the current values.
     */
    public static final class Builder {
        private String tenant;
        private String namespace;
        private String agent;
        private String session;
        private String user;

        public Builder tenant(String v) {
            this.tenant = v;
            return this;
        }

        public Builder namespace(String v) {
            this.namespace = v;
            return this;
        }

        public Builder agent(String v) {
            this.agent = v;
            return this;
        }

        public Builder session(String v) {
            this.session = v;
            return this;
        }

        public Builder user(String v) {
            this.user = v;
            return this;
        }

        public MemoryScope build() {
            return new MemoryScope(tenant, namespace, agent, session, user);
        }
    }

    /**
     * The fields are compared with Objects.equals, so two nulls match; hashCode hashes the same
     * five fields, keeping the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MemoryScope other)) {
            return false;
        }
        return Objects.equals(tenant, other.tenant)
            && Objects.equals(namespace, other.namespace)
            && Objects.equals(agent, other.agent)
            && Objects.equals(session, other.session)
            && Objects.equals(user, other.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenant, namespace, agent, session, user);
    }
}
