/*
 * Stand-in for Google Identity's authorization request (see Identity): the scopes asked for.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    private final List<Scope> scopes;

    private AuthorizationRequest(List<Scope> scopes) {
        this.scopes = scopes;
    }

    List<Scope> getRequestedScopes() {
        return scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();

        public Builder setRequestedScopes(List<Scope> requested) {
            scopes.clear();
            scopes.addAll(requested);
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(new ArrayList<>(scopes));
        }
    }
}
